/*
 * Shows one paged, searchable list whose kind (songs, artists, albums, playlists, genres or video
 * clips) comes from the type string of the DashboardItem passed in the arguments. onViewCreated
 * sets up the toolbar and then calls the matching init method. That method wires a RecyclerView
 * and adapter to one of the six fragment-owned lists and requests page 0. Each fetch method builds
 * a Volley GET with paging and search parameters. Its response handler hands the JSON array to a
 * generate method, which converts it with Gson, appends it and updates the adapter's loading and
 * has-more flags. Failures either switch to another server once or show a retry view, and a search
 * submit clears the list and refetches from offset 0 with the query as the mask.
 */
package com.ralderex.aydym.v2.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkError;
import com.android.volley.Request;
import com.android.volley.TimeoutError;
import com.android.volley.toolbox.StringRequest;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.ralderex.aydym.R;
import com.ralderex.aydym.v2.activity.HomeActivity;
import com.ralderex.aydym.v2.adapters.AlbumAdapter;
import com.ralderex.aydym.v2.adapters.ArtistAdapter;
import com.ralderex.aydym.v2.adapters.GenreAdapter;
import com.ralderex.aydym.v2.adapters.KlipAdapter;
import com.ralderex.aydym.v2.adapters.PlaylistAdapter;
import com.ralderex.aydym.v2.adapters.SongAdapter;
import com.ralderex.aydym.v2.models.Album;
import com.ralderex.aydym.v2.models.Artist;
import com.ralderex.aydym.v2.models.DashboardItem;
import com.ralderex.aydym.v2.models.Genre;
import com.ralderex.aydym.v2.models.Playlist;
import com.ralderex.aydym.v2.models.Song;
import com.ralderex.aydym.v2.models.VideoClip;
import com.ralderex.aydym.v2.realmModels.OfflineSong;
import com.ralderex.aydym.v2.utils.Utils;
import com.ralderex.utils.MySingleton;

import io.realm.Realm;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Only one of the six adapter/list pairs is used per instance, chosen once from type. The adapters
 * are created in onViewCreated, so every fetch, generate and search path depends on the init step
 * having run first.
 */
public class ItemsListFragment extends Fragment {

    /**
     * Bundle key for the DashboardItem, shared by both factories and read back in onCreate.
     */
    private static final String ARG_DASHBOARD_ITEM = "param2";
    private DashboardItem dashboardItem;
    /**
     * Stays the empty string when no DashboardItem arrived, and then none of the type branches in
     * onViewCreated, onClickRetry or the search listener match.
     */
    private String type = "";
    /**
     * Set only by the two-argument factory and passed to the song adapter along with playlist, so
     * a song list opened for a user's playlist can behave differently.
     */
    private boolean userPlaylist = false;
    private Playlist playlist;
    /**
     * Current search text. It is null until the first search submit; from then on every fetch
     * sends it as the "mask" parameter, and the menu puts it back into the SearchView when
     * rebuilt.
     */
    private String mask;

    /**
     * Built in onCreate and used by every generate method to turn a JSON array into model objects.
     */
    private Gson gson;

    private SongAdapter songAdapter;
    private ArtistAdapter artistAdapter;
    private AlbumAdapter albumAdapter;
    private PlaylistAdapter playlistAdapter;
    private GenreAdapter genreAdapter;
    private KlipAdapter klipAdapter;

    /**
     * The fragment edits these lists in place and reports each change to the matching adapter
     * through notify calls, so edits and notifications must stay paired.
     */
    private final ArrayList<Song> songArrayList = new ArrayList<>();
    private final ArrayList<Artist> artistArrayList = new ArrayList<>();
    private final ArrayList<Album> albumArrayList = new ArrayList<>();
    private final ArrayList<Playlist> playlistArrayList = new ArrayList<>();
    private final ArrayList<Genre> genreArrayList = new ArrayList<>();
    private final ArrayList<VideoClip> klipArrayList = new ArrayList<>();

    /**
     * Page size sent as "max" on every request. A returned page with at least this many entries is
     * taken to mean more pages may follow.
     */
    private static final int max = 40;

