/*
 * Supplies a two-tab pager for liked content: position 0 gives a LikedSongsFragment and position 1
 * a LikedVideosFragment, with tab titles read from string resources once when the adapter is
 * built. Only the current page is resumed.
 */
package com.ralderex.aydym.v2.adapters;

import android.content.Context;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.ralderex.aydym.R;
import com.ralderex.aydym.v2.fragments.LikedSongsFragment;
import com.ralderex.aydym.v2.fragments.LikedVideosFragment;

public class FavoritesPagerAdapter extends FragmentPagerAdapter {

    final int PAGE_COUNT = 2;
    /**
     * Titles are indexed by position and sized by PAGE_COUNT, so adding a page means growing both
     * this array and getItem.
     */
    private final String pageTitles[] = new String[PAGE_COUNT];

    public FavoritesPagerAdapter(FragmentManager fm, Context context) {
        super(fm, FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);

            pageTitles[0] = context.getString(R.string.songs);
            pageTitles[1] = context.getString(R.string.all_clips);
    }

    @Override
    public int getCount() {
        return PAGE_COUNT;
    }

    @Override
    public Fragment getItem(int position) {
        switch (position) {
            case 0:
              return LikedSongsFragment.newInstance();
            case 1:
                return LikedVideosFragment.newInstance();
            // Any other position falls back to a songs page.
            default:
                return LikedSongsFragment.newInstance();
        }
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return pageTitles[position];
    }
}
