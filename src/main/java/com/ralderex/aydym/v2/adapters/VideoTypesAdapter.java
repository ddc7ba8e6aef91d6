/*
 * Gives a ViewPager2 one page per video type. Each page is a VideoItemsFragment built from a
 * VIDEOS_CARD DashboardItem that carries the type's two names and its id.
 */
package com.ralderex.aydym.v2.adapters;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import com.ralderex.aydym.v2.fragments.VideoItemsFragment;
import com.ralderex.aydym.v2.models.DashboardItem;
import com.ralderex.aydym.v2.models.VideoType;

import java.util.ArrayList;
import java.util.HashMap;

public class VideoTypesAdapter extends FragmentStateAdapter {
    private ArrayList<VideoType> videoTypes;

    public VideoTypesAdapter(Fragment fragment, ArrayList<VideoType> videoTypes) {
        super(fragment);
        this.videoTypes = videoTypes;
    }

    @NonNull
    @Override
    public Fragment createFragment(int position) {
        // Each page gets its own map, whose only entry is the type id under videoTypeId.
        HashMap params = new HashMap<>();
        params.put("videoTypeId", videoTypes.get(position).getId());
        return VideoItemsFragment.newInstance(new DashboardItem("VIDEOS_CARD", videoTypes.get(position).getName(), videoTypes.get(position).getNameRu(), params));
    }

    @Override
    public int getItemCount() {
        // A null list yields no pages.
        return videoTypes == null ? 0 : videoTypes.size();
    }
}
