/*
 * Gives ViewPager2 one fragment page per artist type. Each page is an ArtistItemsFragment built
 * from an "ARTISTS_CARD" DashboardItem that carries the type's two names and a parameters map with
 * its id under "artistTypeId".
 */
package com.ralderex.aydym.v2.adapters;

import androidx.fragment.app.Fragment;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import com.ralderex.aydym.v2.fragments.ArtistItemsFragment;
import com.ralderex.aydym.v2.models.ArtistType;
import com.ralderex.aydym.v2.models.DashboardItem;

import java.util.ArrayList;
import java.util.HashMap;

public class ArtistTypesAdapter extends FragmentStateAdapter {

    private ArrayList<ArtistType> artistTypes;

    public ArtistTypesAdapter(Fragment fragment, ArrayList<ArtistType> artistTypes) {
        super(fragment);
        this.artistTypes = artistTypes;
    }

    @Override
    public Fragment createFragment(int position) {
        // A new map is made for each page, so pages do not share parameters.
        HashMap parameters = new HashMap();
        parameters.put("artistTypeId", artistTypes.get(position).getId());
        return ArtistItemsFragment.newInstance(new DashboardItem("ARTISTS_CARD", artistTypes.get(position).getName(), artistTypes.get(position).getNameRu(), parameters));
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty and shows no pages.
        return artistTypes == null ? 0 :  artistTypes.size();
    }
}
