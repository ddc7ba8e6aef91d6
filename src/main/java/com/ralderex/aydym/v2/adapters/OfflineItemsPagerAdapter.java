/*
 * Supplies four fixed tabs of offline content (songs, playlists, albums and clips) to a ViewPager.
 * Titles are read from string resources once in the constructor and share their index with the
 * fragment chosen in getItem, so both must stay in the same order.
 */
package com.ralderex.aydym.v2.adapters;

import android.content.Context;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.ralderex.aydym.R;
import com.ralderex.aydym.v2.fragments.OfflineAlbumsFragment;
import com.ralderex.aydym.v2.fragments.OfflinePlaylistsFragment;
import com.ralderex.aydym.v2.fragments.OfflineSongsFragment;
import com.ralderex.aydym.v2.fragments.OfflineVideosFragment;

public class OfflineItemsPagerAdapter extends FragmentPagerAdapter {
    final int PAGE_COUNT = 4;
    private final String[] pageTitles = new String[PAGE_COUNT];

    public OfflineItemsPagerAdapter(FragmentManager fm, Context context) {
        // Only the visible page is resumed, and the other pages go no further than started.
        super(fm, FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);

        pageTitles[0] = (context.getString(R.string.songs));
        pageTitles[1] = (context.getString(R.string.playlists));
        pageTitles[2] = (context.getString(R.string.albums));
        pageTitles[3] = (context.getString(R.string.all_clips));

    }

    // Returns total number of pages
    @Override
    public int getCount() {
        return PAGE_COUNT;
    }

    // Returns the fragment to display for that page
    @Override
    public Fragment getItem(int position) {
        switch (position) {
            case 0:
                return OfflineSongsFragment.newInstance();
            case 1:
                return OfflinePlaylistsFragment.newInstance();
            case 2:
                return OfflineAlbumsFragment.newInstance();
            case 3:
                return OfflineVideosFragment.newInstance();
            // Any position outside 0 to 3 falls back to the songs tab.
            default:
                return OfflineSongsFragment.newInstance();

        }
    }

    // Returns the page title for the top indicator
    @Override
    public CharSequence getPageTitle(int position) {
        // A position outside 0 to 3 throws ArrayIndexOutOfBoundsException here, unlike getItem.
        return pageTitles[position];
    }

}
