/*
 * Shows video categories as swipeable tabs, one page per category, backed by a JSON list cached in
 * "video_types.json" and refreshed from a server. Once the view exists, the toolbar becomes the
 * activity's action bar and the cached list, if any, is drawn immediately. A fetch is queued when
 * the cache is missing, has no stored timestamp, or is older than 25 hours. A successful response
 * rewrites the cache file and timestamp, but redraws only when no cache existed. A failed request
 * retries once, with the URL getAvailableServerUrl returns for the failed one.
 */
package com.ralderex.aydym.v2.fragments;

import static com.ralderex.aydym.v2.utils.Utils.getAvailableServerUrl;
import static com.ralderex.aydym.v2.utils.Utils.getJsonArrayFromString;
import static com.ralderex.aydym.v2.utils.Utils.loadCacheText;
import static com.ralderex.aydym.v2.utils.Utils.log;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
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
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager2.widget.ViewPager2;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.ralderex.aydym.R;
import com.ralderex.aydym.v2.adapters.VideoTypesAdapter;
import com.ralderex.aydym.v2.models.VideoType;
import com.ralderex.aydym.v2.utils.Utils;
import com.ralderex.utils.MySingleton;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainVideoTabsFragment extends Fragment {

    /**
     * Preference key for the last successful fetch time, stored as Date.toString() text and parsed
     * back in readCategoriesFromCache.
     */
    private static final String VIDEO_TYPES_LAST_UPDATED_KEY = "videoTypesLastUpdated";

    protected FragmentActivity mActivity;
    VideoTypesAdapter videoTypesAdapter;
    ViewPager2 viewPager;

    private Gson gson;

    private ArrayList<VideoType> videoTypes = new ArrayList<>();

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // Serves as the Context for cache, preferences, requests and transactions; the cast fails
        // for a host that is not a FragmentActivity, and setupToolbar also needs an
        // AppCompatActivity.
        mActivity = (FragmentActivity) context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mActivity = null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Required for the options-menu callbacks below to reach this fragment.
        setHasOptionsMenu(true);
        gson = new GsonBuilder().create();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_main_video_tabs, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setupToolbar();
        // Drawing from the cache first shows tabs without waiting on the network.
        readCategoriesFromCache();
    }

    private void setupToolbar() {
        if (getView() == null)
            return;

        View view = getView();
        log("setupToolbar");
        Toolbar toolbar = view.findViewById(R.id.toolbar);
        ((AppCompatActivity) mActivity).setSupportActionBar(toolbar);
        ((AppCompatActivity) mActivity).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }


    private void readCategoriesFromCache() {
        try {
            // Null means nothing cached, which leads to the fetch that also draws.
            String videoTypesString = loadCacheText(mActivity, "video_types.json");
            if (videoTypesString != null) {
                JSONArray videoTypesArray = getJsonArrayFromString(videoTypesString);
                setCategoriesToArray(videoTypesArray);

                SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mActivity);
                String videoTypesLastUpdated = sp.getString(VIDEO_TYPES_LAST_UPDATED_KEY, null);
                if (videoTypesLastUpdated != null) {
                    //refresh if more than 25 hours
                    SimpleDateFormat sdf = new SimpleDateFormat("EEE MMM d HH:mm:ss zz yyyy", Locale.ENGLISH);
                    // The pattern matches Date.toString() in English; a parse failure falls to the
                    // catch, so no refresh is queued while the cached tabs remain.
                    Date lastUpdated = sdf.parse(videoTypesLastUpdated);
                    long lastUpdatedMillis = new Date().getTime() - lastUpdated.getTime();
                    // Whole minutes by integer division: 90,000,000 ms gives 1500, not above 1500,
                    // so no refresh; 90,060,000 ms gives 1501 and refreshes.
                    if (lastUpdatedMillis / 60000 > 25 * 60L)
                        getCategories(getAvailableServerUrl(null, mActivity), true, false);
                } else {
                    // The cache has no timestamp: fetch with updateUI false, so only the stored
                    // file and time change and the shown tabs stay as they are.
                    getCategories(getAvailableServerUrl(null, mActivity), true, false);
                }
            } else {
                // Nothing cached, so updateUI is true and the response fills the tabs.
                getCategories(getAvailableServerUrl(null, mActivity), true, true);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the endpoint from serverUrl plus the videoTypesUrl resource and queues a GET on
     * MySingleton's queue. The fallback call passes tryOtherServers as false, capping each load at
     * two requests.
     */
    private void getCategories(String serverUrl, boolean tryOtherServers, boolean updateUI) {
        String url = serverUrl + getString(R.string.videoTypesUrl);
        try {
            // Kept in a local so the response can still save the cache and preferences after
            // onDetach nulls mActivity.
            final FragmentActivity activity = mActivity;
            StringRequest request = new StringRequest(Request.Method.GET, url,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            try {
                                log("video types response: " + response);
                                JSONObject jObject = new JSONObject(response);
                                // A missing or non-array "data" throws, and the catch leaves the
                                // cache, the timestamp and the UI untouched.
                                JSONArray jsonArray = jObject.getJSONArray("data");
                                // cache the list to a file
                                Utils.saveJSONArrayToFile(activity, "video_types.json", jsonArray);

                                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(activity).edit();
                                // Saved in the Date.toString() format that readCategoriesFromCache
                                // expects.
                                editor.putString(VIDEO_TYPES_LAST_UPDATED_KEY, new Date().toString()).apply();

                                //set to array
                                if (updateUI)
                                    setCategoriesToArray(jsonArray);

                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    error.printStackTrace();

                    // Skipping the retry once detached avoids a null mActivity and getString
                    // throwing on a detached fragment.
                    if (isAdded() && tryOtherServers) {
                        String newUrl = getAvailableServerUrl(serverUrl, mActivity);
                        getCategories(newUrl, false, updateUI);
                    }
                }
            });
            MySingleton.getInstance(mActivity).addToRequestQueue(request);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    private void setCategoriesToArray(JSONArray videoTypesArray)
    {
        try {
            // Gson maps each element to a VideoType; the previous list is discarded, not merged.
            VideoType[] array = gson.fromJson(videoTypesArray.toString(), VideoType[].class);
            videoTypes = new ArrayList<>(Arrays.asList(array));
            // Rebuilds the adapter and the tab mediator every time.
            initViews();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void initViews()
    {
        View view = getView();
        // With no view, the list is kept in videoTypes but not shown.
        if (view == null)
            return;

        videoTypesAdapter = new VideoTypesAdapter(this, videoTypes);
        viewPager = view.findViewById(R.id.pager);
        viewPager.setAdapter(videoTypesAdapter);
        // Up to three neighbouring pages on each side stay alive.
        viewPager.setOffscreenPageLimit(3);


        TabLayout tabLayout = view.findViewById(R.id.tab_layout);
        // Titles come by position from the list the adapter holds, keeping tabs and pages aligned.
        new TabLayoutMediator(tabLayout, viewPager, (tab, position) ->
                tab.setText(videoTypes.get(position).getName())).attach();
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        log("oncreate option menu main videos");
        // Assumes the view exists. The search menu goes straight onto the toolbar, and clearing
        // first avoids duplicates on repeated calls.
        Toolbar toolbar = getView().findViewById(R.id.toolbar);
        toolbar.getMenu().clear();
        toolbar.inflateMenu(R.menu.menu_search_videos);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The up arrow pops the back stack immediately, and only while the fragment is
            // attached.
            if (isAdded())
                getParentFragmentManager().popBackStackImmediate();

            return true;
        } else if (item.getItemId() == R.id.menu_search_videos) {
            log("menu search clicked videos");

            // Search is added on top in content_main and pushed to the back stack, so Back returns
            // to these tabs with their view intact.
            SearchFragment fragment = new SearchFragment();
            FragmentManager fm = mActivity.getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            ft.addToBackStack(null);
            ft.add(R.id.content_main, fragment, "SearchFragment");
            ft.commit();

            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