    /**
     * Host activity, used for the Volley queue, preferences, analytics, drawables and the toolbar
     * cast. It is null between onDetach and the next onAttach.
     */
    private FragmentActivity mActivity;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // The cast throws if the host is not a FragmentActivity. Other paths cast the same object
        // further, to AppCompatActivity and HomeActivity.
        mActivity = (FragmentActivity) context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so the fragment does not keep the activity after detaching. Any code that reads
        // mActivity after this point sees null.
        mActivity = null;
    }

    /**
     * Creates a list fragment for one dashboard card. userPlaylist stays false and playlist stays
     * null because neither key is written.
     */
    public static ItemsListFragment newInstance(DashboardItem dashboardItem) {
        ItemsListFragment itemsListFragment = new ItemsListFragment();
        Bundle args = new Bundle();
        args.putParcelable(ARG_DASHBOARD_ITEM, dashboardItem);
        itemsListFragment.setArguments(args);
        return itemsListFragment;
    }

    /**
     * Same as the one-argument factory, but marks the list as a user playlist and stores the
     * playlist for the song adapter.
     */
    public static ItemsListFragment newInstance(DashboardItem dashboardItem, Playlist playlist) {
        ItemsListFragment itemsListFragment = new ItemsListFragment();
        Bundle args = new Bundle();
        args.putParcelable(ARG_DASHBOARD_ITEM, dashboardItem);
        args.putBoolean("userPlaylist", true);
        args.putParcelable("playlist", playlist);
        itemsListFragment.setArguments(args);
        return itemsListFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are read only when present. With no bundle, dashboardItem and playlist stay
        // null and type stays empty.
        if (getArguments() != null) {
            dashboardItem = getArguments().getParcelable(ARG_DASHBOARD_ITEM);
            if (dashboardItem != null) {
                // type decides which list kind every later branch uses.
                type = dashboardItem.getType();
            }
            userPlaylist = getArguments().getBoolean("userPlaylist");
            // Returns null when the one-argument factory was used, and that null is passed on to
            // SongAdapter.setPlaylist.
            playlist = getArguments().getParcelable("playlist");
        }

        // A default Gson, so the JSON field names must match the model field names directly.
        GsonBuilder gsonBuilder = new GsonBuilder();
        gson = gsonBuilder.create();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Needed for onCreateOptionsMenu to be called, and that method is where the search menu is
        // built.
        setHasOptionsMenu(true);
        // Keeps this instance, with its lists, adapters and mask, across activity recreation.
        setRetainInstance(true);
        return inflater.inflate(R.layout.fragment_items_list, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Utils.log("type is: " + dashboardItem.getType());
        Utils.log("params is: " + dashboardItem.getParams());
        Utils.log("is from search: " + dashboardItem.isFromSearch());
        // The toolbar is set up before the adapter, so the title and up arrow are in place
        // whatever list kind follows.
        setupToolbar();
        // Matching ignores case. An unknown type leaves the RecyclerView without an adapter and
        // sends no request.
        if (type.equalsIgnoreCase("SONGS_CARD")) {
            initSongAdapter();
        } else if (type.equalsIgnoreCase("ARTISTS_CARD")) {
            initArtistAdapter();
        } else if (type.equalsIgnoreCase("ALBUMS_CARD")) {
            initAlbumAdapter();
        } else if (type.equalsIgnoreCase("PLAYLISTS_CARD")) {
            initPlayListAdapter();
        } else if (type.equalsIgnoreCase("GENRES_CARD")) {
            initGenreAdapter();
        } else if (type.equalsIgnoreCase("VIDEOS_CARD")) {
            initKlipAdapter();
        }
    }

    /**
     * Fetches one page of songs starting at offset and appends it through generateSongs.
     * replaceUrlIfError allows exactly one retry against another server; the retry passes false,
     * so a second network failure ends in initNoInternet.
     */
    private void getSongs(String url, final int offset, final boolean replaceUrlIfError){

        try {
            // Marked as loading before the request is queued, which presumably stops the adapter
            // from asking for more while this page is pending. initNoInternet or generateSongs
            // clear it again.
            songAdapter.setLoading(true);

            // The dashboard's own parameters are copied, so adding max, offset and mask never
            // changes the DashboardItem's map.
            HashMap<String,String> params = dashboardItem.getParams() != null ? new HashMap<>(dashboardItem.getParams()) : new HashMap<>();
            // Example: the first page sends max=40&offset=0. After 40 songs have loaded, the
            // load-more listener sends offset=40.
            params.put("max",String.valueOf(max));
            params.put("offset",String.valueOf(offset));
            // Once a search has been submitted, every later page, including load-more pages, keeps
            // the same filter.
            if (mask != null) {
                params.put("mask",mask);
            }

            String urlString = url + getString(R.string.songsUrl);
            // Search results come from a different endpoint
            if (dashboardItem.isFromSearch()) {
                // For search-origin lists the search endpoint is used, and the "type" parameter
                // names the kind of result.
                urlString = url + getString(R.string.searchUrl);
                params.put("type", "songs");
            }
            // Utils builds the query string appended to the URL. Its exact format is defined in
            // Utils.
            String paramUrl = Utils.getParamsDataString(params);
            Utils.log("url: " + urlString + paramUrl);

            // Volley delivers both listeners on the thread that owns its request queue's delivery
            // handler. All list and adapter changes below run from there.
            StringRequest stringRequest = new StringRequest(Request.Method.GET, urlString+paramUrl,
                response -> {
                    Utils.log("response dash item: " + response);
                    // Parsing is posted 100 ms later on a Handler for the current thread, so the
                    // song list updates after a short delay rather than directly inside the Volley
                    // callback.
                    new Handler().postDelayed(() -> {
                        try {
                            JSONObject jsonObject = Utils.getJsonFromString(response);

                            // Two response shapes are accepted. One is a top-level "data" array.
                            // The other is an object named after the kind (here "songs") that
                            // holds "data", which is the shape search results are read from.
                            if (jsonObject.has("data")) {
                                JSONArray songsArray = jsonObject.getJSONArray("data");
                                generateSongs(songsArray);
                            } else {
                                // If neither shape is present, getJSONObject throws. The catch
                                // below then prints it and nothing is appended.
                                JSONObject songsObject = Utils.getJsonFromString(response).getJSONObject("songs");
                                if (songsObject.has("data")) {
                                    JSONArray songsArray = songsObject.getJSONArray("data");
                                    generateSongs(songsArray);
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }, 100);
                },
                error -> {
                    // Only the song request handles authentication failure. It clears cookies and
                    // does not show the retry view, unlike the other five fetches, which send
                    // every non-network error to initNoInternet.
                    if (error instanceof AuthFailureError) {
                        Utils.clearCookies(mActivity);
                    } else if (error instanceof NetworkError || error instanceof TimeoutError) {
                        // Network and timeout errors get one retry against whatever base URL
                        // Utils.getAvailableServerUrl returns for the failed one.
                        if (replaceUrlIfError) {
                            String updatedUrl = Utils.getAvailableServerUrl(url, mActivity);
                            // Same offset, so the retry fetches the page that failed. Passing
                            // false stops a chain of server switches.
                            getSongs(updatedUrl, offset, false);
                        } else {
                            // The second network failure in a row, or any other error, resets
                            // loading on the adapters and may show the retry view.
                            initNoInternet(offset);
                        }
                    } else {
                        initNoInternet(offset);
                    }
                    error.printStackTrace();
                }
            ) {
                @Override
                public Map<String, String> getHeaders() {
                    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mActivity);
                    Map<String,String> headers = new HashMap<>();
                    if (preferences.getString("username",null) != null) {
                        // The header value is the stored token type, a space and the access token,
                        // for example "Bearer abc". A missing token type or token is replaced by
                        // the empty string.
                        String token = preferences.getString("token_type","") +
                                " " +
                                preferences.getString("access_token","");
                        headers.put("authorization",token);
                    }
                    return headers;
                }
            };

            // Tags the request with this fragment, so code holding the queue can cancel all of
            // this fragment's requests by that tag.
            stringRequest.setTag(this);
            // 10 s timeout with Volley's default retry count and backoff multiplier. Only after
            // those retries does the error listener run.
            stringRequest.setRetryPolicy(new DefaultRetryPolicy(
                    10000,
                    DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                    DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            MySingleton.getInstance(mActivity).
                    addToRequestQueue(stringRequest);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Artist version of getSongs, with the same parameters, server switch and response shapes.
     * There is no authorization header and no special case for authentication failure.
     */
    private void getArtists(String url,final int offset,final boolean replaceUrlIfError){
        try {
            artistAdapter.setLoading(true);

            HashMap<String,String> params = dashboardItem.getParams() != null ? new HashMap<>(dashboardItem.getParams()) : new HashMap<>();
            params.put("max",String.valueOf(max));
            params.put("offset",String.valueOf(offset));
            if (mask != null) {
                params.put("mask",mask);
            }

            String urlString = url + getString(R.string.artistsUrl);
            // Search results come from a different endpoint
            if (dashboardItem.isFromSearch()) {
                urlString = url + getString(R.string.searchUrl);
                params.put("type", "artists");
            }
            String paramUrl = Utils.getParamsDataString(params);
            Utils.log("url: " + urlString + paramUrl);
            StringRequest stringRequest= new StringRequest(Request.Method.GET, urlString+paramUrl,
                response -> {
                    try{
                        Utils.log("response artists: " + response);
                        JSONObject jsonObject = Utils.getJsonFromString(response);

                        if (jsonObject.has("data")) {
                            JSONArray artistsArray = jsonObject.getJSONArray("data");
                            generateArtists(artistsArray);
                        } else {
                            JSONObject artistsObject = Utils.getJsonFromString(response).getJSONObject("artists");
                            if (artistsObject.has("data")) {
                                JSONArray artistsArray = artistsObject.getJSONArray("data");
                                generateArtists(artistsArray);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                },
                error -> {
                    // Every error type other than network or timeout, including authentication
                    // failure, goes to initNoInternet.
                    if (error instanceof NetworkError || error instanceof TimeoutError) {
                        if (replaceUrlIfError) {
                            String updatedUrl = Utils.getAvailableServerUrl(url, mActivity);
                            getArtists(updatedUrl, offset, false);
                        } else {
                            initNoInternet(offset);
                        }
                    } else {
                        initNoInternet(offset);
                    }
                    error.printStackTrace();
                }
            );
            stringRequest.setTag(this);
            stringRequest.setRetryPolicy(new DefaultRetryPolicy(
                    10000,
                    DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                    DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            MySingleton.getInstance(mActivity).
                    addToRequestQueue(stringRequest);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Album version of getSongs. It sends no authorization header, and its nested response key is
     * "albums".
     */
    private void getAlbums(String url,final int offset,final boolean replaceUrlIfError){
        try {
            albumAdapter.setLoading(true);

            HashMap<String,String> params = dashboardItem.getParams() != null ? new HashMap<>(dashboardItem.getParams()) : new HashMap<>();
            params.put("max",String.valueOf(max));
            params.put("offset",String.valueOf(offset));
            if (mask != null) {
                params.put("mask",mask);
            }

            String urlString = url + getString(R.string.albumUrl);
            // Search results come from a different endpoint
            if (dashboardItem.isFromSearch()) {
                urlString = url + getString(R.string.searchUrl);
                params.put("type", "albums");
            }
            String paramUrl = Utils.getParamsDataString(params);
            Utils.log("url: " + urlString + paramUrl);
            StringRequest stringRequest= new StringRequest(Request.Method.GET, urlString + paramUrl,
                response -> {
                    try {
                        Utils.log("response albums: " + response);
                        JSONObject jsonObject = Utils.getJsonFromString(response);

                        if (jsonObject.has("data")) {
                            JSONArray albumsArray = jsonObject.getJSONArray("data");
                            generateAlbums(albumsArray);
                        } else {
                            JSONObject albumsObject = Utils.getJsonFromString(response).getJSONObject("albums");
                            if (albumsObject.has("data")) {
                                JSONArray albumsArray = albumsObject.getJSONArray("data");
                                generateAlbums(albumsArray);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                },
                error -> {
                    if (error instanceof NetworkError || error instanceof TimeoutError) {
                        if (replaceUrlIfError) {
                            String updatedUrl = Utils.getAvailableServerUrl(url, mActivity);
                            getAlbums(updatedUrl, offset, false);
                        } else {
                            initNoInternet(offset);
                        }
                    } else {
                        initNoInternet(offset);
                    }
                    error.printStackTrace();
                }
            );
            stringRequest.setTag(this);
            stringRequest.setRetryPolicy(new DefaultRetryPolicy(
                    10000,
                    DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                    DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            MySingleton.getInstance(mActivity).
                    addToRequestQueue(stringRequest);

        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Playlist version of getSongs. It sends no authorization header, and its nested response key
     * is "playlists".
     */
    private void getPlayLists(String url,final int offset,final boolean replaceUrlIfError){
        try {
            playlistAdapter.setLoading(true);

            HashMap<String,String> params = dashboardItem.getParams() != null ? new HashMap<>(dashboardItem.getParams()) : new HashMap<>();
            params.put("max",String.valueOf(max));
            params.put("offset",String.valueOf(offset));
            if (mask != null) {
                params.put("mask",mask);
            }

            String urlString = url + getString(R.string.playlistUrl);
            // Search results come from a different endpoint
            if (dashboardItem.isFromSearch()) {
                urlString = url + getString(R.string.searchUrl);
                params.put("type", "playlists");
            }
            String paramUrl = Utils.getParamsDataString(params);
            Utils.log("url: " + urlString + paramUrl);
            StringRequest stringRequest = new StringRequest(Request.Method.GET, urlString + paramUrl,
                response -> {
                    try {
                        Utils.log("response playlists: " + response);
                        JSONObject jsonObject = Utils.getJsonFromString(response);

                        if (jsonObject.has("data")) {
                            JSONArray playlistsArray = jsonObject.getJSONArray("data");
                            generatePlayLists(playlistsArray);
                        } else {
                            JSONObject playlistsObject = Utils.getJsonFromString(response).getJSONObject("playlists");
                            if (playlistsObject.has("data")) {
                                JSONArray playlistsArray = playlistsObject.getJSONArray("data");
                                generatePlayLists(playlistsArray);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                },
                error -> {
                    if (error instanceof NetworkError || error instanceof TimeoutError) {
                        if (replaceUrlIfError) {
                            String updatedUrl = Utils.getAvailableServerUrl(url, mActivity);
                            getPlayLists(updatedUrl, offset, false);
                        } else {
                            initNoInternet(offset);
                        }
                    } else {
                        initNoInternet(offset);
                    }
                    error.printStackTrace();
                }
            );
            stringRequest.setTag(this);
            stringRequest.setRetryPolicy(new DefaultRetryPolicy(
                    10000,
                    DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                    DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            MySingleton.getInstance(mActivity).
                    addToRequestQueue(stringRequest);

        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Genre version of getSongs. It sends no authorization header, and its nested response key is
     * "genres".
     */
    private void getGenres(String url,final int offset,final boolean replaceUrlIfError){
        try {
            genreAdapter.setLoading(true);

            HashMap<String,String> params = dashboardItem.getParams() != null ? new HashMap<>(dashboardItem.getParams()) : new HashMap<>();
            params.put("max",String.valueOf(max));
            params.put("offset",String.valueOf(offset));
            if (mask != null) {
                params.put("mask",mask);
            }

            String urlString = url + getString(R.string.genreUrl);
            // Search results come from a different endpoint
            if (dashboardItem.isFromSearch()) {
                urlString = url + getString(R.string.searchUrl);
                params.put("type", "genres");
            }
            String paramUrl = Utils.getParamsDataString(params);
            Utils.log("url: " + urlString + paramUrl);
            StringRequest stringRequest= new StringRequest(Request.Method.GET, urlString+paramUrl,
                    response -> {
                        try {
                            Utils.log("response genres: " + response);
                            JSONObject jsonObject = Utils.getJsonFromString(response);

                            if (jsonObject.has("data")) {
                                JSONArray genresArray = jsonObject.getJSONArray("data");
                                generateGenres(genresArray);
                            } else {
                                JSONObject genresObject = Utils.getJsonFromString(response).getJSONObject("genres");
                                if (genresObject.has("data")) {
                                    JSONArray genresArray = genresObject.getJSONArray("data");
                                    generateGenres(genresArray);
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    },
                    error -> {
                        if (error instanceof NetworkError || error instanceof TimeoutError) {
                            if (replaceUrlIfError) {
                                String updatedUrl = Utils.getAvailableServerUrl(url, mActivity);
                                getGenres(updatedUrl, offset, false);
                            } else {
                                initNoInternet(offset);
                            }
                        } else {
                            initNoInternet(offset);
                        }
                        error.printStackTrace();
                    }
            );
            stringRequest.setTag(this);
            stringRequest.setRetryPolicy(new DefaultRetryPolicy(
                    10000,
                    DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                    DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            MySingleton.getInstance(mActivity).
                    addToRequestQueue(stringRequest);

        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Video clip version of getSongs. It sends no authorization header, and both its search type
     * and nested response key are "videos".
     */
    private void getVideoClips(String url,final int offset,final boolean replaceUrlIfError){
        try {
            klipAdapter.setLoading(true);

            HashMap<String,String> params = dashboardItem.getParams() != null ? new HashMap<>(dashboardItem.getParams()) : new HashMap<>();
            params.put("max",String.valueOf(max));
            params.put("offset",String.valueOf(offset));
            if (mask != null) {
                params.put("mask",mask);
            }

            String urlString = url + getString(R.string.videoClipUrl);
            // Search results come from a different endpoint
            if (dashboardItem.isFromSearch()) {
                urlString = url + getString(R.string.searchUrl);
                params.put("type", "videos");
            }
            String paramUrl = Utils.getParamsDataString(params);
            Utils.log("url: " + urlString + paramUrl);
            StringRequest stringRequest = new StringRequest(Request.Method.GET, urlString + paramUrl,
                    response -> {
                        try {
                            Utils.log("response klips: " + response);
                            JSONObject jsonObject = Utils.getJsonFromString(response);

                            if (jsonObject.has("data")) {
                                JSONArray videoArray = jsonObject.getJSONArray("data");
                                generateVideoClips(videoArray);
                            } else {
                                JSONObject videosObject = Utils.getJsonFromString(response).getJSONObject("videos");
                                if (videosObject.has("data")) {
                                    JSONArray videosArray = videosObject.getJSONArray("data");
                                    generateVideoClips(videosArray);
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    },
                    error -> {
                        if (error instanceof NetworkError || error instanceof TimeoutError) {
                            if (replaceUrlIfError) {
                                String updatedUrl = Utils.getAvailableServerUrl(url, mActivity);
                                getVideoClips(updatedUrl, offset, false);
                            } else {
                                initNoInternet(offset);
                            }
                        } else {
                            initNoInternet(offset);
                        }
                        error.printStackTrace();
                    }
            );
            stringRequest.setTag(this);
            stringRequest.setRetryPolicy(new DefaultRetryPolicy(
                    10000,
                    DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                    DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            MySingleton.getInstance(mActivity).
                    addToRequestQueue(stringRequest);

        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Sets up the vertical song list with dividers, connects paging to getSongs, starts the first
     * page and logs a view event. It returns early if the view is already gone.
     */
    private void initSongAdapter(){
        if (getView() == null) {
            return;
        }
        RecyclerView recyclerView = getView().findViewById(R.id.recyclerView);
        // Tells RecyclerView that adapter changes do not resize the RecyclerView itself, so
        // inserts and removals don't trigger a relayout of its parent.
        recyclerView.setHasFixedSize(true);

        DividerItemDecoration divider = new DividerItemDecoration(
            recyclerView.getContext(), LinearLayoutManager.VERTICAL
        );
        // The divider drawable replaces the default one that DividerItemDecoration takes from the
        // theme.
        Drawable dividerDrawable = ContextCompat.getDrawable(mActivity,R.drawable.item_divider);
        divider.setDrawable(dividerDrawable);
        recyclerView.addItemDecoration(divider);

        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(mActivity);
        recyclerView.setLayoutManager(layoutManager);

        // Emptied before the adapter is made, so a retained instance whose view is recreated
        // starts again from page 0 instead of mixing in old rows.
        songArrayList.clear();
        // The song adapter also gets the localized title, which the other adapters do not receive.
        songAdapter = new SongAdapter(mActivity,songArrayList,recyclerView,dashboardItem.getLocaleTitle());
        songAdapter.setPrivatePlaylist(userPlaylist);
        songAdapter.setPlaylist(playlist);
        // Called by the adapter when more rows are needed. The offset is the size minus one, which
        // leaves out the trailing row that generateSongs removes before appending. For example, 40
        // songs plus that row give size 41 and request offset 40.
        songAdapter.setOnLoadMoreListener(() -> {
            getSongs(getString(R.string.serverUrl),songArrayList.size()-1, true);
        });
        recyclerView.setAdapter(songAdapter);
        // The first request always starts at offset 0 with server switching allowed.
        getSongs(getString(R.string.serverUrl),0, true);

        // Logs a standard view-item-list event. ITEM_ID names the list kind and "title" carries
        // the dashboard title.
        FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(mActivity);
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "SONG_LIST");
        bundle.putString("title", dashboardItem.getTitle());
        analytics.logEvent(FirebaseAnalytics.Event.VIEW_ITEM_LIST, bundle);
    }

    /**
     * Artist list in a three-column grid, wired to getArtists the same way the song list is wired
     * to getSongs.
     */
    private void initArtistAdapter(){
        if (getView() == null) {
            return;
        }
        RecyclerView recyclerView = getView().findViewById(R.id.recyclerView);
        recyclerView.setHasFixedSize(true);
        // Three columns here. The album, playlist, genre and video lists use two.
        RecyclerView.LayoutManager layoutManager = new GridLayoutManager(mActivity,3);
        recyclerView.setLayoutManager(layoutManager);
        artistArrayList.clear();
        artistAdapter = new ArtistAdapter(mActivity,artistArrayList,recyclerView);
        artistAdapter.setOnLoadMoreListener(() -> {
            getArtists(getString(R.string.serverUrl),artistArrayList.size()-1,true);
        });
        recyclerView.setAdapter(artistAdapter);
        getArtists(getString(R.string.serverUrl),0,true);

        FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(mActivity);
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "ARTIST_LIST");
        bundle.putString("title", dashboardItem.getTitle());
        analytics.logEvent(FirebaseAnalytics.Event.VIEW_ITEM_LIST, bundle);
    }

    /**
     * Album list in a two-column grid. Paging and the first request go through getAlbums.
     */
    private void initAlbumAdapter(){
        if (getView() == null) {
            return;
        }
        RecyclerView recyclerView = getView().findViewById(R.id.recyclerView);
        recyclerView.setHasFixedSize(true);
        RecyclerView.LayoutManager layoutManager = new GridLayoutManager(mActivity,2);
        recyclerView.setLayoutManager(layoutManager);
        albumArrayList.clear();
        albumAdapter = new AlbumAdapter(mActivity,albumArrayList,recyclerView);
        albumAdapter.setOnLoadMoreListener(() -> {
            getAlbums(getString(R.string.serverUrl),albumArrayList.size()-1, true);
        });
        recyclerView.setAdapter(albumAdapter);
        getAlbums(getString(R.string.serverUrl),0, true);

        FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(mActivity);
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "ALBUM_LIST");
        bundle.putString("title", dashboardItem.getTitle());
        analytics.logEvent(FirebaseAnalytics.Event.VIEW_ITEM_LIST, bundle);
    }

    /**
     * Playlist list in a two-column grid. Paging and the first request go through getPlayLists.
     */
    private void initPlayListAdapter(){
        if (getView() == null) {
            return;
        }
        RecyclerView recyclerView = getView().findViewById(R.id.recyclerView);
        recyclerView.setHasFixedSize(true);
        RecyclerView.LayoutManager layoutManager = new GridLayoutManager(mActivity,2);
        recyclerView.setLayoutManager(layoutManager);
        playlistArrayList.clear();
        playlistAdapter = new PlaylistAdapter(mActivity,playlistArrayList,recyclerView);
        playlistAdapter.setOnLoadMoreListener(() -> {
            getPlayLists(getString(R.string.serverUrl),playlistArrayList.size()-1, true);
        });
        recyclerView.setAdapter(playlistAdapter);
        getPlayLists(getString(R.string.serverUrl),0, true);

        FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(mActivity);
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "PLAYLIST_LIST");
        bundle.putString("title", dashboardItem.getTitle());
        analytics.logEvent(FirebaseAnalytics.Event.VIEW_ITEM_LIST, bundle);
    }

    /**
     * Genre list in a two-column grid. Paging and the first request go through getGenres.
     */
    private void initGenreAdapter(){
        if (getView() == null) {
            return;
        }
        RecyclerView recyclerView = getView().findViewById(R.id.recyclerView);
        recyclerView.setHasFixedSize(true);
        RecyclerView.LayoutManager layoutManager = new GridLayoutManager(mActivity,2);
        recyclerView.setLayoutManager(layoutManager);
        genreArrayList.clear();
        genreAdapter = new GenreAdapter(mActivity,genreArrayList,recyclerView);
        genreAdapter.setOnLoadMoreListener(() -> {
            getGenres(getString(R.string.serverUrl),genreArrayList.size()-1, true);
        });
        recyclerView.setAdapter(genreAdapter);
        getGenres(getString(R.string.serverUrl),0, true);

        FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(mActivity);
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "GENRE_LIST");
        bundle.putString("title", dashboardItem.getTitle());
        analytics.logEvent(FirebaseAnalytics.Event.VIEW_ITEM_LIST, bundle);
    }

    /**
     * Video clip list in a two-column grid. Paging and the first request go through getVideoClips.
     */
    private void initKlipAdapter(){
        if (getView() == null) {
            return;
        }
        RecyclerView recyclerView = getView().findViewById(R.id.recyclerView);
        recyclerView.setHasFixedSize(true);
        RecyclerView.LayoutManager layoutManager = new GridLayoutManager(mActivity,2);
        recyclerView.setLayoutManager(layoutManager);
        klipArrayList.clear();
        klipAdapter = new KlipAdapter(mActivity,klipArrayList,recyclerView);
        klipAdapter.setOnLoadMoreListener(() -> {
            getVideoClips(getString(R.string.serverUrl),klipArrayList.size()-1, true);
        });
        recyclerView.setAdapter(klipAdapter);
        getVideoClips(getString(R.string.serverUrl),0, true);

        FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(mActivity);
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "KLIP_LIST");
        bundle.putString("title", dashboardItem.getTitle());
        analytics.logEvent(FirebaseAnalytics.Event.VIEW_ITEM_LIST, bundle);
    }

    /**
     * Appends one page of songs. Before converting, it adds downloaded-file data to the JSON, so
     * songs that exist offline carry a filePath.
     */
    private void generateSongs(JSONArray songsArray){
        // try-with-resources closes the Realm instance after the loop whether the transaction
        // finished or threw.
        try (Realm realm = Realm.getDefaultInstance()) {
            realm.beginTransaction();
            for (int i = 0;i < songsArray.length();i++) {
                JSONObject songObject = songsArray.getJSONObject(i);
                // Matches a stored song only if its id equals the JSON id and its download has
                // finished. Pending or failed downloads are ignored.
                OfflineSong offlineSong = realm
                        .where(OfflineSong.class)
                        .equalTo("id",songObject.getString("id"))
                        .equalTo("downloadStatus", "DOWNLOADED")
                        .findFirst();
                if (offlineSong != null) {
                    // Writes into the JSON object itself, so the Gson conversion below gives the
                    // Song its local file path.
                    songObject.put("filePath", offlineSong.getSongPath());
                    // The server's counts are copied onto the stored offline song, which is why
                    // this loop runs inside a write transaction.
                    if (songObject.has("lCount")) {
                        offlineSong.setDinlemeSany(songObject.getString("lCount"));
                    }
                    if (songObject.has("dCount")) {
                        offlineSong.setGocurmeSany(songObject.getString("dCount"));
                    }
                }
            }
            // Commits all count updates at once. If any step throws, the catch prints it, and the
            // Gson conversion still runs on whatever the JSON now holds.
            realm.commitTransaction();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Converted from the possibly edited array, so entries that got a filePath keep it in
        // their Song objects.
        Song[] songsItems = gson.fromJson(songsArray.toString(),Song[].class);
        ArrayList<Song> songs = new ArrayList<>( Arrays.asList(songsItems ) );

        // remove progress item view
        if (songArrayList.size() > 2) {
            // The last entry is taken off only when more than two entries exist, and the adapter
            // is notified at its old index, which is now the size.
            songArrayList.remove(songArrayList.size() - 1);
            songAdapter.notifyItemRemoved(songArrayList.size());
        }
        songArrayList.addAll(songs);

        // The start index is the new size minus the page length. Example: 40 songs with the
        // trailing row removed, then 40 added, gives 80, so notify 40 rows at index 40.
        songAdapter.notifyItemRangeInserted(songArrayList.size() - songsArray.length(),songsArray.length());
        songAdapter.setLoading(false);
        // A full page of 40 keeps paging on. A shorter page, including an empty one, tells the
        // adapter there is nothing more to load.
        songAdapter.setHasMoreData(songsArray.length()>= max);

        // Hides the full-screen progress bar that is shown during the first load, a retry or a
        // search.
        getView().findViewById(R.id.progressBar).setVisibility(View.GONE);

    }

    /**
     * Converts one page of artists with Gson and appends it, using the same trailing-row removal,
     * insert notification and has-more rule as generateSongs. There is no offline lookup.
     */
    private void generateArtists(JSONArray artistsArray){
        Artist[] artistsItems = gson.fromJson(artistsArray.toString(),Artist[].class);
        ArrayList<Artist> artists = new ArrayList<>( Arrays.asList( artistsItems ) );

        // remove progress item view
        if (artistArrayList.size() > 2) {
            artistArrayList.remove(artistArrayList.size() - 1);
            artistAdapter.notifyItemRemoved(artistArrayList.size());
        }
        artistArrayList.addAll(artists);

        artistAdapter.notifyItemRangeInserted(artistArrayList.size() - artistsArray.length(),artistsArray.length());
        artistAdapter.setLoading(false);
        artistAdapter.setHasMoreData(artistsArray.length()>= max);

        getView().findViewById(R.id.progressBar).setVisibility(View.GONE);

    }

    /**
     * Album version of the append step, with the same removal, insert range and has-more rule as
     * generateArtists.
     */
    private void generateAlbums(JSONArray albumsArray){
        Album[] albumsItems = gson.fromJson(albumsArray.toString(),Album[].class);

        ArrayList<Album> albums = new ArrayList<>( Arrays.asList( albumsItems ) );

        // remove progress item view
        if (albumArrayList.size() > 2) {
            albumArrayList.remove(albumArrayList.size() - 1);
            albumAdapter.notifyItemRemoved(albumArrayList.size());
        }
        albumArrayList.addAll(albums);

        albumAdapter.notifyItemRangeInserted(albumArrayList.size() - albumsArray.length(),albumsArray.length());
        albumAdapter.setLoading(false);
        albumAdapter.setHasMoreData(albumsArray.length()>= max);

        getView().findViewById(R.id.progressBar).setVisibility(View.GONE);
    }

    /**
     * Playlist version of the append step, with the same removal, insert range and has-more rule
     * as generateArtists.
     */
    private void generatePlayLists(JSONArray playListsArray){
        Playlist[] playlistsItems = gson.fromJson(playListsArray.toString(),Playlist[].class);

        ArrayList<Playlist> playLists = new ArrayList<>( Arrays.asList( playlistsItems ) );

        // remove progress item view
        if (playlistArrayList.size() > 2) {
            playlistArrayList.remove(playlistArrayList.size() - 1);
            playlistAdapter.notifyItemRemoved(playlistArrayList.size());
        }
        playlistArrayList.addAll(playLists);

        playlistAdapter.notifyItemRangeInserted(playlistArrayList.size() - playListsArray.length(),playListsArray.length());
        playlistAdapter.setLoading(false);
        playlistAdapter.setHasMoreData(playListsArray.length()>= max);

        getView().findViewById(R.id.progressBar).setVisibility(View.GONE);
    }

    /**
     * Genre version of the append step, with the same removal, insert range and has-more rule as
     * generateArtists.
     */
    private void generateGenres(JSONArray genresArray){
        Genre[] genresItems = gson.fromJson(genresArray.toString(),Genre[].class);

        ArrayList<Genre> genres = new ArrayList<>( Arrays.asList( genresItems ) );

        // remove progress item view
        if (genreArrayList.size() > 2) {
            genreArrayList.remove(genreArrayList.size() - 1);
            genreAdapter.notifyItemRemoved(genreArrayList.size());
        }
        genreArrayList.addAll(genres);

        genreAdapter.notifyItemRangeInserted(genreArrayList.size() - genresArray.length(),genresArray.length());
        genreAdapter.setLoading(false);
        genreAdapter.setHasMoreData(genresArray.length()>= max);

        getView().findViewById(R.id.progressBar).setVisibility(View.GONE);
    }

    /**
     * Video clip version of the append step, with the same removal, insert range and has-more rule
     * as generateArtists.
     */
    private void generateVideoClips(JSONArray klipsArray){

        VideoClip[] klipItems = gson.fromJson(klipsArray.toString(), VideoClip[].class);

        ArrayList<VideoClip> videoClips = new ArrayList<>( Arrays.asList( klipItems ) );

        // remove progress item view
        if (klipArrayList.size() > 2) {
            klipArrayList.remove(klipArrayList.size() - 1);
            klipAdapter.notifyItemRemoved(klipArrayList.size());
        }
        klipArrayList.addAll(videoClips);

        klipAdapter.notifyItemRangeInserted(klipArrayList.size() - klipsArray.length(),klipsArray.length());
        klipAdapter.setLoading(false);
        klipAdapter.setHasMoreData(klipsArray.length()>= max);

        getView().findViewById(R.id.progressBar).setVisibility(View.GONE);
    }

    /**
     * The inflated retry view. It is null until the first offset-0 failure inflates the stub, and
     * onClickRetry hides it.
     */
    private View no_internet;
    private void initNoInternet(int offset){
        // A failed page leaves paging open: the next scroll asks for it again.
        if (songAdapter != null) songAdapter.setLoading(false);
        if (artistAdapter != null) artistAdapter.setLoading(false);
        if (albumAdapter != null) albumAdapter.setLoading(false);
        if (playlistAdapter != null) playlistAdapter.setLoading(false);
        if (genreAdapter != null) genreAdapter.setLoading(false);
        if (klipAdapter != null) klipAdapter.setLoading(false);
        // Loading is reset before this check, so the adapters stay usable even when the view is
        // already gone.
        if (getView() == null) {
            return;
        }
        // The retry view appears only when the first page fails. A failed load-more leaves the
        // rows already shown in place and only stops the loading state.
        if (offset == 0) {
            // The stub can be inflated only once. After the first inflation it is no longer found
            // as a stub, and the view kept in no_internet is shown again instead.
            ViewStub no_internetStub = getView().findViewById(R.id.no_internet);
            if (no_internetStub != null) {
                no_internet = no_internetStub.inflate();
                // Tapping anywhere on the retry view calls onClickRetry.
                no_internet.setOnClickListener(this::onClickRetry);

            } else {
                no_internet.setVisibility(View.VISIBLE);
            }
        }
        // Hidden in every case, so a failed request never leaves the full-screen spinner running.
        getView().findViewById(R.id.progressBar).setVisibility(View.GONE);

    }

    /**
     * Handler for taps on the retry view. It shows the spinner, hides the retry view and requests
     * page 0 again for this fragment's list kind.
     */
    public void onClickRetry(View v){
        Utils.log("retry clicked");
        if (getView() == null) {
            return;
        }
        getView().findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
        // no_internet is set before this listener exists, because the listener is attached only
        // when the stub is inflated.
        no_internet.setVisibility(View.GONE);

        // Only offset 0 is requested, which matches initNoInternet showing this view only for
        // first-page failures.
        if (type.equalsIgnoreCase("SONGS_CARD")) {
            getSongs(getString(R.string.serverUrl),0,true);
        } else if (type.equalsIgnoreCase("ARTISTS_CARD")) {
            getArtists(getString(R.string.serverUrl),0,true);
        } else if (type.equalsIgnoreCase("ALBUMS_CARD")) {
            getAlbums(getString(R.string.serverUrl),0,true);
        } else if (type.equalsIgnoreCase("PLAYLISTS_CARD")) {
            getPlayLists(getString(R.string.serverUrl),0,true);
        } else if (type.equalsIgnoreCase("GENRES_CARD")) {
            getGenres(getString(R.string.serverUrl),0,true);
        } else if (type.equalsIgnoreCase("VIDEOS_CARD")) {
            getVideoClips(getString(R.string.serverUrl),0,true);
        }
    }

    /**
     * Makes the fragment's own toolbar the activity's action bar, titled with the localized
     * dashboard title, with the up arrow shown. onOptionsItemSelected handles the up arrow.
     */
    private void setupToolbar() {
        if (getView() == null) {
            return;
        }
        View v = getView();
        Utils.log("setupToolbar");
        Toolbar toolbar = v.findViewById(R.id.toolbar);
        toolbar.setTitle(dashboardItem.getLocaleTitle());
        ((AppCompatActivity) mActivity).setSupportActionBar(toolbar);
        ((AppCompatActivity)mActivity).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    /**
     * Builds the search menu on the fragment's toolbar. Submitting a query stores it as the mask
     * and reloads the current list from offset 0.
     */
    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Reads from the fragment's view, so this relies on the menu being created after
        // onCreateView has returned a view.
        Toolbar toolbar = getView().findViewById(R.id.toolbar);
        // Cleared first, so rebuilding the menu does not add a second search item.
        toolbar.getMenu().clear();
        toolbar.inflateMenu(R.menu.menu_search_home);

        MenuItem searchItem = toolbar.getMenu().findItem(R.id.menu_search_home);

        SearchView searchView = (SearchView) searchItem.getActionView();
        // Restores the active search text into the field without submitting it again.
        if (mask != null) {
            searchView.setQuery(mask, false);
        }
        searchView.setQueryHint(getString(R.string.search));
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                ItemsListFragment.this.getView().findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
                // Stored before the fetch, so the new request and every later page send this query
                // as the mask.
                mask = query;
                if (type.equalsIgnoreCase("SONGS_CARD")) {
                    // The list is emptied and the adapter told before the fetch, so the results
                    // appear from an empty list starting at offset 0.
                    songArrayList.clear();
                    songAdapter.notifyDataSetChanged();
                    getSongs(getString(R.string.serverUrl),0, true);
                } else if (type.equalsIgnoreCase("ARTISTS_CARD")) {
                    artistArrayList.clear();
                    artistAdapter.notifyDataSetChanged();
                    getArtists(getString(R.string.serverUrl),0, true);
                } else if (type.equalsIgnoreCase("ALBUMS_CARD")) {
                    albumArrayList.clear();
                    albumAdapter.notifyDataSetChanged();
                    getAlbums(getString(R.string.serverUrl),0, true);
                } else if (type.equalsIgnoreCase("PLAYLISTS_CARD")) {
                    playlistArrayList.clear();
                    playlistAdapter.notifyDataSetChanged();
                    getPlayLists(getString(R.string.serverUrl),0, true);
                } else if (type.equalsIgnoreCase("GENRES_CARD")) {
                    genreArrayList.clear();
                    genreAdapter.notifyDataSetChanged();
                    getGenres(getString(R.string.serverUrl),0, true);
                } else if (type.equalsIgnoreCase("VIDEOS_CARD")) {
                    klipArrayList.clear();
                    klipAdapter.notifyDataSetChanged();
                    getVideoClips(getString(R.string.serverUrl),0, true);
                }

                // Returning false leaves SearchView's own submit handling in place after the
                // reload has been started.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Nothing is done while typing, so requests are sent only on submit.
                return false;
            }
        });
        ((HomeActivity)mActivity).hideKeyBoard();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The toolbar's up arrow pops this fragment off the parent's back stack right away. The
        // pop runs only while the fragment is still added, but the event is reported as handled
        // either way.
        if (id == android.R.id.home) {
            if (isAdded())
                getParentFragmentManager().popBackStackImmediate();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
