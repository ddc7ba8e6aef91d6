/*
 * Gives an artist's detail screen three tabs: songs, albums and clips. Each tab is a new fragment
 * built for the same Artist. The tab titles are read from string resources once, when the adapter
 * is constructed. BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT lets only the visible tab's fragment reach
 * the resumed state.
 */
package com.ralderex.aydym.v2.adapters;

import android.content.Context;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.ralderex.aydym.R;
import com.ralderex.aydym.v2.fragments.ArtistAlbumListFragment;
import com.ralderex.aydym.v2.fragments.ArtistKlipListFragment;
import com.ralderex.aydym.v2.fragments.ArtistSongListFragment;
import com.ralderex.aydym.v2.models.Artist;

public class ArtistDetailPagerAdapter extends FragmentPagerAdapter {

    final int PAGE_COUNT = 3;
    /**
     * Filled once in the constructor, so the titles stay in the language that was active at that
     * moment.
     */
    private final String[] pageTitles = new String[PAGE_COUNT];
    private final Artist artist;

    public ArtistDetailPagerAdapter(FragmentManager fm, Context ctx, Artist m) {
        super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);

        artist = m;
        pageTitles[0] = ctx.getString(R.string.songs);
        pageTitles[1] = ctx.getString(R.string.albums);
        pageTitles[2] = ctx.getString(R.string.all_clips);
    }

    @Override
    public Fragment getItem(int i) {
        switch (i){
            case 0:
                return ArtistSongListFragment.newInstance(artist);
             case 1:
                return ArtistAlbumListFragment.newInstance(artist);
            case 2:
                return ArtistKlipListFragment.newInstance(artist);

        }
        // Any index outside 0 to 2 falls back to the songs tab instead of failing.
        return ArtistSongListFragment.newInstance(artist);

    }

    @Override
    public int getCount() {
        return PAGE_COUNT;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // Unlike getItem, this has no fallback; a position outside 0 to 2 throws
        // ArrayIndexOutOfBoundsException.
        return pageTitles[position];
    }

}
