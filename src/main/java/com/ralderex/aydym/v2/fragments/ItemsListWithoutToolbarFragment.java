/*
 * Shows one paged list of songs, artists, albums, playlists, genres or video clips, chosen by the
 * type string of the DashboardItem in the fragment arguments. onViewCreated calls one init method,
 * which sets up the RecyclerView and its adapter, wires load-more to the matching fetch method and
 * requests the page at offset 0. Each fetch sends a Volley GET built from the item's params plus
 * paging fields, and its success handler passes the JSON array to a generate method that appends
 * the page to a fragment-owned list and notifies the adapter. Network or timeout failures retry
 * once against another server URL; other failures go to initNoInternet, which can show a
 * tap-to-retry view.
 */
package com.ralderex.aydym.v2.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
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
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds one list and one adapter field per item kind, but onViewCreated builds only the pair that
 * matches the type, so the other adapter fields stay null for the fragment's life.
 */
public class ItemsListWithoutToolbarFragment extends Fragment {

    /**
     * Bundle key under which both factories store the DashboardItem and from which onCreate reads
     * it back.
     */
    private static final String ARG_DASHBOARD_ITEM = "param2";
    /**
     * Page size: sent as the max query parameter and compared with each returned page's length to
     * decide whether another page can be requested.
     */
    private static final int max=40;

