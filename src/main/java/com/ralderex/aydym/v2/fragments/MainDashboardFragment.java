/*
 * Runs the app's home screen: it sets up the toolbar and navigation drawer, loads the dashboard
 * sections from the server with Volley, keeps only known section types, and hands them to a
 * RecyclerView adapter. If the load fails, it inflates a no-internet stub with a retry button.
 * When Realm holds offline content, the stub also offers a shortcut to it. Once the list is shown
 * for a logged-in user, it checks the profile on the server and stores the premium state in the
 * default SharedPreferences. It then refreshes the drawer's premium icon and may warn a
 * non-premium user about offline content, deleting it after enough postponements. setupToolbar
 * must run before any method that touches navigationView, because it is the only place that field
 * is assigned.
 */
package com.ralderex.aydym.v2.fragments;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.android.material.navigation.NavigationView;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.ralderex.aydym.R;
import com.ralderex.aydym.v2.activity.ChatActivity;
import com.ralderex.aydym.v2.activity.HomeActivity;
import com.ralderex.aydym.v2.activity.SettingActivity;
import com.ralderex.aydym.v2.activity.UserLoginActivity;
import com.ralderex.aydym.v2.adapters.MainVerticalAdapter;
import com.ralderex.aydym.v2.models.DashboardItem;
import com.ralderex.aydym.v2.realmModels.OfflineAlbum;
import com.ralderex.aydym.v2.realmModels.OfflinePlaylist;
import com.ralderex.aydym.v2.realmModels.OfflineSong;
import com.ralderex.aydym.v2.realmModels.OfflineVideo;
import com.ralderex.aydym.v2.utils.Utils;
import com.ralderex.utils.MySingleton;

import io.realm.Realm;
import io.realm.RealmResults;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Registers itself as the drawer's item listener in setupToolbar, so every drawer tap, and the
 * offline-content button, goes through onNavigationItemSelected.
 */
public class MainDashboardFragment extends Fragment implements NavigationView.OnNavigationItemSelectedListener {
    /**
     * Request code passed to every startActivityForResult call that opens UserLoginActivity.
     */
    private static final int LOGIN_REQUEST = 200;
    /**
     * Holds the host from onAttach until onDetach and is null outside that window; the delayed
     * notification tasks check it for null before use.
     */
    private FragmentActivity mActivity;
    /**
     * Keeps the view inflated from the no_internet ViewStub. A ViewStub inflates only once and
     * leaves the hierarchy, so later failures show this saved view again.
     */
    private View no_internet;
    /**
     * Whitelist of section types the dashboard will show, filled once in onCreate; List.contains
     * makes the match exact and case-sensitive.
     */
    private final ArrayList<String> viewTypes = new ArrayList<>();
    private Gson gson;
    private NavigationView navigationView;
    /**
     * Read from preferences when the view is created; the switch listener forwards this stored
     * value to HomeActivity.setDarkMode.
     */
    private boolean isDarkModeOn;
    /**
     * Routing target from the arguments; it is cleared after scheduling, so a later call to
     * initNotificationView schedules nothing.
     */
    private String type;
    private String id;

