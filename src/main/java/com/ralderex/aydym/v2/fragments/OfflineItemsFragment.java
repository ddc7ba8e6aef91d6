/*
 * Hosts the offline section as tabbed pages: a toolbar with up navigation, a ViewPager fed by
 * OfflineItemsPagerAdapter, and a TabLayout bound to that pager. All of this is set up in initTabs
 * once the view exists. Because the pager uses the child fragment manager, its page fragments
 * belong to this fragment rather than to the activity.
 */
package com.ralderex.aydym.v2.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.ralderex.aydym.R;
import com.ralderex.aydym.v2.activity.HomeActivity;
import com.ralderex.aydym.v2.adapters.OfflineItemsPagerAdapter;

public class OfflineItemsFragment extends Fragment {

    private FragmentActivity mActivity;

    FragmentPagerAdapter fragmentPager;
    ViewPager viewPager;

    public OfflineItemsFragment() {
        // Required empty public constructor
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        mActivity = (FragmentActivity) context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mActivity = null;
    }

    public static OfflineItemsFragment newInstance() {
        return new OfflineItemsFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle savedInstanceState) {
        // Without this call, the options menu callbacks below would not be invoked.
        setHasOptionsMenu(true);
        return layoutInflater.inflate(R.layout.fragment_offline_items, viewGroup, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        initTabs();
    }

    private void initTabs() {

        if (getView() == null) return;

        View view = getView();

        Toolbar toolbar = view.findViewById(R.id.toolbar);
        toolbar.setTitle(getString(R.string.offline_songs));
        ((AppCompatActivity) mActivity).setSupportActionBar(toolbar);

        // getSupportActionBar can return null, so both display flags are set only when an action
        // bar exists.
        if (((AppCompatActivity) mActivity).getSupportActionBar() != null) {
            ((AppCompatActivity) mActivity).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            ((AppCompatActivity) mActivity).getSupportActionBar().setDisplayShowTitleEnabled(true);
        }

        // The child fragment manager ties the page fragments to this fragment's lifecycle, and
        // they are restored with it.
        fragmentPager = new OfflineItemsPagerAdapter(getChildFragmentManager(), mActivity.getBaseContext());

        viewPager = view.findViewById(R.id.viewPager);
        viewPager.setAdapter(fragmentPager);
        // Keeps up to two pages on each side of the current one alive, so switching tabs does not
        // rebuild them.
        viewPager.setOffscreenPageLimit(2);

        TabLayout tabLayout = view.findViewById(R.id.tabs);
        // Creates one tab per pager page, titled from the adapter's page titles, and keeps the tab
        // selection and the swipes in step.
        tabLayout.setupWithViewPager(viewPager);

    }


    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {

        super.onCreateOptionsMenu(menu, inflater);
        // The main menu is inflated into the toolbar's own menu, not the menu passed in, and the
        // keyboard is then hidden.
        Toolbar toolbar = getView().findViewById(R.id.toolbar);
        toolbar.inflateMenu(R.menu.main);
        ((HomeActivity) mActivity).hideKeyBoard();
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        int id = item.getItemId();

        // Up navigation pops this fragment from the parent back stack while it is still added, and
        // the event counts as handled either way.
        if (id == android.R.id.home) {
            if (isAdded()) {
                getParentFragmentManager().popBackStackImmediate();
            }
            return true;
        }

        return super.onOptionsItemSelected(item);
    }


}