    /**
     * Only the adapter for the current type is created; initNoInternet null-checks each one
     * because of this.
     */
    private SongAdapter songAdapter;
    private GenreAdapter genreAdapter;
    private AlbumAdapter albumAdapter;
    private ArtistAdapter artistAdapter;
    private PlaylistAdapter playlistAdapter;
    private KlipAdapter klipAdapter;
    /**
     * Final lists handed to the adapter constructors; the generate methods append pages here and
     * then call the adapter's notify methods with matching positions.
     */
    private final ArrayList<Song> songArrayList = new ArrayList<>();
    private final ArrayList<Artist> artistArrayList = new ArrayList<>();
    private final ArrayList<Album> albumArrayList = new ArrayList<>();
    private final ArrayList<Playlist> playlistArrayList = new ArrayList<>();
    /**
     * Set when the no-internet ViewStub is first inflated and reused on later failures and by
     * onClickRetry.
     */
    private View no_internet;
    /**
     * Added as the mask query parameter by every fetch method, but only while it is non-null.
     */
    private String mask;
    /**
     * Host activity captured in onAttach and cleared in onDetach; it is the Context for request
     * queueing, preferences, server fallback lookup, analytics and adapters.
     */
    private FragmentActivity mActivity;
    private Gson gson;
    private DashboardItem dashboardItem;
    private final ArrayList<Genre> genreArrayList = new ArrayList<>();
    private final ArrayList<VideoClip> klipArrayList = new ArrayList<>();
    /**
     * Defaults to empty so that, when no DashboardItem arrives, none of the type branches in
     * onViewCreated or onClickRetry match.
     */
    private String type = "";
    /**
     * True only when the two-argument factory was used; passed to SongAdapter together with
     * playlist.
     */
    private boolean userPlaylist=false;
    private Playlist playlist;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // The cast requires the host to be a FragmentActivity; any other Context throws
        // ClassCastException here.
        mActivity = (FragmentActivity) context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropped here so the detached fragment no longer refers to its old activity.
        mActivity = null;
    }

    /**
     * Factory for a plain list; userPlaylist stays false and playlist stays null because neither
     * key is stored.
     */
    public static ItemsListWithoutToolbarFragment newInstance(DashboardItem dashboardItem) {
        ItemsListWithoutToolbarFragment fragment = new ItemsListWithoutToolbarFragment();
        Bundle args = new Bundle();
        args.putParcelable(ARG_DASHBOARD_ITEM, dashboardItem);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Factory for a user's playlist view: stores the flag and the Playlist so initSongAdapter can
     * pass both to SongAdapter.
     */
    public static ItemsListWithoutToolbarFragment newInstance(DashboardItem dashboardItem,Playlist playlist) {
        ItemsListWithoutToolbarFragment fragment = new ItemsListWithoutToolbarFragment();
        Bundle args = new Bundle();
        args.putParcelable(ARG_DASHBOARD_ITEM, dashboardItem);
        args.putBoolean("userPlaylist",true);
        args.putParcelable("playlist",playlist);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            dashboardItem = getArguments().getParcelable(ARG_DASHBOARD_ITEM);
            if (dashboardItem != null) {
                type = dashboardItem.getType();
            }
            // getBoolean returns false when the key is absent, which is the case for the
            // one-argument factory.
            userPlaylist = getArguments().getBoolean("userPlaylist");
            // Null when the one-argument factory was used; SongAdapter receives it as is.
            playlist=getArguments().getParcelable("playlist");
        }
        // Shared by every generate method to map JSON arrays onto the model array types.
        gson = new GsonBuilder().create();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A retained instance keeps its fields across configuration changes while the view is
        // rebuilt, so onViewCreated runs again and each init method clears its list before
        // requesting page 0 anew.
        setRetainInstance(true);
        return inflater.inflate(R.layout.fragment_items_list_without_toolbar, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Utils.log("type is: " + dashboardItem.getType());
        Utils.log("params is: " + dashboardItem.getParams());
        Utils.log("is from search: " + dashboardItem.isFromSearch());

        // The comparison ignores case, so "songs_card" also selects songs; a type matching no
        // branch leaves the list empty with no request sent.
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

    @Override
    public void onResume() {
        super.onResume();
        Utils.log("resuming");
    }

    /**
     * Fetches one page of songs from the base server URL at the given offset; isFirstRequest
     * allows one fallback to another server on network or timeout errors before the no-internet
     * path is taken.
     */
    private void getSongs(final String url, final int offset, final boolean isFirstRequest) {
        try {
            // Marks the adapter as loading before the request is built; generateSongs or
            // initNoInternet clear the flag when the request ends.
            songAdapter.setLoading(true);

            HashMap<String, String> params;
            if (dashboardItem.getParams() != null) {
                // Copies the item's params into a new map so the max, offset, mask and type
                // entries put below never change the DashboardItem's own map.
                params = new HashMap<>(dashboardItem.getParams());
            } else {
                params = new HashMap<>();
            }
            // For a load-more call with 40 songs shown, this yields max=40 and offset=39.
            params.put("max", String.valueOf(max));
            params.put("offset", String.valueOf(offset));
            if (mask != null) {
                params.put("mask", mask);
            }
            String apiUrl = url + getString(R.string.songsUrl);
            // Search results share one endpoint, so the search URL replaces the songs URL and the
            // type parameter tells it which kind to return.
            if (dashboardItem.isFromSearch()) {
                apiUrl=url+ getString(R.string.searchUrl);
                params.put("type","songs");
            }

            // The encoded query from Utils.getParamsDataString is appended directly to apiUrl, so
            // the request URL is apiUrl followed by this string.
            String urlString = Utils.getParamsDataString(params);
            Utils.log("url: " + apiUrl + urlString);

            StringRequest jsonObjectRequest = new StringRequest(Request.Method.GET, apiUrl + urlString,
                response -> {
                    Utils.log("response dash item: " + response);
                    // Parsing and list updates run 100 ms later through a Handler on the calling
                    // thread's looper, which for Volley responses is the main thread.
                    new Handler().postDelayed(() -> {
                        try {
                            JSONObject responseObject = Utils.getJsonFromString(response);
                            // Accepts two body shapes: a top-level data array, or a songs object
                            // that holds the data array.
                            if (responseObject.has("data")) {
                                JSONArray extractedData = responseObject.getJSONArray("data");
                                generateSongs(extractedData);
                            } else {
                                // A body with neither shape makes getJSONObject throw; the catch
                                // below only prints it, so no items are added.
                                JSONObject songsObject = Utils.getJsonFromString(response).getJSONObject("songs");
                                if (songsObject.has("data")) {
                                    JSONArray extractedData = songsObject.getJSONArray("data");
                                    generateSongs(extractedData);
                                }
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }, 100);

                }, error -> {

                // An authentication failure clears stored cookies through Utils and neither
                // retries nor shows the no-internet view.
                if (error instanceof AuthFailureError) {
                    Utils.clearCookies(mActivity);
                } else if (error instanceof NetworkError || error instanceof TimeoutError) {
                    // The first network or timeout failure asks Utils for another server URL and
                    // repeats the same offset with isFirstRequest false, so a second failure ends
                    // in initNoInternet.
                    if (isFirstRequest) {
                        String serverUrl = Utils.getAvailableServerUrl(url, mActivity);
                        getSongs(serverUrl, offset, false);
                    } else {
                        initNoInternet(offset);
                    }
                } else {
                    // Any other error, such as a server error, goes straight to initNoInternet for
                    // this offset.
                    initNoInternet(offset);
                }
                error.printStackTrace();

            }) {
                @Override
                public Map<String, String> getHeaders() {
                    // Called by Volley when the request is sent, so it reads the stored token at
                    // send time.
                    SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(mActivity);
                    Map<String, String> headers = new HashMap<>();
                    // The authorization header is added only when a username is saved; otherwise
                    // the request goes without it.
                    if (pref.getString("username", null) != null) {
                        // Joins the stored token type and access token with one space; for
                        // token_type T and access_token X the header value is "T X", and a missing
                        // entry becomes an empty string.
                        String token = pref.getString("token_type", "") + " " + pref.getString("access_token", "");
                        headers.put("authorization", token);
                    }
                    return headers;
                }
            };
            // Tags the request with this fragment so requests from it can be found by tag, for
            // example with RequestQueue.cancelAll.
            jsonObjectRequest.setTag(this);
            // Each attempt times out after 10000 ms and Volley retries once with the default
            // backoff multiplier before the error listener runs.
            jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(10000,
                1,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            // Queued on the app-wide request queue obtained from MySingleton with the activity as
            // Context.
            MySingleton.getInstance(mActivity).addToRequestQueue(jsonObjectRequest);
        } catch (Exception e) {
            // Exceptions thrown while building the request, including one from setLoading when
            // songAdapter was never created, are only printed.
            e.printStackTrace();
        }
    }

    /**
     * Same flow as getSongs for artists, with two differences: the response is parsed at once
     * instead of after a delay, and no header or auth-failure branch exists, so an
     * AuthFailureError is handled like any other non-network error.
     */
    private void getArtists(final String url, final int offset, final boolean isFirstRequest) {
        try {
            artistAdapter.setLoading(true);


            HashMap<String, String> params;
            if (dashboardItem.getParams() != null) {
                params = new HashMap<>(dashboardItem.getParams());
            } else {
                params = new HashMap<>();
            }
            params.put("max", String.valueOf(max));
            params.put("offset", String.valueOf(offset));
            if (mask != null) {
                params.put("mask", mask);
            }

            // The artists endpoint is used unless the item comes from search, in which case the
            // search endpoint with type artists replaces it.
            String apiUrl = url + getString(R.string.artistsUrl);
            if (dashboardItem.isFromSearch()) {
                apiUrl=url+ getString(R.string.searchUrl);
                params.put("type","artists");
            }

            String urlString = Utils.getParamsDataString(params);
            Utils.log("url: " + apiUrl + urlString);

            StringRequest jsonObjectRequest = new StringRequest(Request.Method.GET, apiUrl + urlString,
                response -> {
                    try {
                        Utils.log("response artists: " + response);
                        JSONObject responseObject = Utils.getJsonFromString(response);
                        // Looks for a top-level data array first and otherwise for one inside an
                        // artists object.
                        if (responseObject.has("data")) {
                            JSONArray extractedData = responseObject.getJSONArray("data");
                            generateArtists(extractedData);
                        } else {
                            JSONObject artistsObject = Utils.getJsonFromString(response).getJSONObject("artists");
                            if (artistsObject.has("data")) {
                                JSONArray extractedData = artistsObject.getJSONArray("data");
                                generateArtists(extractedData);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }, error -> {

                // First network or timeout failure retries once on the fallback server; the repeat
                // passes isFirstRequest false so it cannot fall back again.
                if (error instanceof NetworkError || error instanceof TimeoutError) {
                    if (isFirstRequest) {
                        String servUrl = Utils.getAvailableServerUrl(url, mActivity);
                        getArtists(servUrl, offset, false);
                    } else {
                        initNoInternet(offset);
                    }
                } else {
                    initNoInternet(offset);
                }
                error.printStackTrace();

            });
            jsonObjectRequest.setTag(this);
            // Same timeout and single retry as the other fetch methods.
            jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(10000,
                1,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            MySingleton.getInstance(mActivity).addToRequestQueue(jsonObjectRequest);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Fetches one page of albums the same way as getArtists: search endpoint with type albums when
     * the item comes from search, otherwise the album endpoint.
     */
    private void getAlbums(final String url, final int offset, final boolean isFirstRequest) {
        try {
            albumAdapter.setLoading(true);

            HashMap<String, String> params;
            if (dashboardItem.getParams() != null) {
                params = new HashMap<>(dashboardItem.getParams());
            } else {
                params = new HashMap<>();
            }
            params.put("max", String.valueOf(max));
            params.put("offset", String.valueOf(offset));
            if (mask != null) {
                params.put("mask", mask);
            }
            String apiUrl = url + getString(R.string.albumUrl);
            if (dashboardItem.isFromSearch()) {
                apiUrl = url + getString(R.string.searchUrl);
                params.put("type", "albums");
            }
            String urlString = Utils.getParamsDataString(params);

            Utils.log("url: " + apiUrl + urlString);

            StringRequest jsonObjectRequest = new StringRequest(Request.Method.GET, apiUrl + urlString,
                response -> {
                    try {
                        Utils.log("response albums: " + response);
                        JSONObject responseObject = Utils.getJsonFromString(response);
                        // The body is either a top-level data array or an albums object containing
                        // one; anything else throws and is only printed.
                        if (responseObject.has("data")) {
                            JSONArray extractedData = responseObject.getJSONArray("data");
                            generateAlbums(extractedData);
                        } else {
                            JSONObject songsObject = Utils.getJsonFromString(response).getJSONObject("albums");
                            if (songsObject.has("data")) {
                                JSONArray extractedData = songsObject.getJSONArray("data");
                                generateAlbums(extractedData);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }, error -> {

                // A network or timeout failure on the first attempt retries on the fallback server
                // URL; a second failure or any other error reaches initNoInternet.
                if (error instanceof NetworkError || error instanceof TimeoutError) {
                    if (isFirstRequest) {
                        String servUrl = Utils.getAvailableServerUrl(url, mActivity);
                        getAlbums(servUrl, offset, false);
                    } else {
                        initNoInternet(offset);
                    }
                } else {
                    initNoInternet(offset);
                }
                error.printStackTrace();
            });
            jsonObjectRequest.setTag(this);
            jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(10000,
                1,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            MySingleton.getInstance(mActivity).addToRequestQueue(jsonObjectRequest);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Fetches one page of playlists with the shared params, paging fields and optional mask,
     * switching to the search endpoint with type playlists for search items.
     */
    private void getPlayLists(final String url, final int offset, final boolean isFirstRequest) {
        try {
            playlistAdapter.setLoading(true);

            HashMap<String, String> params;
            if (dashboardItem.getParams() != null) {
                params = new HashMap<>(dashboardItem.getParams());
            } else {
                params = new HashMap<>();
            }
            params.put("max", String.valueOf(max));
            params.put("offset", String.valueOf(offset));
            if (mask != null) {
                params.put("mask", mask);
            }

            String apiUrl = url + getString(R.string.playlistUrl);
            if (dashboardItem.isFromSearch()) {
                apiUrl=url+ getString(R.string.searchUrl);
                params.put("type","playlists");
            }

            String urlString = Utils.getParamsDataString(params);
            Utils.log("url: " + apiUrl + urlString);

            StringRequest jsonObjectRequest = new StringRequest(Request.Method.GET, apiUrl + urlString,
                response -> {
                    try {
                        Utils.log("response playlists: " + response);
                        JSONObject responseObject = Utils.getJsonFromString(response);
                        // Accepts a top-level data array or one nested in a playlists object.
                        if (responseObject.has("data")) {
                            JSONArray extractedData = responseObject.getJSONArray("data");
                            generatePlayLists(extractedData);
                        } else {
                            JSONObject songsObject = Utils.getJsonFromString(response).getJSONObject("playlists");
                            if (songsObject.has("data")) {
                                JSONArray extractedData = songsObject.getJSONArray("data");
                                generatePlayLists(extractedData);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }, error -> {

                // Falls back to another server once per page request before reporting the failure
                // to initNoInternet.
                if (error instanceof NetworkError || error instanceof TimeoutError) {
                    if (isFirstRequest) {
                        String servUrl = Utils.getAvailableServerUrl(url, mActivity);
                        getPlayLists(servUrl, offset, false);
                    } else {
                        initNoInternet(offset);
                    }
                } else {
                    initNoInternet(offset);
                }
                error.printStackTrace();


            });
            jsonObjectRequest.setTag(this);
            jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(10000,
                1,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            MySingleton.getInstance(mActivity).addToRequestQueue(jsonObjectRequest);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Fetches one page of genres; the search variant sends type genres to the search endpoint.
     */
    private void getGenres(final String url, final int offset, final boolean isFirstRequest) {
        try {
            genreAdapter.setLoading(true);

            HashMap<String, String> params;
            if (dashboardItem.getParams() != null) {
                params = new HashMap<>(dashboardItem.getParams());
            } else {
                params = new HashMap<>();
            }
            params.put("max", String.valueOf(max));
            params.put("offset", String.valueOf(offset));
            if (mask != null) {
                params.put("mask", mask);
            }
            String apiUrl = url + getString(R.string.genreUrl);
            if (dashboardItem.isFromSearch()) {
                apiUrl=url+ getString(R.string.searchUrl);
                params.put("type","genres");
            }

            String urlString = Utils.getParamsDataString(params);
            Utils.log("url: " + apiUrl + urlString);

            StringRequest jsonObjectRequest = new StringRequest(Request.Method.GET, apiUrl + urlString,
                response -> {
                    try {
                        Utils.log("response genres: " + response);
                        JSONObject responseObject = Utils.getJsonFromString(response);
                        // Accepts a top-level data array or one nested in a genres object.
                        if (responseObject.has("data")) {
                            JSONArray extractedData = responseObject.getJSONArray("data");
                            generateGenres(extractedData);
                        } else {
                            JSONObject songsObject = Utils.getJsonFromString(response).getJSONObject("genres");
                            if (songsObject.has("data")) {
                                JSONArray extractedData = songsObject.getJSONArray("data");
                                generateGenres(extractedData);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }, error -> {
                // One fallback server attempt for network or timeout errors, then initNoInternet
                // with the same offset.
                if (error instanceof NetworkError || error instanceof TimeoutError) {
                    if (isFirstRequest) {
                        String servUrl = Utils.getAvailableServerUrl(url, mActivity);
                        getGenres(servUrl, offset, false);
                    } else {
                        initNoInternet(offset);
                    }
                } else {
                    initNoInternet(offset);
                }
                error.printStackTrace();

            });
            jsonObjectRequest.setTag(this);
            jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(10000,
                1,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            MySingleton.getInstance(mActivity).addToRequestQueue(jsonObjectRequest);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Fetches one page of video clips; the search variant sends type videos to the search
     * endpoint.
     */
    private void getVideoClips(final String url, final int offset, final boolean isFirstRequest) {
        try {
            klipAdapter.setLoading(true);

            HashMap<String, String> params;
            if (dashboardItem.getParams() != null) {
                params = new HashMap<>(dashboardItem.getParams());
            } else {
                params = new HashMap<>();
            }
            params.put("max", String.valueOf(max));
            params.put("offset", String.valueOf(offset));
            if (mask != null) {
                params.put("mask", mask);
            }

            String apiUrl = url + getString(R.string.videoClipUrl);
            if (dashboardItem.isFromSearch()) {
                apiUrl=url+ getString(R.string.searchUrl);
                params.put("type","videos");
            }

            String urlString = Utils.getParamsDataString(params);
            Utils.log("url: " + apiUrl + urlString);

            StringRequest jsonObjectRequest = new StringRequest(Request.Method.GET, apiUrl + urlString,
                response -> {
                    try {
                        Utils.log("response klips: " + response);
                        JSONObject responseObject = Utils.getJsonFromString(response);
                        // Accepts a top-level data array or one nested in a videos object.
                        if (responseObject.has("data")) {
                            JSONArray extractedData = responseObject.getJSONArray("data");
                            generateVideoClips(extractedData);
                        } else {
                            JSONObject videosObject = Utils.getJsonFromString(response).getJSONObject("videos");
                            if (videosObject.has("data")) {
                                JSONArray extractedData = videosObject.getJSONArray("data");
                                generateVideoClips(extractedData);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }, error -> {
                // Same single fallback as the other fetch methods before initNoInternet.
                if (error instanceof NetworkError || error instanceof TimeoutError) {
                    if (isFirstRequest) {
                        String servUrl = Utils.getAvailableServerUrl(url, mActivity);
                        getVideoClips(servUrl, offset, false);
                    } else {
                        initNoInternet(offset);
                    }
                } else {
                    initNoInternet(offset);
                }
                error.printStackTrace();

            });
            jsonObjectRequest.setTag(this);
            jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(10000,
                1,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            MySingleton.getInstance(mActivity).addToRequestQueue(jsonObjectRequest);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the vertical song list, hands it the playlist flag and Playlist from the arguments,
     * wires load-more and requests page 0; it does nothing while the fragment has no view.
     */
    private void initSongAdapter() {
        if (getView() == null) {
            return;
        }
        final RecyclerView recyclerView = getView().findViewById(R.id.recyclerView);
        // Marks the RecyclerView's own size as unchanged by adapter updates, so item changes skip
        // a full relayout of the view.
        recyclerView.setHasFixedSize(true);
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(recyclerView.getContext(),
                DividerItemDecoration.VERTICAL);
        // Replaces the default divider drawable with the app's item_divider drawable.
        dividerItemDecoration.setDrawable(ContextCompat.getDrawable(mActivity, R.drawable.item_divider));
        recyclerView.addItemDecoration(dividerItemDecoration);

        recyclerView.setLayoutManager(new LinearLayoutManager(mActivity));
        // Cleared because a retained instance keeps the list from a previous view; without this
        // the new adapter would start with old items.
        songArrayList.clear();
        songAdapter = new SongAdapter(mActivity, songArrayList, recyclerView, dashboardItem.getLocaleTitle());
        songAdapter.setPrivatePlaylist(userPlaylist);
        songAdapter.setPlaylist(playlist);
        // Load-more requests use the current size minus one as offset; with 40 songs shown the
        // next request asks for offset 39.
        songAdapter.setOnLoadMoreListener(() -> getSongs(getString(R.string.serverUrl), songArrayList.size() - 1, true));
        recyclerView.setAdapter(songAdapter);
        // The first page always starts at offset 0 on the default server URL.
        getSongs(getString(R.string.serverUrl), 0, true);

        // Logs a view-item-list analytics event with a fixed list id and the item's title.
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(mActivity);
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "SONG_LIST");
        bundle.putString("title", dashboardItem.getTitle());
        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.VIEW_ITEM_LIST, bundle);
    }

    /**
     * Builds a three-column artist grid, clears old items, wires load-more to getArtists and
     * requests page 0.
     */
    private void initArtistAdapter() {
        if (getView() == null) {
            return;
        }
        final RecyclerView recyclerView = getView().findViewById(R.id.recyclerView);
        recyclerView.setHasFixedSize(true);

        // Three columns per row for artists, unlike the two-column grids of the other kinds.
        recyclerView.setLayoutManager(new GridLayoutManager(mActivity, 3));
        artistArrayList.clear();
        artistAdapter = new ArtistAdapter(mActivity, artistArrayList, recyclerView);
        // Offset is size minus one, as for songs: 80 artists shown gives offset 79.
        artistAdapter.setOnLoadMoreListener(() -> getArtists(getString(R.string.serverUrl), artistArrayList.size() - 1, true));
        recyclerView.setAdapter(artistAdapter);
        getArtists(getString(R.string.serverUrl), 0, true);

        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(mActivity);
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "ARTIST_LIST");
        bundle.putString("title", dashboardItem.getTitle());
        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.VIEW_ITEM_LIST, bundle);
    }

    /**
     * Builds a two-column album grid, wires load-more to getAlbums and requests page 0.
     */
    private void initAlbumAdapter() {
        if (getView() == null) {
            return;
        }
        final RecyclerView recyclerView = getView().findViewById(R.id.recyclerView);
        recyclerView.setHasFixedSize(true);

        recyclerView.setLayoutManager(new GridLayoutManager(mActivity, 2));
        albumArrayList.clear();
        albumAdapter = new AlbumAdapter(mActivity, albumArrayList, recyclerView);
        // Offset for the next page is the current album count minus one.
        albumAdapter.setOnLoadMoreListener(() -> getAlbums(getString(R.string.serverUrl), albumArrayList.size() - 1, true));
        recyclerView.setAdapter(albumAdapter);
        getAlbums(getString(R.string.serverUrl), 0, true);

        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(mActivity);
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "ALBUM_LIST");
        bundle.putString("title", dashboardItem.getTitle());
        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.VIEW_ITEM_LIST, bundle);
    }

    /**
     * Builds a two-column playlist grid, wires load-more to getPlayLists and requests page 0.
     */
    private void initPlayListAdapter() {
        if (getView() == null) {
            return;
        }
        final RecyclerView recyclerView = getView().findViewById(R.id.recyclerView);
        recyclerView.setHasFixedSize(true);

        recyclerView.setLayoutManager(new GridLayoutManager(mActivity, 2));
        playlistArrayList.clear();
        playlistAdapter = new PlaylistAdapter(mActivity, playlistArrayList, recyclerView);
        playlistAdapter.setOnLoadMoreListener(() -> getPlayLists(getString(R.string.serverUrl), playlistArrayList.size() - 1, true));
        recyclerView.setAdapter(playlistAdapter);
        getPlayLists(getString(R.string.serverUrl), 0, true);

        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(mActivity);
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "PLAYLIST_LIST");
        bundle.putString("title", dashboardItem.getTitle());
        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.VIEW_ITEM_LIST, bundle);
    }

    /**
     * Builds a two-column genre grid, wires load-more to getGenres and requests page 0.
     */
    private void initGenreAdapter() {
        if (getView() == null) {
            return;
        }
        final RecyclerView recyclerView = getView().findViewById(R.id.recyclerView);
        recyclerView.setHasFixedSize(true);

        recyclerView.setLayoutManager(new GridLayoutManager(mActivity, 2));
        genreArrayList.clear();
        genreAdapter = new GenreAdapter(mActivity, genreArrayList, recyclerView);
        genreAdapter.setOnLoadMoreListener(() -> getGenres(getString(R.string.serverUrl), genreArrayList.size() - 1, true));
        recyclerView.setAdapter(genreAdapter);
        getGenres(getString(R.string.serverUrl), 0, true);

        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(mActivity);
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "GENRE_LIST");
        bundle.putString("title", dashboardItem.getTitle());
        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.VIEW_ITEM_LIST, bundle);
    }

    /**
     * Builds a two-column video clip grid, wires load-more to getVideoClips and requests page 0.
     */
    private void initKlipAdapter() {
        if (getView() == null) {
            return;
        }
        final RecyclerView recyclerView = getView().findViewById(R.id.recyclerView);
        recyclerView.setHasFixedSize(true);

        recyclerView.setLayoutManager(new GridLayoutManager(mActivity, 2));
        klipArrayList.clear();
        klipAdapter = new KlipAdapter(mActivity, klipArrayList, recyclerView);
        klipAdapter.setOnLoadMoreListener(() -> getVideoClips(getString(R.string.serverUrl), klipArrayList.size() - 1, true));
        recyclerView.setAdapter(klipAdapter);
        getVideoClips(getString(R.string.serverUrl), 0, true);

        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(mActivity);
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "KLIP_LIST");
        bundle.putString("title", dashboardItem.getTitle());
        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.VIEW_ITEM_LIST, bundle);
    }

    /**
     * Merges a page of songs with locally downloaded copies, maps it to Song objects, appends them
     * to songArrayList and updates paging state on the adapter.
     */
    private void generateSongs(JSONArray extractedData) {
        // try-with-resources closes the Realm instance when the block ends, whether it completes
        // or throws.
        try (Realm realm = Realm.getDefaultInstance()) {
            // One write transaction covers the whole page, since counts on the stored OfflineSong
            // objects may change inside the loop.
            realm.beginTransaction();
            for (int i = 0; i < extractedData.length(); i++) {
                JSONObject jsonObject1 = extractedData.getJSONObject(i);
                // Finds a stored song with the same id whose download status is DOWNLOADED; songs
                // not downloaded yield null and are left unchanged.
                OfflineSong offlineSong = realm.where(OfflineSong.class)
                        .equalTo("id", jsonObject1.getString("id"))
                        .equalTo("downloadStatus", "DOWNLOADED")
                        .findFirst();
                if (offlineSong != null) {
                    // Writes the local file path into the JSON object before Gson runs, so it
                    // appears in the Song mapped from that object.
                    jsonObject1.put("filePath", offlineSong.getSongPath());
                    // Copies the server's lCount and dCount into the stored record only when the
                    // JSON carries them.
                    if (jsonObject1.has("lCount")) {
                        offlineSong.setDinlemeSany(jsonObject1.getString("lCount"));
                    }
                    if (jsonObject1.has("dCount")) {
                        offlineSong.setGocurmeSany(jsonObject1.getString("dCount"));
                    }
                }
            }
            realm.commitTransaction();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Gson maps the modified array, so each Song carries any filePath added above.
        Song[] extractedPostsPojo = gson.fromJson(extractedData.toString(), Song[].class);
        List<Song> extractedItems = new ArrayList<>(Arrays.asList(extractedPostsPojo));

        // Once the list holds more than two entries, its last entry is removed before the new page
        // is added; with 40 entries the one at index 39 goes and the adapter is told of a removal
        // at position 39.
        if (songArrayList.size() > 2) {
            songArrayList.remove(songArrayList.size() - 1);
            songAdapter.notifyItemRemoved(songArrayList.size());
        }

        songArrayList.addAll(extractedItems);
        // The inserted range starts at the new size minus the page length: 39 kept plus 40 new
        // gives 79, so positions 39 to 78 are reported.
        songAdapter.notifyItemRangeInserted(songArrayList.size() - extractedData.length(), extractedData.length());
        songAdapter.setLoading(false);
        // A full page of 40 or more keeps paging open; a shorter page, such as 12 items, ends it.
        songAdapter.setHasMoreData(extractedData.length() >= max);
        // Hides the spinner on the first page and on every later page.
        getView().findViewById(R.id.progressBar).setVisibility(View.GONE);
    }

    /**
     * Maps a page of artists with Gson and appends it the same way as generateSongs, without any
     * local storage lookup.
     */
    private void generateArtists(JSONArray extractedData) {
        Artist[] extractedPostsPojo = gson.fromJson(extractedData.toString(), Artist[].class);
        List<Artist> extractedItems = new ArrayList<>(Arrays.asList(extractedPostsPojo));

        // Removes the last entry once the list holds more than two, reporting the removal at the
        // reduced size.
        if (artistArrayList.size() > 2) {
            artistArrayList.remove(artistArrayList.size() - 1);
            artistAdapter.notifyItemRemoved(artistArrayList.size());
        }

        artistArrayList.addAll(extractedItems);
        // Reports insertion at size minus page length; 39 kept and 40 new gives positions 39 to
        // 78.
        artistAdapter.notifyItemRangeInserted(artistArrayList.size() - extractedData.length(), extractedData.length());
        artistAdapter.setLoading(false);
        // Paging continues only while a page returns at least max items.
        artistAdapter.setHasMoreData(extractedData.length() >= max);
        getView().findViewById(R.id.progressBar).setVisibility(View.GONE);
    }

    /**
     * Maps a page of albums and appends it, with the same last-entry removal, insertion range and
     * paging rule as the other generate methods.
     */
    private void generateAlbums(JSONArray extractedData) {
        Album[] extractedPostsPojo = gson.fromJson(extractedData.toString(), Album[].class);
        List<Album> extractedItems = new ArrayList<>(Arrays.asList(extractedPostsPojo));

        if (albumArrayList.size() > 2) {
            albumArrayList.remove(albumArrayList.size() - 1);
            albumAdapter.notifyItemRemoved(albumArrayList.size());
        }

        albumArrayList.addAll(extractedItems);
        albumAdapter.notifyItemRangeInserted(albumArrayList.size() - extractedData.length(), extractedData.length());
        albumAdapter.setLoading(false);
        // A page shorter than 40 albums stops further load-more requests.
        albumAdapter.setHasMoreData(extractedData.length() >= max);
        getView().findViewById(R.id.progressBar).setVisibility(View.GONE);
    }

    /**
     * Maps a page of playlists and appends it with the same removal, insertion range and paging
     * rule.
     */
    private void generatePlayLists(JSONArray extractedData) {
        Playlist[] extractedPostsPojo = gson.fromJson(extractedData.toString(), Playlist[].class);
        List<Playlist> extractedItems = new ArrayList<>(Arrays.asList(extractedPostsPojo));

        if (playlistArrayList.size() > 2) {
            playlistArrayList.remove(playlistArrayList.size() - 1);
            playlistAdapter.notifyItemRemoved(playlistArrayList.size());
        }

        playlistArrayList.addAll(extractedItems);
        playlistAdapter.notifyItemRangeInserted(playlistArrayList.size() - extractedData.length(), extractedData.length());
        playlistAdapter.setLoading(false);
        playlistAdapter.setHasMoreData(extractedData.length() >= max);
        getView().findViewById(R.id.progressBar).setVisibility(View.GONE);
    }

    /**
     * Maps a page of genres and appends it with the same removal, insertion range and paging rule.
     */
    private void generateGenres(JSONArray extractedData) {
        Genre[] extractedPostsPojo = gson.fromJson(extractedData.toString(), Genre[].class);
        List<Genre> extractedItems = new ArrayList<>(Arrays.asList(extractedPostsPojo));

        if (genreArrayList.size() > 2) {
            genreArrayList.remove(genreArrayList.size() - 1);
            genreAdapter.notifyItemRemoved(genreArrayList.size());
        }

        genreArrayList.addAll(extractedItems);
        genreAdapter.notifyItemRangeInserted(genreArrayList.size() - extractedData.length(), extractedData.length());
        genreAdapter.setLoading(false);
        genreAdapter.setHasMoreData(extractedData.length() >= max);
        getView().findViewById(R.id.progressBar).setVisibility(View.GONE);
    }

    /**
     * Maps a page of video clips and appends it with the same removal, insertion range and paging
     * rule.
     */
    private void generateVideoClips(JSONArray extractedData) {
        VideoClip[] extractedPostsPojo = gson.fromJson(extractedData.toString(), VideoClip[].class);
        List<VideoClip> extractedItems = new ArrayList<>(Arrays.asList(extractedPostsPojo));

        if (klipArrayList.size() > 2) {
            klipArrayList.remove(klipArrayList.size() - 1);
            klipAdapter.notifyItemRemoved(klipArrayList.size());
        }

        klipArrayList.addAll(extractedItems);
        klipAdapter.notifyItemRangeInserted(klipArrayList.size() - extractedData.length(), extractedData.length());
        klipAdapter.setLoading(false);
        klipAdapter.setHasMoreData(extractedData.length() >= max);
        getView().findViewById(R.id.progressBar).setVisibility(View.GONE);
    }

    /**
     * Ends a failed request: clears the loading flag on whichever adapter exists, shows the
     * no-internet view only when page 0 failed, and hides the spinner.
     */
    private void initNoInternet(int offset) {
        // A failed page leaves paging open: the next scroll asks for it again.
        if (songAdapter != null) songAdapter.setLoading(false);
        if (artistAdapter != null) artistAdapter.setLoading(false);
        if (albumAdapter != null) albumAdapter.setLoading(false);
        if (playlistAdapter != null) playlistAdapter.setLoading(false);
        if (genreAdapter != null) genreAdapter.setLoading(false);
        if (klipAdapter != null) klipAdapter.setLoading(false);
        // The adapters are reset before this check so loading ends even when the fragment has no
        // view.
        if (getView() == null) {
            return;
        }
        // Only a failed first page shows the no-internet view; a failed later page leaves the
        // items already shown in place.
        if (offset == 0) {
            ViewStub stub = getView().findViewById(R.id.no_internet);
            if (stub != null) {
                // Inflating a ViewStub replaces it in the hierarchy, so later lookups of this id
                // find no stub and the else branch reuses the kept view.
                no_internet = stub.inflate();
                // Tapping anywhere on the inflated view runs onClickRetry.
                no_internet.setOnClickListener(this::onClickRetry);
            } else {
                no_internet.setVisibility(View.VISIBLE);
            }
        }
        // Hidden for failures at any offset so the spinner does not stay up after an error.
        getView().findViewById(R.id.progressBar).setVisibility(View.GONE);
    }

    /**
     * Hides the no-internet view, shows the spinner and repeats the page-0 request for the current
     * type, with the server fallback allowed again.
     */
    public void onClickRetry(View v) {
        Utils.log("retry clicked");
        if (getView() == null) {
            return;
        }
        getView().findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
        // no_internet is set here because this method is only attached as the click listener of
        // that inflated view.
        no_internet.setVisibility(View.GONE);
        // Uses the same case-insensitive type checks as onViewCreated, so the retry calls the
        // fetch method that matches the adapter built there.
        if (type.equalsIgnoreCase("SONGS_CARD")) {
            getSongs(getString(R.string.serverUrl), 0, true);
        } else if (type.equalsIgnoreCase("ARTISTS_CARD")) {
            getArtists(getString(R.string.serverUrl), 0, true);
        } else if (type.equalsIgnoreCase("ALBUMS_CARD")) {
            getAlbums(getString(R.string.serverUrl), 0, true);
        } else if (type.equalsIgnoreCase("PLAYLISTS_CARD")) {
            getPlayLists(getString(R.string.serverUrl), 0, true);
        } else if (type.equalsIgnoreCase("GENRES_CARD")) {
            getGenres(getString(R.string.serverUrl), 0, true);
        } else if (type.equalsIgnoreCase("VIDEOS_CARD")) {
            getVideoClips(getString(R.string.serverUrl), 0, true);
        }
    }
}
