/*
 * Shows the liked list as a tabbed screen: once the view exists, it sets the layout's toolbar as
 * the host activity's action bar with an up arrow. It then backs a ViewPager with
 * FavoritesPagerAdapter and links a TabLayout to it. The host activity is captured in onAttach and
 * cleared in onDetach, and initTabs relies on it being set. Choosing the up arrow pops the parent
 * fragment manager's back stack.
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
import com.ralderex.aydym.v2.adapters.FavoritesPagerAdapter;

public class FavoritesFragment extends Fragment {

    ViewPager viewPager;
    FragmentPagerAdapter fragmentPager;
    private FragmentActivity mActivity;

    public FavoritesFragment() {
        // Required empty public constructor
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // The host must be a FragmentActivity, and initTabs casts it further to AppCompatActivity,
        // so attaching to any other activity type fails with a ClassCastException.
        mActivity = (FragmentActivity) context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mActivity = null;
    }

    public static FavoritesFragment newInstance() {
        return new FavoritesFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        setHasOptionsMenu(true);

        return inflater.inflate(R.layout.fragment_favorites, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // initTabs runs here rather than in onCreateView because it reads views through getView(),
        // which is non-null only after onCreateView has returned.
        initTabs();
    }

    private void initTabs() {
        if (getView() == null) return;
        View view = getView();

        Toolbar toolbar = view.findViewById(R.id.toolbar);
        toolbar.setTitle(getString(R.string.liked_list));

        ((AppCompatActivity) mActivity).setSupportActionBar(toolbar);
        if (((AppCompatActivity) mActivity).getSupportActionBar() != null) {
            ((AppCompatActivity) mActivity).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            ((AppCompatActivity) mActivity).getSupportActionBar().setDisplayShowTitleEnabled(true);
        }

        // Passing the child fragment manager makes the tab pages nested fragments owned and
        // restored with this one rather than with the activity.
        fragmentPager = new FavoritesPagerAdapter(getChildFragmentManager(), mActivity.getBaseContext());

        viewPager = view.findViewById(R.id.viewPager);
        viewPager.setAdapter(fragmentPager);
        // A limit of 2 keeps up to two pages on each side of the current one alive, so moving
        // between nearby tabs does not rebuild them.
        viewPager.setOffscreenPageLimit(2);

        TabLayout tabLayout = view.findViewById(R.id.tabs);
        tabLayout.setupWithViewPager(viewPager);

    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        Toolbar toolbar = getView().findViewById(R.id.toolbar);
        toolbar.inflateMenu(R.menu.main);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {

        // Handle item selection
        switch (item.getItemId()) {

            case android.R.id.home:
                // getParentFragmentManager throws when the fragment is not attached, so the pop is
                // skipped then, but the item still counts as handled.
                if (isAdded()) {
                    getParentFragmentManager().popBackStackImmediate();
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

}
