/*
 * Shows the catalog as four swipeable tabs: songs, playlists, albums and genres. Each tab is an
 * ItemsListWithoutToolbarFragment built from a DashboardItem with that tab's card type, its title
 * used twice and an empty parameter map. The constructor fills the tab titles in the same order
 * that getItem picks fragments. The resume-only-current behavior keeps pages that are not shown
 * below the resumed state.
 */
package com.ralderex.aydym.v2.adapters;

import android.content.Context;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.ralderex.aydym.R;
import com.ralderex.aydym.v2.fragments.ItemsListWithoutToolbarFragment;
import com.ralderex.aydym.v2.models.DashboardItem;

import java.util.HashMap;

public class CatalogPagerAdapter extends FragmentPagerAdapter {

    /**
     * Sets both the page count and the size of the titles array. Adding a page needs a new title
     * and a new getItem branch.
     */
    final int PAGE_COUNT = 4;
    private String[] pageTitles = new String[PAGE_COUNT];
    private Context context;

    public CatalogPagerAdapter(FragmentManager fm, Context context) {
        super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        this.context = context;
        pageTitles[0] = context.getString(R.string.songs);
        pageTitles[1] = context.getString(R.string.playlists);
        pageTitles[2] = context.getString(R.string.albums);
        pageTitles[3] = context.getString(R.string.genres);
    }

    @Override
    public int getCount() {
        return PAGE_COUNT;
    }

    @Override
    public Fragment getItem(int position) {

        // Positions 0 to 2 match explicitly. Every other position, including 3, gets the genres
        // page.
        if (position == 0) {
            return ItemsListWithoutToolbarFragment.newInstance(new DashboardItem(
                    "SONGS_CARD",
                    context.getString(R.string.all_songs),
                    context.getString(R.string.all_songs),
                    new HashMap<>()
            ));
        }
        else if (position == 1) {
            return ItemsListWithoutToolbarFragment.newInstance(new DashboardItem(
                    "PLAYLISTS_CARD",
                    context.getString(R.string.playlists),
                    context.getString(R.string.playlists),
                    new HashMap<>()
            ));
        }
        else if (position == 2) {
            return ItemsListWithoutToolbarFragment.newInstance(new DashboardItem(
                    "ALBUMS_CARD",
                    context.getString(R.string.albums),
                    context.getString(R.string.albums),
                    new HashMap<>()
            ));
        }

        return ItemsListWithoutToolbarFragment.newInstance(new DashboardItem(
                "GENRES_CARD",
                context.getString(R.string.genres),
                context.getString(R.string.genres),
                new HashMap<>()
        ));

    }

    @Override
    public CharSequence getPageTitle(int position) {
        // Indexes the titles array directly, so only positions 0 to PAGE_COUNT-1 are valid.
        return pageTitles[position];
    }

}
