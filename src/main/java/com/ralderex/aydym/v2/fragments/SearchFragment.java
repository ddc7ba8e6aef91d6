/*
 * Runs a text search against the server and shows the matches as category cards in a vertical
 * list. onCreateOptionsMenu puts a SearchView in the fragment's own toolbar. Submitting a query
 * clears searchItems, shows the progress bar, stores the query in mask and calls getSearchItems,
 * which sends a Volley GET request. On success the response goes to generateSearchItems, which
 * appends one DashboardItem per non-empty category to the list that the adapter shares, then
 * refreshes the adapter and hides the progress bar. On failure initNoInternet shows a retry view,
 * and onClickRetry resends the saved mask. The searchSeq counter keeps a stale response from
 * landing after a newer query.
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
import android.view.ViewStub;
import android.view.inputmethod.InputMethodManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.toolbox.StringRequest;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.ralderex.aydym.R;
import com.ralderex.aydym.v2.adapters.MainVerticalAdapter;
import com.ralderex.aydym.v2.models.Album;
import com.ralderex.aydym.v2.models.Artist;
import com.ralderex.aydym.v2.models.Banner;
import com.ralderex.aydym.v2.models.DashboardItem;
import com.ralderex.aydym.v2.models.Genre;
import com.ralderex.aydym.v2.models.Playlist;
import com.ralderex.aydym.v2.models.Song;
import com.ralderex.aydym.v2.models.VideoClip;
import com.ralderex.aydym.v2.utils.Utils;
import com.ralderex.utils.MySingleton;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class SearchFragment extends Fragment {

    /**
     * Built once in onCreate and used to map each category's "data" array into a model array.
     */
    private Gson gson;
    private FragmentActivity mActivity;
    /**
     * The adapter holds this same list object, so the list is changed in place: cleared on submit,
     * appended to by generateSearchItems, then announced with notifyDataSetChanged.
     */
    private ArrayList<DashboardItem> searchItems = new ArrayList<>();
    private MainVerticalAdapter adapter;
    /**
     * Stays null until the first failure inflates the ViewStub, after which it holds the inflated
     * retry view.
     */
    private View no_internet;
    /**
     * The last submitted query. It is put back into the SearchView when the menu is rebuilt,
     * resent by onClickRetry and copied into each card's show-all params.
     */
    private String mask;
    /**
     * Counts the requests sent. Each callback compares its own number against this, so only the
     * newest request updates the screen.
     */
    private int searchSeq;

    /**
     * The framework needs a public no-argument constructor to recreate the fragment.
     */
    public SearchFragment() {
        Utils.log("new Search fragment");
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast throws ClassCastException if the host is not a FragmentActivity. The stored
        // activity feeds the request queue, the adapter, the toolbar setup and the keyboard hiding
        // until onDetach clears it.
        mActivity = (FragmentActivity) context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mActivity = null;
    }

    public static SearchFragment newInstance() {
        return new SearchFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        gson = new GsonBuilder().create();
        // Without this call onCreateOptionsMenu would never run, and the toolbar would get no
        // SearchView.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_search, container, false);

        return view;
    }

    /**
     * Makes the fragment's toolbar the activity's action bar, which needs the host to be an
     * AppCompatActivity. The up arrow enabled here produces the android.R.id.home item handled in
     * onOptionsItemSelected.
     */
    private void setupToolbar() {

        if (getView() == null) return;

        Utils.log("setupToolbar");

        Toolbar toolbar = getView().findViewById(R.id.toolbar);
        ((AppCompatActivity) mActivity).setSupportActionBar(toolbar);
        ((AppCompatActivity) mActivity).getSupportActionBar().setDisplayHomeAsUpEnabled(true);

    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Both calls look up views through getView(), so they have to run here, after onCreateView
        // returned the layout.
        setupToolbar();

        initRecyclerView();

        // Retaining the instance keeps mask, searchItems and searchSeq across a configuration
        // change instead of rebuilding the fragment.
        setRetainInstance(true);
    }

    /**
     * The mask argument decides the request, and the mask field is only read later for card
     * params. The login flag is not read in this method.
     */
    private void getSearchItems(final String serverUrl, final boolean login, String mask) {

        try {
            // For example, submitting "a" sends request 1 and then submitting "ab" sends request
            // 2. If the reply to request 1 arrives afterwards, its seq is 1 while searchSeq is 2,
            // so it is dropped.
            final int seq = ++searchSeq;
            String url = serverUrl + getString(R.string.searchUrl);

            HashMap<String, String> params = new HashMap<>();

            // With a null mask the map stays empty and no search term is sent.
            if (mask != null) {
                // add search query
                params.put("mask", mask);
            }

            // The encoded parameter string is appended directly after the search path.
            String paramString = Utils.getParamsDataString(params);

            Utils.log("url: " + url + paramString);

            StringRequest jsonObjectRequest = new StringRequest(
                    Request.Method.GET,
                    url + paramString,
                    response -> {
                        // A response to an earlier search is ignored once a newer one was sent.
                        if (seq != searchSeq) return;
                        // A response that cannot be parsed into JSON ends in the same retry screen
                        // as a network failure.
                        try {
                            Utils.log("response search items: " + response);
                            generateSearchItems(Utils.getJsonFromString(response));
                        } catch (Exception e) {
                            e.printStackTrace();
                            initNoInternet();
                        }
                    }, volleyError -> {
                if (seq != searchSeq) return;
                // Every failure shows the retry screen, so the progress bar never keeps spinning.
                initNoInternet();
                volleyError.printStackTrace();
            });

            // Tagging with this fragment lets the queue cancel these requests by tag.
            jsonObjectRequest.setTag(this);
            int MY_SOCKET_TIMEOUT_MS = 10000;
            // Each attempt waits up to 10 seconds, with at most one retry before the error
            // callback runs.
            jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(MY_SOCKET_TIMEOUT_MS, 1, 1f));

            // Requests go through the shared singleton queue built from the activity.
            MySingleton.getInstance(mActivity).addToRequestQueue(jsonObjectRequest);

        } catch (Exception e) {
            // Also catches getString failing when the fragment is no longer attached, in which
            // case no request is sent.
            e.printStackTrace();
        }
    }

    /**
     * Shows the retry view and hides the progress bar. It does nothing once the view is gone.
     */
    private void initNoInternet() {
        if (getView() == null) return;
        // Inflating a ViewStub replaces it in the hierarchy, so this lookup finds it only on the
        // first failure. Later calls take the else branch and just show the view kept in
        // no_internet.
        ViewStub stub = getView().findViewById(R.id.no_internet);
        if (stub != null) {
            no_internet = stub.inflate();
            no_internet.setOnClickListener(this::onClickRetry);
        } else {
            no_internet.setVisibility(View.VISIBLE);
        }

        View progressBar = getView().findViewById(R.id.progressBar);
        progressBar.setVisibility(View.GONE);
    }

    /**
     * Resends the last stored query with the progress bar showing. It does not clear searchItems.
     */
    public void onClickRetry(View v) {
        Utils.log("retry clicked");
        if (getView() == null) return;
        View progressBar = getView().findViewById(R.id.progressBar);
        progressBar.setVisibility(View.VISIBLE);
        // no_internet is set by then, because the retry view only exists once initNoInternet has
        // inflated it.
        no_internet.setVisibility(View.GONE);
        getSearchItems(getString(R.string.serverUrl), true, mask);
    }

    /**
     * Walks the categories in a fixed order: artists, songs, videos, banners, albums, playlists,
     * genres. That order is the order of the cards on screen. A missing key skips its category,
     * and an empty "data" array adds no card.
     */
    private void generateSearchItems(JSONObject jsonObject) {
        try {

            // Each category object must hold a "data" array. Any exception stops the remaining
            // categories and skips the adapter refresh and progress-bar hiding at the end, while
            // cards already appended stay in the list.
            if (jsonObject.has("artists")) {
                JSONObject artistsValue = jsonObject.getJSONObject("artists");
                JSONArray artistsArray = artistsValue.getJSONArray("data");
                Artist[] artists = gson.fromJson(artistsArray.toString(), Artist[].class);

                if (artists.length > 0) {
                    ArrayList<Artist> artistsList = new ArrayList<>(Arrays.asList(artists));
                    DashboardItem dashboardArtistsItem = new DashboardItem();
                    dashboardArtistsItem.setType("ARTISTS_CARD");
                    dashboardArtistsItem.setTitle(getString(R.string.artist));
                    dashboardArtistsItem.setArtists(artistsList);

                    if (artistsValue.has("total")) {
                        int total = artistsValue.getInt("total");
                        // For example, a "total" of 25 with 10 artists returned turns on the
                        // show-all arrow. The card then carries the current mask in its params so
                        // a full list can be requested. A total of 10 or a missing total leaves
                        // the arrow off.
                        if (total > artists.length) {
                            dashboardArtistsItem.setShowAllArrow(true);
                            Map<String, String> params = new HashMap<>();
                            params.put("mask", mask);
                            dashboardArtistsItem.setFromSearch(true);
                            dashboardArtistsItem.setParams(params);
                        }
                    }

                    // Every card built here is marked loaded because its contents come straight
                    // from this response.
                    dashboardArtistsItem.setLoaded(true);
                    searchItems.add(dashboardArtistsItem);
                }
            }

            if (jsonObject.has("songs")) {
                JSONObject songsValue = jsonObject.getJSONObject("songs");
                JSONArray songsArray = songsValue.getJSONArray("data");
                Song[] songs = gson.fromJson(songsArray.toString(), Song[].class);

                if (songs.length > 0) {
                    ArrayList<Song> songsList = new ArrayList<>(Arrays.asList(songs));
                    DashboardItem dashboardSongsItem = new DashboardItem();
                    dashboardSongsItem.setType("SONGS_CARD");
                    dashboardSongsItem.setTitle(getString(R.string.songs));
                    dashboardSongsItem.setSongs(songsList);

                    if (songsValue.has("total")) {
                        int total = songsValue.getInt("total");
                        if (total > songs.length) {
                            dashboardSongsItem.setShowAllArrow(true);
                            Map<String, String> params = new HashMap<>();
                            params.put("mask", mask);
                            dashboardSongsItem.setFromSearch(true);
                            dashboardSongsItem.setParams(params);
                        }
                    }

                    dashboardSongsItem.setLoaded(true);
                    searchItems.add(dashboardSongsItem);
                }
            }

            if (jsonObject.has("videos")) {

                JSONObject videosValue = jsonObject.getJSONObject("videos");
                JSONArray videosArray = videosValue.getJSONArray("data");
                VideoClip[] videoClips = gson.fromJson(videosArray.toString(), VideoClip[].class);

                if (videoClips.length > 0) {
                    ArrayList<VideoClip> videoClipList = new ArrayList<>(Arrays.asList(videoClips));
                    DashboardItem dashboardVideosItem = new DashboardItem();
                    dashboardVideosItem.setType("VIDEOS_CARD");
                    dashboardVideosItem.setTitle(getString(R.string.all_clips));
                    dashboardVideosItem.setVideoClips(videoClipList);

                    if (videosValue.has("total")) {
                        int total = videosValue.getInt("total");
                        if (total > videoClips.length) {
                            dashboardVideosItem.setShowAllArrow(true);
                            Map<String, String> params = new HashMap<>();
                            params.put("mask", mask);
                            dashboardVideosItem.setFromSearch(true);
                            dashboardVideosItem.setParams(params);
                        }
                    }

                    dashboardVideosItem.setLoaded(true);
                    searchItems.add(dashboardVideosItem);
                }
            }

            // Banners get no "total" handling, so a banner card never shows a show-all arrow or
            // search params.
            if (jsonObject.has("banners")) {
                JSONObject bannerValue = jsonObject.getJSONObject("banners");
                JSONArray bannersArray = bannerValue.getJSONArray("data");
                final Banner[] banners = gson.fromJson(bannersArray.toString(), Banner[].class);

                if (banners.length > 0) {
                    ArrayList<Banner> bannerList = new ArrayList<>(Arrays.asList(banners));
                    DashboardItem bannersItem = new DashboardItem();
                    bannersItem.setType("BANNERS");
                    bannersItem.setTitle(getString(R.string.banner));
                    bannersItem.setBanners(bannerList);
                    bannersItem.setLoaded(true);
                    searchItems.add(bannersItem);
                }
            }

            if (jsonObject.has("albums")) {
                JSONObject albumsValue = jsonObject.getJSONObject("albums");
                JSONArray albumsArray = albumsValue.getJSONArray("data");
                Album[] albums = gson.fromJson(albumsArray.toString(), Album[].class);

                if (albums.length > 0) {
                    ArrayList<Album> albumsList = new ArrayList<>(Arrays.asList(albums));
                    DashboardItem dashboardAlbumsItem = new DashboardItem();
                    dashboardAlbumsItem.setType("ALBUMS_CARD");
                    dashboardAlbumsItem.setTitle(getString(R.string.albums));
                    dashboardAlbumsItem.setAlbums(albumsList);

                    if (albumsValue.has("total")) {
                        int total = albumsValue.getInt("total");
                        if (total > albums.length) {
                            dashboardAlbumsItem.setShowAllArrow(true);
                            Map<String, String> params = new HashMap<>();
                            params.put("mask", mask);
                            dashboardAlbumsItem.setFromSearch(true);
                            dashboardAlbumsItem.setParams(params);
                        }
                    }

                    dashboardAlbumsItem.setLoaded(true);
                    searchItems.add(dashboardAlbumsItem);
                }
            }

            if (jsonObject.has("playlists")) {
                JSONObject playlistsValue = jsonObject.getJSONObject("playlists");
                JSONArray playlistsArray = playlistsValue.getJSONArray("data");
                Playlist[] playlists = gson.fromJson(playlistsArray.toString(), Playlist[].class);

                if (playlists.length > 0) {
                    ArrayList<Playlist> playlistsList = new ArrayList<>(Arrays.asList(playlists));
                    DashboardItem dashboardPlaylistsItem = new DashboardItem();
                    dashboardPlaylistsItem.setType("PLAYLISTS_CARD");
                    dashboardPlaylistsItem.setTitle(getString(R.string.playlist));
                    dashboardPlaylistsItem.setPlaylists(playlistsList);

                    if (playlistsValue.has("total")) {
                        int total = playlistsValue.getInt("total");
                        if (total > playlists.length) {
                            dashboardPlaylistsItem.setShowAllArrow(true);
                            Map<String, String> params = new HashMap<>();
                            params.put("mask", mask);
                            dashboardPlaylistsItem.setFromSearch(true);
                            dashboardPlaylistsItem.setParams(params);
                        }
                    }

                    dashboardPlaylistsItem.setLoaded(true);
                    searchItems.add(dashboardPlaylistsItem);
                }
            }

            if (jsonObject.has("genres")) {
                JSONObject genresValue = jsonObject.getJSONObject("genres");
                JSONArray genresArray = genresValue.getJSONArray("data");
                Genre[] genres = gson.fromJson(genresArray.toString(), Genre[].class);

                if (genres.length > 0) {
                    ArrayList<Genre> genresList = new ArrayList<>(Arrays.asList(genres));
                    DashboardItem dashboardGenresItem = new DashboardItem();
                    dashboardGenresItem.setType("GENRES_CARD");
                    dashboardGenresItem.setTitle(getString(R.string.genres));
                    dashboardGenresItem.setGenres(genresList);

                    if (genresValue.has("total")) {
                        int total = genresValue.getInt("total");
                        if (total > genres.length) {
                            dashboardGenresItem.setShowAllArrow(true);
                            Map<String, String> params = new HashMap<>();
                            params.put("mask", mask);
                            dashboardGenresItem.setFromSearch(true);
                            dashboardGenresItem.setParams(params);
                        }
                    }

                    dashboardGenresItem.setLoaded(true);
                    searchItems.add(dashboardGenresItem);
                }
            }


            // A single refresh after all categories were appended, followed by hiding the progress
            // bar that onQueryTextSubmit showed.
            adapter.notifyDataSetChanged();
            View progressBar = getView().findViewById(R.id.progressBar);
            progressBar.setVisibility(View.GONE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Passes the list object itself, so later in-place changes to searchItems show up after
     * notifyDataSetChanged. It must run after the view exists, since it calls getView() without a
     * null check.
     */
    private void initRecyclerView() {
        adapter = new MainVerticalAdapter(mActivity, searchItems);
        RecyclerView recyclerView = getView().findViewById(R.id.search_recycler_view);
        recyclerView.setAdapter(adapter);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        try {
            // Hides the soft keyboard when the view is torn down. getCurrentFocus() returns null
            // when nothing has focus, and the catch absorbs the resulting exception.
            InputMethodManager imm = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(mActivity.getCurrentFocus().getWindowToken(), 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        try {
            // Hides the keyboard again on pause, with the same null-focus case absorbed by the
            // catch.
            InputMethodManager imm = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(mActivity.getCurrentFocus().getWindowToken(), 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        Toolbar toolbar = getView().findViewById(R.id.toolbar);
        // Clearing first keeps a rebuilt menu from stacking a second copy of the search item.
        toolbar.getMenu().clear();
        toolbar.inflateMenu(R.menu.menu_search_home);
        MenuItem item = toolbar.getMenu().findItem(R.id.menu_search_home);
        SearchView searchView = (SearchView) item.getActionView();
        searchView.setQueryHint(getString(R.string.search));
        searchView.setIconifiedByDefault(true);
        // Opening the SearchView right away puts the user straight into typing a query.
        searchView.setIconified(false);

        Utils.log("oncreate search menu");

        if (mask != null) {
            // Restores the previous query text without submitting it, so no new request is sent.
            searchView.setQuery(mask, false);
        }

        // Closing the SearchView leaves the screen by popping the back stack. Returning false
        // keeps the SearchView's own close handling.
        searchView.setOnCloseListener(() -> {
            if (isAdded()) getParentFragmentManager().popBackStackImmediate();
            return false;
        });

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Empties the shared list before the new request, so results from an earlier query
                // are never mixed with the new ones.
                searchItems.clear();
                adapter.notifyDataSetChanged();
                View progressBar = getView().findViewById(R.id.progressBar);
                progressBar.setVisibility(View.VISIBLE);
                mask = query;
                // Returning false leaves the SearchView's default submit handling in place.
                getSearchItems(getString(R.string.serverUrl), true, query);
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Typing alone sends nothing; a request goes out only on submit.
                return false;
            }

        });
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // The home id comes from the up arrow enabled in setupToolbar, and pressing it pops this
        // fragment off the back stack.
        if (item.getItemId() == android.R.id.home) {
            Utils.log("back pressed");
            if (isAdded()) getParentFragmentManager().popBackStackImmediate();
        }
        return super.onOptionsItemSelected(item);
    }

}