    /**
     * Public no-argument constructor, which the framework needs to re-create the fragment;
     * newInstance is the way to pass type and id.
     */
    public MainDashboardFragment() {
        Utils.log("new main fragment");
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

    /**
     * Each string must equal DashboardItem.getType() exactly; server items of any other type, such
     * as "Banners" in a different case, are dropped in generateDashItems.
     */
    private void generateViewTypes() {
        Utils.log("generating view types");
        viewTypes.add("SONGS_CARD");
        viewTypes.add("ARTISTS_CARD");
        viewTypes.add("BANNERS");
        viewTypes.add("ALBUMS_CARD");
        viewTypes.add("GENRES_CARD");
        viewTypes.add("PLAYLISTS_CARD");
        viewTypes.add("VIDEOS_CARD");
    }

    /**
     * Both values go into the arguments bundle so they survive re-creation. Either may be null,
     * and routing happens only when both are non-null.
     */
    public static MainDashboardFragment newInstance(String type, String id) {
        MainDashboardFragment fragment = new MainDashboardFragment();
        Bundle args = new Bundle();
        args.putString("type", type);
        args.putString("id", id);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are null when the fragment is built with the bare constructor; type and id
        // then stay null and initNotificationView does nothing.
        if (getArguments() != null) {
            type = getArguments().getString("type");
            id = getArguments().getString("id");
        }
        gson = new GsonBuilder().create();
        generateViewTypes();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshes the drawer header name and premium icon each time the fragment resumes, for
        // example after returning from login or settings.
        setUserStatus();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Without setHasOptionsMenu the fragment would not receive onCreateOptionsMenu or
        // onOptionsItemSelected. setRetainInstance keeps fields such as viewTypes and type across
        // configuration changes.
        setHasOptionsMenu(true);
        setRetainInstance(true);
        return inflater.inflate(R.layout.fragment_main_dashboard, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Order matters: setupToolbar assigns navigationView, which initDarkMode and
        // setPremiumState dereference. getDashboardItems is asynchronous; passing true allows one
        // fallback-server retry.
        setupToolbar();
        getDashboardItems(getString(R.string.serverUrl), true);
        initNotificationView();
        initDarkMode();
        setPremiumState();
    }

    private void initDarkMode() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mActivity);
        isDarkModeOn = preferences.getBoolean("isDarkModeOn", false);
        // The dark-mode switch lives in the action view of the night_mode drawer item, not in the
        // drawer layout itself.
        final MenuItem menuItem = navigationView.getMenu().findItem(R.id.night_mode);
        View actionView = menuItem.getActionView();
        SwitchCompat s = actionView.findViewById(R.id.dark_switch);
        s.setChecked(isDarkModeOn);

        // The switch is set to the saved state before the listener is attached, so the initial
        // setChecked does not fire the listener.
        s.setOnCheckedChangeListener((buttonView, isChecked) -> setDarkMode());
    }

