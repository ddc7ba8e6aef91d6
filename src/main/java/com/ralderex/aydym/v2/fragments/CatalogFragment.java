/*
 * Keeps the host activity from onAttach to onDetach. In onViewCreated it casts that activity to
 * AppCompatActivity to make this fragment's toolbar the action bar, with a title and Up arrow. The
 * pager's adapter gets the child fragment manager and the activity, and the tab strip follows the
 * pager. Up pops the parent fragment back stack rather than finishing the activity.
 */
package com.ralderex.aydym.v2.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.ralderex.aydym.R;
import com.ralderex.aydym.v2.adapters.CatalogPagerAdapter;

/**
 * The drawer's catalog: songs, playlists, albums and genres as tabbed pages under its own
 * toolbar. It reuses the fragment_favorites layout (toolbar, viewPager, tabs).
 */
public class CatalogFragment extends Fragment {

    /**
     * Set in onAttach and cleared in onDetach, so it is null outside that span.
     */
    private FragmentActivity mActivity;

    public CatalogFragment() {
        // Required empty public constructor
    }

    public static CatalogFragment newInstance() {
        return new CatalogFragment();
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // The cast throws unless the host is a FragmentActivity; onViewCreated also needs it to be
        // an AppCompatActivity.
        mActivity = (FragmentActivity) context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so the detached fragment holds no reference to the activity.
        mActivity = null;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        // Lets this fragment's onOptionsItemSelected receive the Up press.
        setHasOptionsMenu(true);
        return inflater.inflate(R.layout.fragment_favorites, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Toolbar toolbar = view.findViewById(R.id.toolbar);
        toolbar.setTitle(getString(R.string.all_songs));

        ((AppCompatActivity) mActivity).setSupportActionBar(toolbar);
        if (((AppCompatActivity) mActivity).getSupportActionBar() != null) {
            ((AppCompatActivity) mActivity).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            ((AppCompatActivity) mActivity).getSupportActionBar().setDisplayShowTitleEnabled(true);
        }

        // The child fragment manager makes the tab pages belong to this fragment.
        ViewPager viewPager = view.findViewById(R.id.viewPager);
        viewPager.setAdapter(new CatalogPagerAdapter(getChildFragmentManager(), mActivity));

        TabLayout tabLayout = view.findViewById(R.id.tabs);
        tabLayout.setupWithViewPager(viewPager);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            if (isAdded()) {
                // The isAdded check avoids asking for the parent manager once the fragment is no
                // longer attached. The pop runs at once, not on a later frame.
                getParentFragmentManager().popBackStackImmediate();
            }
            // Returns true whether or not the fragment was added, so the Up press is always
            // consumed here.
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