    public void setPremiumState() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mActivity);
        // A missing key defaults to STANDARD. Any value other than PREMIUM, compared
        // case-insensitively, gets the red remove icon. For example, "premium" shows the green
        // check, while "STANDARD" or "TRIAL" shows red.
        String profileType = preferences.getString("profileType", "STANDARD");
        MenuItem menuItem = navigationView.getMenu().findItem(R.id.nav_premium);
        final View actionView = menuItem.getActionView();
        final AppCompatImageView imageView = actionView.findViewById(R.id.premium_image);
        if(profileType.equalsIgnoreCase("PREMIUM")){
            imageView.setImageResource(R.drawable.ic_check_circle);
            imageView.setColorFilter(ContextCompat.getColor(mActivity, R.color.green_600), PorterDuff.Mode.SRC_IN);
        } else {
            imageView.setImageResource(R.drawable.ic_remove_circle);
            imageView.setColorFilter(ContextCompat.getColor(mActivity, R.color.red_600), PorterDuff.Mode.SRC_IN);
        }
        Utils.log("premium state set");
    }

    private void setDarkMode() {
        // The cast requires the host activity to be HomeActivity; any other host throws
        // ClassCastException.
        final HomeActivity homeActivity = (HomeActivity) mActivity;
        homeActivity.setDarkMode(isDarkModeOn);
    }

    /**
     * Schedules opening a song or artist detail screen 2000 ms after view creation. Handler()
     * binds to the calling thread's looper, which here is the main thread. Each task reads
     * mActivity only when it runs and returns if the fragment has detached by then.
     */
    private void initNotificationView() {
        if(type != null && id != null){
            Handler handler = new Handler();
            if(type.equalsIgnoreCase("SONG_DETAIL")){
                handler.postDelayed(()-> {
                    HomeActivity activity = (HomeActivity) mActivity;
                    if(activity == null) return;
                    activity.onClickSongDetail(id);
                }, 2000);

            }
            // This check is separate from the SONG_DETAIL one; a type matching neither value
            // schedules nothing but is still cleared.
            if(type.equalsIgnoreCase("ARTIST_DETAIL")){
                handler.postDelayed(()-> {
                    HomeActivity activity = (HomeActivity) mActivity;
                    if(activity == null) return;
                    activity.onClickArtistDetail(id);
                }, 2000);
            }
            type = null;
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        Utils.log("oncreate option menu main");
        // The menu is inflated straight onto the toolbar. Clearing it first stops repeated calls
        // from adding a second search item.
        final Toolbar toolbar = getView().findViewById(R.id.toolbar);
        toolbar.getMenu().clear();
        toolbar.inflateMenu(R.menu.menu_search);
    }

    private void setupToolbar(){
        // With no view, navigationView stays unassigned, because this is the only place it is set.
        if(getView() == null){
            return;
        }
        Utils.log("setupToolbar");
        final DrawerLayout drawer = getView().findViewById(R.id.drawer_layout);
        final Toolbar toolbar = getView().findViewById(R.id.toolbar);
        toolbar.setTitle(getString(R.string.home));
        final AppCompatActivity compatActivity = (AppCompatActivity) mActivity;
        compatActivity.setSupportActionBar(toolbar);
        // The toggle links the toolbar's hamburger icon to the drawer; syncState makes the icon
        // match the drawer's current open or closed state.
        final ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                mActivity, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        toggle.syncState();
        navigationView = getView().findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        // header view click listener
        final View headerView = navigationView.getHeaderView(0);
        // Tapping the header always opens login for a result, whether or not a user is already
        // stored.
        headerView.setOnClickListener(v -> {
            Intent loginIntent = new Intent(mActivity, UserLoginActivity.class);
            startActivityForResult(loginIntent, LOGIN_REQUEST);
        });
    }

    /**
     * Each item id is tested in its own if statement; since the ids differ, at most one branch
     * runs. Fragments are added, not replaced, on content_main with a back-stack entry, so the
     * dashboard stays underneath and Back pops them. The method returns false, so the item is not
     * shown as selected. It is also called directly by the offline-content button.
     */
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        if (item.getItemId() == R.id.nav_artist) {
            FragmentManager fragmentManager = mActivity.getSupportFragmentManager();
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            MainArtistsTabsFragment fragment = new MainArtistsTabsFragment();
            transaction.addToBackStack(null);
            transaction.add(R.id.content_main, fragment);
            transaction.commit();
        }

        if(item.getItemId() == R.id.nav_allsongs){
            FragmentManager fragmentManager = mActivity.getSupportFragmentManager();
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            CatalogFragment fragment = CatalogFragment.newInstance();
            transaction.addToBackStack(null);
            transaction.add(R.id.content_main, fragment);
            transaction.commit();
        }

        if(item.getItemId() == R.id.nav_liked){
            // Favorites and My Playlists need a stored username; with none, login opens instead of
            // the screen.
            String username = PreferenceManager.getDefaultSharedPreferences(mActivity).getString("username", null);
            if(username == null){
                Intent loginIntent = new Intent(mActivity, UserLoginActivity.class);
                startActivityForResult(loginIntent, LOGIN_REQUEST);
            } else {
                FragmentManager fragmentManager = mActivity.getSupportFragmentManager();
                FragmentTransaction transaction = fragmentManager.beginTransaction();
                FavoritesFragment fragment = FavoritesFragment.newInstance();
                transaction.addToBackStack(null);
                transaction.add(R.id.content_main, fragment);
                transaction.commit();
            }
        }

        if(item.getItemId() == R.id.nav_offline){
            FragmentManager fragmentManager = mActivity.getSupportFragmentManager();
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            OfflineItemsFragment fragment = OfflineItemsFragment.newInstance();
            transaction.addToBackStack(null);
            transaction.add(R.id.content_main, fragment);
            transaction.commit();
        }

        if(item.getItemId() == R.id.nav_allclips){
            FragmentManager fragmentManager = mActivity.getSupportFragmentManager();
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            MainVideoTabsFragment fragment = new MainVideoTabsFragment();
            transaction.addToBackStack(null);
            transaction.add(R.id.content_main, fragment);
            transaction.commit();
        }

        if(item.getItemId() == R.id.nav_premium){
            ShowPremiumFragment premiumFragment = ShowPremiumFragment.newInstance();
            FragmentManager fragmentManager = mActivity.getSupportFragmentManager();
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.addToBackStack(null);
            // The tag lets FragmentManager.findFragmentByTag locate this premium screen.
            transaction.add(R.id.content_main, premiumFragment, "ShowPremiumFragment");
            transaction.commit();
        }

        if(item.getItemId() == R.id.nav_settings){
            Intent settingIntent = new Intent(mActivity, SettingActivity.class);
            startActivity(settingIntent);
        }

        if(item.getItemId() == R.id.nav_chat){
            Intent chatIntent = new Intent(mActivity, ChatActivity.class);
            startActivity(chatIntent);
        }

        if(item.getItemId() == R.id.nav_my_playlists){
            String username = PreferenceManager.getDefaultSharedPreferences(mActivity).getString("username", null);
            if(username == null){
                Intent loginIntent = new Intent(mActivity, UserLoginActivity.class);
                startActivityForResult(loginIntent, LOGIN_REQUEST);
            } else {
                FragmentManager fragmentManager = mActivity.getSupportFragmentManager();
                FragmentTransaction transaction = fragmentManager.beginTransaction();
                MyPlaylistFragment myPlaylistFragment = MyPlaylistFragment.newInstance();
                transaction.addToBackStack(null);
                transaction.add(R.id.content_main, myPlaylistFragment);
                transaction.commit();
            }
        }

        // Same action as tapping the drawer header.
        if(item.getItemId() == R.id.nav_my_profile){
            Intent loginIntent = new Intent(mActivity, UserLoginActivity.class);
            startActivityForResult(loginIntent, LOGIN_REQUEST);
        }

        // This runs after every branch, including those that start an activity, and needs
        // getView() to be non-null.
        final DrawerLayout drawer = getView().findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The search screen is added over the dashboard on content_main with a back-stack entry
        // and the tag "SearchFragment".
        if(item.getItemId() == R.id.menu_search){
            Utils.log("menu search clicked main");
            SearchFragment s = new SearchFragment();
            FragmentManager fragmentManager = mActivity.getSupportFragmentManager();
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.addToBackStack(null);
            transaction.add(R.id.content_main, s, "SearchFragment");
            transaction.commit();
        }
        return super.onOptionsItemSelected(item);
    }

    private void getDashboardItems(String serviceUrl, boolean isFirst) {
        try {
            // The endpoint is the server base URL plus the dashboardItems path. The base is the
            // primary serverUrl on the first call and the fallback address on the retry.
            String dashboardUrl = serviceUrl + getString(R.string.dashboardItems);
            Utils.log("url: " + dashboardUrl);
            StringRequest dashboardRequest = new StringRequest(Request.Method.GET, dashboardUrl,
                    response -> {
                        // A response without homeItems changes nothing, so the progress bar stays
                        // visible. A parse failure shows the no-internet view instead.
                        try {
                            Utils.log("response dash items: " + response);
                            JSONObject jsonObject = Utils.getJsonFromString(response);
                            if(jsonObject.has("homeItems")){
                                JSONArray homeItemsArray = jsonObject.getJSONArray("homeItems");
                                generateDashItems(homeItemsArray);
                            }
                        } catch (Exception e){
                            e.printStackTrace();
                            initNoInternet();
                        }
                    }, error -> {
                        // An auth failure only clears cookies and shows no no-internet view. A
                        // network error or timeout on the first attempt, while the device is
                        // connected, retries once with Utils.getAvailableServerUrl and isFirst
                        // false. Any further failure, or any other error, shows the no-internet
                        // view.
                        if(error instanceof AuthFailureError){
                            Utils.clearCookies(mActivity);
                        } else if(error instanceof NetworkError || error instanceof TimeoutError){
                            if(Utils.isNetworkConnected(mActivity) && isFirst){
                                String s = Utils.getAvailableServerUrl(serviceUrl, mActivity);
                                getDashboardItems(s, false);
                            } else {
                                initNoInternet();
                            }
                        } else {
                            initNoInternet();
                        }
                        error.printStackTrace();
                    }) {
                // Adds an authorization header of token_type, a space and access_token only when a
                // username is stored. For example, "Bearer" and "xyz" give "Bearer xyz".
                @Override
                public Map<String, String> getHeaders() {
                    Map<String, String> headerMap = new HashMap<>();
                    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mActivity);
                    String username = preferences.getString("username", null);
                    if(username != null){
                        String authString = preferences.getString("token_type", "") + " " + preferences.getString("access_token", "");
                        headerMap.put("authorization", authString);
                    }
                    return headerMap;
                }
            };
            // The tag lets the queue cancel this request through cancelAll(this).
            // DefaultRetryPolicy(10000, 1, 1.0f) makes one retry with the timeout grown by 10000 ×
            // 1.0, so the attempts wait up to 10 s and 20 s, about 30 s in all, before the error
            // listener runs.
            dashboardRequest.setTag(this);
            dashboardRequest.setRetryPolicy(new DefaultRetryPolicy(10000, 1, 1.0f));
            MySingleton.getInstance(mActivity).addToRequestQueue(dashboardRequest);
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * With no view, the callback arrived after the view was destroyed and nothing is shown.
     */
    private void initNoInternet() {
        if(getView() == null){
            return;
        }
        ViewStub viewStub = getView().findViewById(R.id.no_internet);
        // The first call inflates the stub and wires the retry button. Later calls find no stub
        // and show the saved view again. Either way the progress bar is hidden.
        if(viewStub != null){
            no_internet = viewStub.inflate();
            View retryButton = no_internet.findViewById(R.id.bt_retry);
            retryButton.setOnClickListener(this::onClickRetry);
            showOfflineTxtView(no_internet);
        } else if(no_internet != null){
            no_internet.setVisibility(View.VISIBLE);
            showOfflineTxtView(no_internet);
        }
        getView().findViewById(R.id.progressBar).setVisibility(View.GONE);
    }

    private void showOfflineTxtView(View view){
        // try-with-resources closes the Realm instance opened here. Each of the four tables is
        // only counted.
        try(final Realm realm = Realm.getDefaultInstance()){
            long songCount = realm.where(OfflineSong.class).count();
            long playlistCount = realm.where(OfflinePlaylist.class).count();
            long albumCount = realm.where(OfflineAlbum.class).count();
            long videoCount = realm.where(OfflineVideo.class).count();
            // Any offline song, playlist, album or video reveals the "or" label and the offline
            // button. With none, both keep their layout defaults.
            if(songCount > 0 || playlistCount > 0 || albumCount > 0 || videoCount > 0){
                view.findViewById(R.id.orTV).setVisibility(View.VISIBLE);
                view.findViewById(R.id.bt_offline_content).setVisibility(View.VISIBLE);
                // Routes through onNavigationItemSelected as if the drawer's offline item were
                // tapped, which also closes the drawer.
                view.findViewById(R.id.bt_offline_content).setOnClickListener(v ->
                    onNavigationItemSelected(navigationView.getMenu().findItem(R.id.nav_offline))
                );
            }
        }
    }

    /**
     * Public with a View parameter so it fits View.OnClickListener as a method reference.
     * no_internet is set whenever this runs, because only its button calls it.
     */
    public void onClickRetry(View view) {
        Utils.log("retry clicked");
        if(getView() == null)
            return;
        getView().findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
        no_internet.setVisibility(View.GONE);
        // Restarts from the primary server URL with isFirst true, so one fallback retry is allowed
        // again.
        getDashboardItems(getString(R.string.serverUrl), true);
    }

    private void generateDashItems(JSONArray dashboardArray) {
        if(getView() == null)
            return;
        // Gson maps the JSON array to DashboardItem objects; a mapping exception propagates to the
        // response listener, which shows the no-internet view.
        DashboardItem[] dashboardItems = gson.fromJson(dashboardArray.toString(), DashboardItem[].class);
        ArrayList<DashboardItem> arrayList = new ArrayList<>(Arrays.asList(dashboardItems));
        ArrayList<DashboardItem> mList = new ArrayList<>();
        // Filtering keeps server order. For example, types [BANNERS, FOO, SONGS_CARD] leave two
        // items: BANNERS, then SONGS_CARD.
        for (DashboardItem item:arrayList) {
            String viewType = item.getType();
            if(viewTypes.contains(viewType)){
                mList.add(item);
            }
        }
        initRecyclerView(mList);
    }

    private void initRecyclerView(ArrayList<DashboardItem> mList) {
        RecyclerView mainRV = getView().findViewById(R.id.main_recycler_view);
        // Each successful load builds a new adapter, replacing whatever the list showed before.
        MainVerticalAdapter adapter = new MainVerticalAdapter(mActivity, mList);
        mainRV.setAdapter(adapter);
        getView().findViewById(R.id.progressBar).setVisibility(View.GONE);
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mActivity);
        String username = preferences.getString("username", null);
        // Only a logged-in user triggers the profile check, 200 ms later. Passing null as the base
        // lets Utils.getAvailableServerUrl choose the server.
        if(username != null) {
            new Handler().postDelayed(()->
                    checkProfile(Utils.getAvailableServerUrl(null, mActivity),true),200);
        }
    }

    /**
     * Re-checks the profile at once, then synchronously pops the topmost back-stack entry of the
     * parent FragmentManager.
     */
    public void premiumAccountDone(){
        String s = Utils.getAvailableServerUrl(null, mActivity);
        checkProfile(s,true);
        FragmentManager fragmentManager = getParentFragmentManager();
        fragmentManager.popBackStackImmediate();
    }

    public void checkProfile(final String account_url, final boolean isFirst) {
        // Guards against calls that arrive after the fragment left its activity, such as the
        // delayed call from initRecyclerView or the retry from the error listener.
        if(!isAdded()){
            return;
        }
        // The device's ANDROID_ID is sent as the devId query parameter, built by
        // Utils.getParamsDataString and appended to the profile URL.
        String device_id = Settings.Secure.getString(mActivity.getContentResolver(),
                Settings.Secure.ANDROID_ID);

        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mActivity);

        HashMap<String, String> params = new HashMap<>();
        params.put("devId", device_id);
        String url = account_url + getString(R.string.checkProfileUrl);
        try{
            String s1 = Utils.getParamsDataString(params);
            Utils.log("params: " + url + s1);

            // This request has no tag and keeps Volley's default retry policy, unlike the
            // dashboard request.
            StringRequest request = new StringRequest(Request.Method.GET, url+s1, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    try {
                        JSONObject jsonObject = Utils.getJsonFromString(response);
                        Utils.log("response in check profile: " + response);
                        manageResponseCheckProfile(jsonObject);
                    } catch (Exception e){
                        e.printStackTrace();
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    error.printStackTrace();
                    // An auth failure clears cookies. Any other error on the first attempt, with
                    // the device connected, retries once against the address from
                    // Utils.getAvailableServerUrl with isFirst false.
                    if(error instanceof AuthFailureError){
                        Utils.clearCookies(mActivity);
                    } else if(isFirst && Utils.isNetworkConnected(mActivity)){
                        checkProfile(Utils.getAvailableServerUrl(account_url, mActivity), false);
                    }
                }
            }){
                @Override
                public Map<String, String> getHeaders() {
                    Map<String, String> headerMap = new HashMap<>();
                    String username = preferences.getString("username", null);
                    if(username != null){
                        String authString = preferences.getString("token_type", "") + " " + preferences.getString("access_token", "");
                        headerMap.put("authorization", authString);
                    }
                    return headerMap;
                }
            };
            MySingleton.getInstance(mActivity).addToRequestQueue(request);
        } catch (Exception e){
            e.printStackTrace();
        }

    }

    /**
     * A response without profileType leaves all stored state unchanged. The previously stored type
     * is read before the new one is written, which lets the code detect a change. For example,
     * stored STANDARD and server PREMIUM shows the success dialog and then stores PREMIUM.
     */
    private void manageResponseCheckProfile(JSONObject jsonObject) {
        try {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mActivity);
            if(jsonObject.has("profileType")){
                String profileType = jsonObject.getString("profileType");
                if(profileType.equalsIgnoreCase("PREMIUM")) {
                    // Premium dates are saved only when present, and the warning counter is reset,
                    // so a lapsed user starts again from zero.
                    if(jsonObject.has("startingDate")){
                        preferences.edit().putString("startingDate", jsonObject.getString("startingDate")).apply();
                    }
                    if(jsonObject.has("endingDate")){
                        preferences.edit().putString("endingDate", jsonObject.getString("endingDate")).apply();
                    }
                    preferences.edit().remove("premiumWarnCount").apply();
                    // notify user
                    String userProfileType = preferences.getString("profileType", "STANDARD");
                    // The dialog appears only on a move from STANDARD, including when no type was
                    // stored before, since the default is STANDARD.
                    if(userProfileType.equalsIgnoreCase("STANDARD")){
                        Utils.showDialogSuccessPremium(mActivity, jsonObject.optString("startingDate", null), jsonObject.optString("endingDate", null));
                    }
                } else {
                    String userProfileType = preferences.getString("profileType", "STANDARD");
                    // When the user drops from PREMIUM, the stored dates are removed and the
                    // "changed" flag is set.
                    if(userProfileType.equalsIgnoreCase("PREMIUM")){
                        preferences.edit().remove("startingDate").apply();
                        preferences.edit().remove("endingDate").apply();
                        preferences.edit().putBoolean("changed", true).apply();
                    }
                }
                // The new type is stored before setPremiumState and notifyPremiumEnded, because
                // both read it back from preferences.
                preferences.edit().putString("profileType", profileType).apply();
                setPremiumState();
                notifyPremiumEnded();
            }
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Runs after every profile check that carries a profileType, so a non-premium user with too
     * much offline content sees the dialog on each dashboard load.
     */
    private void notifyPremiumEnded() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mActivity);
        String profileType = preferences.getString("profileType", "STANDARD");
        if(profileType.equalsIgnoreCase("PREMIUM"))
            return;
        try(Realm realm = Realm.getDefaultInstance()){
            long songCount = realm.where(OfflineSong.class).count();
            long playlistCount = realm.where(OfflinePlaylist.class).count();
            long albumCount = realm.where(OfflineAlbum.class).count();
            long videoCount = realm.where(OfflineVideo.class).count();
            // Thresholds for non-premium users: more than 5 songs, any playlist or album, or more
            // than 2 videos. For example, 5 songs and 2 videos show nothing, while a sixth song
            // shows the dialog.
            if(songCount > 5 || playlistCount > 0 || albumCount > 0 || videoCount > 2){
                AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
                builder.setTitle(getString(R.string.notify));
                builder.setMessage(getString(R.string.premium_ended_message));
                // The dialog cannot be dismissed without a button, so each showing raises
                // premiumWarnCount through one of its two buttons.
                builder.setCancelable(false);
                builder.setPositiveButton(getString(R.string.goPremium), (dialog, which) -> {
                    // Going premium also counts as a warning before the premium screen is added on
                    // content_main.
                    int count = preferences.getInt("premiumWarnCount", 0);
                    count++;
                    preferences.edit().putInt("premiumWarnCount", count).apply();
                    ShowPremiumFragment premiumFragment = ShowPremiumFragment.newInstance();
                    FragmentManager fragmentManager = mActivity.getSupportFragmentManager();
                    FragmentTransaction transaction = fragmentManager.beginTransaction();
                    transaction.addToBackStack(null);
                    transaction.add(R.id.content_main, premiumFragment);
                    transaction.commit();
                });

                builder.setNegativeButton(getString(R.string.later), (dialogInterface, which) -> {
                    int count = preferences.getInt("premiumWarnCount", 0);
                    Utils.log("premiumWarnCount: " + count);
                    // Every "later" increments the counter while it is 100 or less. Once the
                    // stored count is 101, the next "later" deletes all offline content instead of
                    // counting.
                    if(count > 100){
                        deleteSongs();
                    } else {
                        count++;
                        preferences.edit().putInt("premiumWarnCount", count).apply();
                    }
                });

                builder.show();
            }
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    private void deleteSongs() {
        // Everything runs in one Realm write transaction committed at the end. Song files are
        // removed through their stored paths, and null paths are skipped. Song, playlist and album
        // rows are then deleted in bulk.
        try(Realm realm = Realm.getDefaultInstance()){
            realm.beginTransaction();
            RealmResults<OfflineSong> songRealmResults = realm.where(OfflineSong.class).findAll();
            for(OfflineSong s : songRealmResults) {
                String songPath = s.getSongPath();
                if(songPath != null) {
                    File file = new File(songPath);
                    if(file.exists()){
                        file.delete();
                    }
                }
            }
            RealmResults<OfflinePlaylist> playlistRealmResults = realm.where(OfflinePlaylist.class).findAll();
            RealmResults<OfflineAlbum> albumRealmResults = realm.where(OfflineAlbum.class).findAll();
            songRealmResults.deleteAllFromRealm();
            playlistRealmResults.deleteAllFromRealm();
            albumRealmResults.deleteAllFromRealm();

            RealmResults<OfflineVideo> videoRealmResults = realm.where(OfflineVideo.class).findAll();
            for(OfflineVideo offlineVideo : videoRealmResults){
                if(offlineVideo != null){
                    // Each video's files sit in files/offline_video/<id>. The files are deleted
                    // one level deep, then the directory, which File.delete removes only when it
                    // is empty.
                    File videoDir = new File(mActivity.getFilesDir(), "offline_video/" + offlineVideo.getId());
                    String[] videoArray = videoDir.list();
                    if(videoArray != null){
                        for(String s: videoArray){
                            File myFile = new File(videoDir.getAbsolutePath() + "/" + s);
                            if(myFile.exists()){
                                boolean isDeleted = myFile.delete();
                                Utils.log("isDeleted: " + isDeleted);
                            }
                        }
                    }
                    if(videoDir.exists()){
                        boolean isDeleted = videoDir.delete();
                        Utils.log(offlineVideo.getId() + " root deleted: " + isDeleted);
                    }
                    offlineVideo.deleteFromRealm();
                }
            }

            // After the commit, a toast reports the deletion and the warning counter is removed so
            // the count restarts.
            realm.commitTransaction();
            Toast.makeText(mActivity, getString(R.string.offlineSongsDeleted), Toast.LENGTH_LONG).show();
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mActivity);
            preferences.edit().remove("premiumWarnCount").apply();
        }
    }

    /**
     * Shows "anonymous" with the underline flag cleared by AND NOT, or the username with the flag
     * set by OR, then refreshes the premium icon. Any exception is printed and skipped.
     */
    private void setUserStatus() {
        try{
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mActivity);
            String username = preferences.getString("username", null);
            final View headerLayout = navigationView.getHeaderView(0);
            final TextView userNameTV = headerLayout.findViewById(R.id.userName);
            if(username == null){
                userNameTV.setText(getString(R.string.anonymUser));
                userNameTV.setPaintFlags(userNameTV.getPaintFlags() &(~ Paint.UNDERLINE_TEXT_FLAG));
            } else {
                userNameTV.setText(username);
                userNameTV.setPaintFlags(userNameTV.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
            }
            setPremiumState();
        } catch (Exception e){
            e.printStackTrace();
        }
    }

}
