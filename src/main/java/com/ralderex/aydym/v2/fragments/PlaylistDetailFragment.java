/*
 * Shows one playlist's screen: it loads the playlist's details, then its songs in pages of 200,
 * and keeps any saved offline copy in step with what the server returns. onViewCreated calls
 * getPlayListDetail. manageResponse parses that reply into the playlist, builds the toolbar and
 * list, and then calls getSongs. generateSongs adds each page to songArrayList, attaches local
 * file paths from Realm, trims saved songs the server no longer lists and wires the offline
 * switch. Requests go through a shared Volley queue, sending an authorization header built from
 * stored token values when a user is logged in. The detail, song and like requests each retry once
 * on another server while the device is online.
 */
package com.ralderex.aydym.v2.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkError;
import com.android.volley.Request;
import com.android.volley.TimeoutError;
import com.android.volley.toolbox.StringRequest;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.ralderex.aydym.R;
import com.ralderex.aydym.v2.activity.HomeActivity;
import com.ralderex.aydym.v2.activity.UserLoginActivity;
import com.ralderex.aydym.v2.adapters.SongAdapter;
import com.ralderex.aydym.v2.models.Playlist;
import com.ralderex.aydym.v2.models.Song;
import com.ralderex.aydym.v2.realmModels.OfflinePlaylist;
import com.ralderex.aydym.v2.realmModels.OfflineSong;
import com.ralderex.aydym.v2.utils.Utils;
import com.ralderex.utils.GlideApp;
import com.ralderex.utils.MySingleton;
import com.yariksoffice.lingver.Lingver;

import io.realm.Realm;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The host must be a HomeActivity. Several handlers cast mActivity to HomeActivity or
 * AppCompatActivity, so any other host would fail at those casts.
 */
public class PlaylistDetailFragment extends Fragment {

    private static final String ARG_PLAYLIST = "playlist";
    private static final String ARG_PLAYLIST_ID = "playlistId";

    /**
     * Page size sent as the max parameter of each song request. generateSongs compares it with the
     * returned count to decide whether more pages exist and whether the page is the last one.
     */
    private static final int max = 200;
    private FragmentActivity mActivity;
    private Gson gson;
    private View no_internet;
    private SongAdapter songAdapter;

    /**
     * Collects every loaded page in server order. The play button, the adapter and the host's
     * download call all read this list.
     */
    private ArrayList<Song> songArrayList = new ArrayList<>();
    /**
     * Starts as the argument passed to newInstance, or null when only an id was given.
     * manageResponse then replaces it with the server's copy, so later like state, ids and
     * statShow come from the server.
     */
    private Playlist playlist;
    private String playlistId;
    /**
     * Chooses the user playlist URL, the id field sent to the songs request, and whether the like
     * button shows.
     */
    private boolean userPlaylist = false;
    /** True while the offline switch is set from code, so its listener ignores the change. */
    private boolean resettingSwitch = false;

    /**
     * Request code for the login screen, matched in onActivityResult to finish a like the user
     * started while logged out.
     */
    private static final int LOGIN_REQUEST = 101;

    public PlaylistDetailFragment() {
        // Required empty public constructor
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // Keeps the host for the handlers below. Asynchronous callbacks check isAdded() before
        // using it, because onDetach clears it.
        mActivity = (FragmentActivity) context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so a detached fragment keeps no reference to its old activity.
        mActivity = null;
    }

    /**
     * Leaves out the userPlaylist flag, so onCreate reads it as false.
     */
    public static PlaylistDetailFragment newInstance(Playlist playlist) {
        PlaylistDetailFragment fragment = new PlaylistDetailFragment();
        Bundle args = new Bundle();
        args.putParcelable(ARG_PLAYLIST, playlist);
        fragment.setArguments(args);
        return fragment;
    }

    public static PlaylistDetailFragment newInstance(Playlist playlist, boolean userPlaylist) {
        PlaylistDetailFragment fragment = new PlaylistDetailFragment();
        Bundle args = new Bundle();
        args.putParcelable(ARG_PLAYLIST, playlist);
        args.putBoolean("userPlaylist", userPlaylist);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Only this factory supplies a bare id. getPlayListDetail falls back to it when there is no
     * Playlist object.
     */
    public static PlaylistDetailFragment newInstance(String playlistId) {
        PlaylistDetailFragment fragment = new PlaylistDetailFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PLAYLIST_ID, playlistId);
        args.putBoolean("userPlaylist", false);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Any key that was not put stays null or false. This is how the three factories' different
        // argument sets all resolve.
        if (getArguments() != null) {
            playlist = getArguments().getParcelable(ARG_PLAYLIST);
            playlistId = getArguments().getString(ARG_PLAYLIST_ID);
            userPlaylist = getArguments().getBoolean("userPlaylist");
        }
        gson = new GsonBuilder().create();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Lets onCreateOptionsMenu and onOptionsItemSelected run for this fragment's toolbar.
        setHasOptionsMenu(true);
        return inflater.inflate(R.layout.fragment_playlist_detail, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Passing null rather than a previous server asks Utils for a starting server. The true
        // flag allows one fallback to another server.
        String serverUrl = Utils.getAvailableServerUrl(null, mActivity);
        getPlayListDetail(serverUrl, true);
    }

    private void setupToolbar() {
        // Needs both a view and a loaded playlist, because every step below reads one or the
        // other.
        if (getView() == null || playlist == null) return;
        View rootView = getView();
        Utils.log("setupToolbar");

        if (playlist.getImageUrl() != null) {
            ImageView imageView = rootView.findViewById(R.id.image);
            // RGB_565 stores two bytes per pixel instead of four. DATA caches the downloaded
            // source, not the resized result.
            GlideApp.with(rootView.getContext())
                    .load(playlist.getImageUrl())
                    .format(DecodeFormat.PREFER_RGB_565)
                    .diskCacheStrategy(DiskCacheStrategy.DATA)
                    .centerCrop()
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .into(imageView);
        }

        // The toolbar becomes the activity's action bar, which shows the up arrow that
        // onOptionsItemSelected handles as android.R.id.home.
        Toolbar toolbar = rootView.findViewById(R.id.toolbar);
        toolbar.setTitle(playlist.getName());
        ((AppCompatActivity) mActivity).setSupportActionBar(toolbar);
        ((AppCompatActivity) mActivity).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        ((AppCompatActivity) mActivity).getSupportActionBar().setDisplayShowTitleEnabled(true);

        // Shown only when the count is above zero and a duration exists. The format string gets
        // the count first and the duration second.
        if (playlist.getSongCount() > 0 && playlist.getDuration() != null) {
            TextView textView = rootView.findViewById(R.id.playlist_song_count);
            textView.setText(String.format(getString(R.string.playlist_song_count), playlist.getSongCount(), playlist.getDuration()));
            textView.setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.playlist_song_count_bg).setVisibility(View.VISIBLE);
        }

        // Plays from the first song, passing the whole list and the playlist name to the host.
        // Nothing happens before songs have loaded.
        rootView.findViewById(R.id.play_btn).setOnClickListener(v -> {
            if (songArrayList.size() > 0) {
                ((HomeActivity) mActivity).onClickMusic(songArrayList.get(0), songArrayList, playlist.getName());
            }
        });

        // INVISIBLE rather than GONE, so the button keeps its space in the layout.
        if (userPlaylist) {
            rootView.findViewById(R.id.like_btn).setVisibility(View.INVISIBLE);
        } else {
            rootView.findViewById(R.id.like_btn).setVisibility(View.VISIBLE);
        }
        // Only the filled icon is set here. The border icon is set by the unlike response.
        if (playlist.isLiked()) {
            ((FloatingActionButton) rootView.findViewById(R.id.like_btn)).setImageResource(R.drawable.favorite_filled);
        }

        rootView.findViewById(R.id.like_btn).setOnClickListener(view1 -> {
            if (playlist == null) return;

            // With no stored username the login screen opens, and the like is finished in
            // onActivityResult. Otherwise the tap toggles between liking and unliking, based on
            // the current local flag.
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(mActivity);
            String username = sharedPreferences.getString("username", null);
            if (username == null) {
                Intent intent = new Intent(mActivity, UserLoginActivity.class);
                startActivityForResult(intent, LOGIN_REQUEST);
            } else if (!playlist.isLiked()) {
                likePlaylist(Utils.getAvailableServerUrl(null, mActivity), true);
            } else {
                disLikePlaylist(Utils.getAvailableServerUrl(null, mActivity), true);
            }
            Utils.log("playlist liked");
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Likes only if the login returned RESULT_OK and the playlist is not already liked. A
        // cancelled login leaves the state as it was.
        if (requestCode == LOGIN_REQUEST && resultCode == Activity.RESULT_OK && !playlist.isLiked()) {
            likePlaylist(Utils.getAvailableServerUrl(null, mActivity), true);
        }
    }

    private void likePlaylist(String serverUrl, boolean tryNewServer) {
        // The resource string is a format pattern that takes the playlist id.
        String url = serverUrl + String.format(getString(R.string.likePlaylistUrl), playlist.getId());
        StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
                response -> {
                    try {
                        Utils.log("response playlist like: " + response);
                        JSONObject jsonObject = Utils.getJsonFromString(response);
                        // Any reply that parses with a status key counts as success. Only then do
                        // the local flag and the icon change.
                        if (jsonObject.has("status")) {
                            playlist.setLiked(true);
                            if (getView() != null) {
                                ((FloatingActionButton)getView().findViewById(R.id.like_btn)).setImageResource(R.drawable.favorite_filled);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }, error -> {
            error.printStackTrace();
            if (!isAdded()) return;
            // Offline, or already on the fallback attempt, the error is reported. An auth failure
            // clears cookies instead of showing a message. Otherwise the same like is sent once
            // more to the next server, with fallback turned off.
            if (!Utils.isNetworkConnected(mActivity) || !tryNewServer) {
                if (error instanceof NetworkError) {
                    Toast.makeText(mActivity, getString(R.string.networkError), Toast.LENGTH_LONG).show();
                } else if (error instanceof AuthFailureError) {
                    Utils.clearCookies(mActivity);
                } else {
                    Toast.makeText(mActivity, getString(R.string.common_error), Toast.LENGTH_LONG).show();
                }
            } else {
                String nextServer = Utils.getAvailableServerUrl(serverUrl, mActivity);
                likePlaylist(nextServer, false);
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(mActivity);
                // The header is added only when username, access_token and token_type are all
                // stored. Its value is the token type, a space, then the token.
                if (sharedPreferences.contains("username") && sharedPreferences.contains("access_token") && sharedPreferences.contains("token_type")) {
                    headers.put("authorization", sharedPreferences.getString("token_type", "") + " " + sharedPreferences.getString("access_token", ""));
                }
                return headers;
            }
        };
        // Tagging with the fragment lets queued requests be matched to it by tag.
        stringRequest.setTag(this);
        // Volley policy: a 10 second timeout, one retry and a backoff multiplier of 1, so the
        // retry also waits 10 seconds.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(10_000, 1, 1));
        MySingleton.getInstance(mActivity).addToRequestQueue(stringRequest);
    }

    private void disLikePlaylist(String serverUrl, boolean tryNewServer) {
        // Mirrors likePlaylist with a DELETE request and the unlike URL. On success it clears the
        // flag and shows the border icon.
        String url = serverUrl + String.format(getString(R.string.dislikePlaylistUrl), playlist.getId());
        StringRequest stringRequest = new StringRequest(Request.Method.DELETE, url,
                response -> {
                    try {
                        Utils.log("response playlist dislike: " + response);
                        JSONObject jsonObject = Utils.getJsonFromString(response);
                        if (jsonObject.has("status")) {
                            playlist.setLiked(false);
                            if (getView() != null) {
                                ((FloatingActionButton)getView().findViewById(R.id.like_btn)).setImageResource(R.drawable.favorite_border);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }, error -> {
            error.printStackTrace();
            if (!isAdded()) return;
            // This handler reports errors straight away and does not try another server.
            if (error instanceof NetworkError) {
                Toast.makeText(mActivity, getString(R.string.networkError), Toast.LENGTH_LONG).show();
            } else if (error instanceof AuthFailureError) {
                Utils.clearCookies(mActivity);
            } else {
                Toast.makeText(mActivity, getString(R.string.common_error), Toast.LENGTH_LONG).show();
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(mActivity);
                if (sharedPreferences.contains("username") && sharedPreferences.contains("access_token") && sharedPreferences.contains("token_type")) {
                    headers.put("authorization", sharedPreferences.getString("token_type", "") + " " + sharedPreferences.getString("access_token", ""));
                }
                return headers;
            }
        };
        stringRequest.setTag(this);
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(10_000, 1, 1));
        MySingleton.getInstance(mActivity).addToRequestQueue(stringRequest);
    }

    private void getPlayListDetail(String serverUrl, boolean tryNewServer) {
        // Returns at once if the fragment has left its activity, because getString and mActivity
        // both need it attached.
        if (!isAdded()) return;
        String devId = Utils.getDeviceId(mActivity);

        HashMap<String, String> hashMap = new HashMap<>();
        hashMap.put("devId", devId);
        hashMap.put("lang", Lingver.getInstance().getLanguage());

        try {
            // devId and lang become a query string that is appended to whichever URL is chosen
            // below.
            String fullUrl = Utils.getParamsDataString(hashMap);
            final String url;
            // Order of cases: a user playlist by its object id, then a public playlist by its
            // object id, then by the bare id. With none of these, no request is sent.
            if (userPlaylist && playlist != null) {
                url = serverUrl + getString(R.string.userPlaylistUrl) + "/" + playlist.getId();
            } else if (playlist != null) {
                url = serverUrl + getString(R.string.playlistUrl) + "/" + playlist.getId();
            } else if (playlistId != null) {
                url = serverUrl + getString(R.string.playlistUrl) + "/" + playlistId;
            } else {
                return;
            }

            Utils.log("playlist detail url: " + url + fullUrl);

            StringRequest stringRequest = new StringRequest(Request.Method.GET, url + fullUrl,
                    response -> {
                        try {
                            Utils.log("response playlist detail: " + response);
                            JSONObject jsonObject = Utils.getJsonFromString(response);
                            manageResponse(jsonObject);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }, error -> {
                // Auth failures clear cookies. Network errors and timeouts either retry once on
                // the next server or show the retry view. Other errors only log.
                if (!isAdded()) return;
                if (error instanceof AuthFailureError) {
                    Utils.clearCookies(mActivity);
                } else if (error instanceof NetworkError || error instanceof TimeoutError) {
                    if (!Utils.isNetworkConnected(mActivity) || !tryNewServer) {
                        initNoInternet();
                    } else {
                        String nextServer = Utils.getAvailableServerUrl(serverUrl, mActivity);
                        getPlayListDetail(nextServer, false);
                    }
                }
                error.printStackTrace();
            }) {
                @Override
                public Map<String, String> getHeaders() {
                    Map<String, String> headers = new HashMap<>();
                    SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(mActivity);
                    // Unlike the like requests, this header needs only a stored username. A
                    // missing token type or token becomes an empty string.
                    if (sharedPreferences.getString("username", null) != null) {
                        headers.put("authorization", sharedPreferences.getString("token_type", "") + " " + sharedPreferences.getString("access_token", ""));
                    }
                    return headers;
                }
            };
            stringRequest.setTag(this);
            stringRequest.setRetryPolicy(new DefaultRetryPolicy(10_000, 1, 1));
            MySingleton.getInstance(mActivity).addToRequestQueue(stringRequest);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void manageResponse(JSONObject jsonObject) {
        if (!isAdded()) return;
        ((HomeActivity) mActivity).hideKeyBoard();
        // The whole playlist is replaced by the parsed reply. setupToolbar and initSongAdapter
        // therefore run on server data.
        playlist = gson.fromJson(jsonObject.toString(), Playlist.class);
        setupToolbar();
        initSongAdapter();

        // Logs a view_item event with the playlist name once each detail reply is handled.
        FirebaseAnalytics mFirebaseAnalytics_intent = FirebaseAnalytics.getInstance(mActivity);
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "PLAYLIST_DETAIL");
        bundle.putString("name", playlist.getName());
        mFirebaseAnalytics_intent.logEvent(FirebaseAnalytics.Event.VIEW_ITEM, bundle);
    }

    private void initSongAdapter() {
        View rootView = getView();
        if (rootView == null) return;
        RecyclerView recyclerView = rootView.findViewById(R.id.recyclerView);
        recyclerView.setHasFixedSize(true);
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(recyclerView.getContext(), DividerItemDecoration.VERTICAL);
        dividerItemDecoration.setDrawable(ContextCompat.getDrawable(mActivity, R.drawable.item_divider));
        recyclerView.addItemDecoration(dividerItemDecoration);
        LinearLayoutManager layoutManager = new LinearLayoutManager(mActivity);
        recyclerView.setLayoutManager(layoutManager);

        // The adapter receives songArrayList itself. generateSongs later adds to that same list
        // and sends the matching notify calls.
        songAdapter = new SongAdapter(mActivity, songArrayList, recyclerView, playlist.getName());
        songAdapter.setPrivatePlaylist(userPlaylist);
        songAdapter.setPlaylist(playlist);
        songAdapter.setStatShow(playlist.isStatShow());

        recyclerView.setAdapter(songAdapter);
        // The first page is requested at offset 0 from the serverUrl string resource, with
        // fallback allowed.
        getSongs(getString(R.string.serverUrl), 0, true);
    }

    private void getSongs(String serverUrl, int offset, boolean tryNewServer) {
        try {
            if (!isAdded()) return;
            final HashMap<String, String> hashMap = new HashMap<>();
            // For example, max=200 and offset=0 ask for songs 1 to 200. The next page would use
            // offset 200.
            hashMap.put("max", String.valueOf(max));
            hashMap.put("offset", String.valueOf(offset));
            if (userPlaylist) {
                // User playlists are identified by their playlistId field, and public ones by id.
                hashMap.put("playlistId", playlist.getPlaylistId());
            } else {
                hashMap.put("playlistId", playlist.getId());
            }
            // The statShow parameter is sent only when true, so a false flag is simply left out.
            if (playlist != null && playlist.isStatShow()) {
                hashMap.put("statShow", String.valueOf(playlist.isStatShow()));
            }

            String fullUrl = Utils.getParamsDataString(hashMap);
            final String url = serverUrl + getString(R.string.songsUrl);
            Utils.log("url: " + url + fullUrl);

            StringRequest stringRequest = new StringRequest(Request.Method.GET, url + fullUrl,
                    response -> {
                        try {
                            Utils.log("response playlist songs: " + response);
                            JSONObject jsonObject = Utils.getJsonFromString(response);
                            if (jsonObject.has("data")) {
                                JSONArray jsonArray = jsonObject.getJSONArray("data");
                                generateSongs(jsonArray);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }, error -> {
                // Any error other than auth leads to the retry view for this offset. Network
                // errors and timeouts first try one other server while online.
                if (!isAdded()) return;
                if (error instanceof AuthFailureError) {
                    Utils.clearCookies(mActivity);
                } else if (error instanceof NetworkError || error instanceof TimeoutError) {
                    if (!Utils.isNetworkConnected(mActivity) || !tryNewServer) {
                        initNoInternet(offset);
                    } else {
                        String nextServer = Utils.getAvailableServerUrl(serverUrl, mActivity);
                        getSongs(nextServer, offset, false);
                    }
                } else {
                    initNoInternet(offset);
                }
                error.printStackTrace();
            }) {
                @Override
                public Map<String, String> getHeaders() {
                    Map<String, String> headers = new HashMap<>();
                    SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(mActivity);
                    if (sharedPreferences.getString("username", null) != null) {
                        headers.put("authorization", sharedPreferences.getString("token_type", "") + " " + sharedPreferences.getString("access_token", ""));
                    }
                    return headers;
                }
            };
            stringRequest.setTag(this);
            stringRequest.setRetryPolicy(new DefaultRetryPolicy(10_000, 1, 1));
            MySingleton.getInstance(mActivity).addToRequestQueue(stringRequest);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void generateSongs(JSONArray jsonArray) {
        if (!isAdded()) return;

        // A single transaction covers the whole page. For each song that has a finished download,
        // the local record is refreshed from the server counts and sort order.
        try (Realm realm = Realm.getDefaultInstance()) {
            realm.beginTransaction();
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);

                OfflineSong offlineSong = realm.where(OfflineSong.class).equalTo("id", jsonObject.getString("id")).equalTo("downloadStatus", "DOWNLOADED").findFirst();
                if (offlineSong != null) {
                    // Writes the local path into the JSON before Gson parses it below, so the Song
                    // objects carry filePath for downloaded tracks.
                    jsonObject.put("filePath", offlineSong.getSongPath());

                    if (jsonObject.has("lCount")) {
                        offlineSong.setDinlemeSany(jsonObject.getString("lCount"));
                    }
                    if (jsonObject.has("dCount")) {
                        offlineSong.setGocurmeSany(jsonObject.getString("dCount"));
                    }
                    if (jsonObject.has("sortOrder")) {
                        offlineSong.setSortOrder(jsonObject.getInt("sortOrder"));
                    }
                }
            }
            realm.commitTransaction();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Parsed only after the Realm loop has changed the JSON objects, so that those changes
        // reach the Song objects.
        Song[] songs = gson.fromJson(jsonArray.toString(), Song[].class);
        final ArrayList<Song> songArrayList1 = new ArrayList<>(Arrays.asList(songs));

        final View rootView = getView();

        // When more than two entries are held, the last one is removed and the adapter is told
        // before the new page is appended.
        if (songArrayList.size() > 2) {
            songArrayList.remove(songArrayList.size() - 1);
            songAdapter.notifyItemRemoved(songArrayList.size());
        }
        songArrayList.addAll(songArrayList1);
        // The start index is the new size minus the page length. For example, 199 held plus 200
        // new gives 399, so insertion starts at 199.
        songAdapter.notifyItemRangeInserted(songArrayList.size() - jsonArray.length(), jsonArray.length());

        songAdapter.setLoading(false);

        // A full page of 200 means more may follow. For example, 150 returned sets the flag to
        // false.
        songAdapter.setHasMoreData(jsonArray.length() >= max);

        // The list updates above do not need a view. Only the progress bar and switch work below
        // is skipped when the view is gone.
        if (rootView == null) return;

        final View progressBar = rootView.findViewById(R.id.progressBar);
        progressBar.setVisibility(View.GONE);

        final SwitchCompat offlineSwitch = rootView.findViewById(R.id.offline_switch);
        offlineSwitch.setVisibility(View.VISIBLE);

        try (Realm realm = Realm.getDefaultInstance()) {
            OfflinePlaylist offlinePlaylist = realm.where(OfflinePlaylist.class).equalTo("id", playlist.getId()).findFirst();
            if (offlinePlaylist != null) {
                // Set before the listener is attached at the end of this method, so marking a
                // saved playlist as checked does not start a download or deletion.
                offlineSwitch.setChecked(true);

                SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(mActivity);
                // For a saved playlist, a premium user who is online passes the playlist and the
                // current list to the host on each page load.
                if (Utils.isNetworkConnected(mActivity) && sharedPreferences.getString("profileType", "STANDARD").equalsIgnoreCase("PREMIUM")) {
                    ((HomeActivity) mActivity).getSelectedPlaylist(playlist, songArrayList);
                }

                // Once the last page has loaded, saved songs no longer in the list are dropped. Those with isInPlaylist
                // lose their file and record; others are only unlinked from this playlist and stay
                // stored. The loop walks a copy, since both take the song out of the list.
                for (OfflineSong offlineSong : new ArrayList<>(offlinePlaylist.getOfflineSongs())) {
                    boolean isExist = false;
                    for (Song song : songArrayList) {
                        if (offlineSong.getId().equalsIgnoreCase(song.getId())) {
                            isExist = true;
                            break;
                        }
                    }

                    // A full page of 200 counts as not the last one. Pruning therefore runs only
                    // after a shorter page arrives.
                    if (!isExist && jsonArray.length() < max) {
                        realm.beginTransaction();
                        if (offlineSong.isInPlaylist()) {
                            String filePath = offlineSong.getSongPath();
                            if (filePath != null) {
                                File file = new File(filePath);
                                if (file.exists()) {
                                    file.delete();
                                }
                            }
                            offlineSong.deleteFromRealm();
                        } else {
                            offlinePlaylist.getOfflineSongs().remove(offlineSong);
                        }
                        realm.commitTransaction();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Attached anew on each page. resettingSwitch makes the listener ignore the changes made
        // by setSwitchSilently.
        offlineSwitch.setOnCheckedChangeListener((compoundButton, b) -> {
            if (resettingSwitch) return;
            Utils.log("checked: " + b);

            if (b) {
                // Going offline-on without a connection shows a message and turns the switch back
                // off.
                if (!Utils.isNetworkConnected(mActivity)) {
                    Toast.makeText(mActivity, getString(R.string.whoops), Toast.LENGTH_LONG).show();
                    setSwitchSilently(compoundButton, false);
                } else {
                    SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(mActivity);
                    if (sharedPreferences.getString("profileType", "STANDARD").equalsIgnoreCase("PREMIUM")) {
                        // Premium users on Wi-Fi download at once. On a metered connection they
                        // must confirm first, and choosing cancel turns the switch back off.
                        if (Utils.isConnectionWiFi(mActivity)) {
                            ((HomeActivity) mActivity).getSelectedPlaylist(playlist, songArrayList);
                        } else {
                            new AlertDialog.Builder(mActivity)
                                    .setTitle(getString(R.string.confirm))
                                    .setCancelable(false)
                                    .setMessage(getString(R.string.download_from_metered_connection_message))
                                    .setPositiveButton(getString(R.string.ok), (dialog, which) -> ((HomeActivity) mActivity).getSelectedPlaylist(playlist, songArrayList))
                                    .setNegativeButton(getString(R.string.cancell), (dialog, which) -> setSwitchSilently(compoundButton, false)).show();
                        }
                    } else {
                        // Non-premium users get the switch reset, and the premium screen is added
                        // over this one.
                        setSwitchSilently(compoundButton, false);

                        // Create new fragment and transaction
                        Fragment newFragment = ShowPremiumFragment.newInstance();
                        FragmentTransaction transaction = mActivity.getSupportFragmentManager().beginTransaction();

                        // Add this fragment on top and put the transaction on the back stack
                        transaction.addToBackStack(null);
                        transaction.add(R.id.content_main, newFragment);

                        // Commit the transaction
                        transaction.commit();
                    }
                }
            } else {
                // Turning the switch off asks for confirmation. Yes deletes the saved copy.
                // Cancel, or dismissing the dialog, turns the switch back on.
                new AlertDialog.Builder(mActivity)
                        .setTitle(getString(R.string.confirm))
                        .setCancelable(true)
                        .setMessage(getString(R.string.confirm_delete_playlist_from_device))
                        .setPositiveButton(getString(R.string.yes), (dialog, which) -> deleteAlbum())
                        .setOnCancelListener(dialog -> setSwitchSilently(compoundButton, true))
                        .setNegativeButton(getString(R.string.cancell), (dialog, which) -> setSwitchSilently(compoundButton, true)).show();
            }
        });
    }

    /**
     * The flag wraps setChecked because CompoundButton calls its listener inside setChecked.
     * Without it the listener would react to its own reset.
     */
    private void setSwitchSilently(CompoundButton button, boolean checked) {
        resettingSwitch = true;
        button.setChecked(checked);
        resettingSwitch = false;
    }

    private void deleteAlbum() {
        // Removes each song file first, while the records still hold their paths. The song records
        // and the playlist record are then deleted in one transaction.
        try (Realm realm = Realm.getDefaultInstance()) {
            OfflinePlaylist offlinePlaylist = realm.where(OfflinePlaylist.class).equalTo("id", playlist.getId()).findFirst();
            if (offlinePlaylist != null) {
                realm.beginTransaction();
                for (OfflineSong offlineSong : offlinePlaylist.getOfflineSongs()) {
                    String filePath = offlineSong.getSongPath();
                    if (filePath != null) {
                        File file = new File(filePath);
                        if (file.exists()) {
                            file.delete();
                        }
                    }
                }

                // Unlike the pruning in generateSongs, this deletes every linked song record,
                // whatever its isInPlaylist value.
                offlinePlaylist.getOfflineSongs().deleteAllFromRealm();
                offlinePlaylist.deleteFromRealm();

                realm.commitTransaction();
            }
            ((HomeActivity) mActivity).notifyService();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The retry view appears only when the first page fails. A failed later page just hides the
     * progress bar and leaves the loaded songs in place.
     */
    private void initNoInternet(int offset) {
        View rootView = getView();
        if (rootView == null) return;
        if (offset == 0) {
            ViewStub stub = rootView.findViewById(R.id.no_internet);
            if (stub != null) {
                // A ViewStub can be inflated only once, so later calls show the stored view. The
                // click handler is set only here, so whichever variant inflates first decides what
                // a tap retries.
                no_internet = stub.inflate();
                no_internet.setOnClickListener(this::onClickRetrySongs);
            } else {
                no_internet.setVisibility(View.VISIBLE);
            }
        }
        rootView.findViewById(R.id.progressBar).setVisibility(View.GONE);
    }

    /**
     * Same as the offset version, but its handler repeats the detail request, which then reloads
     * the songs.
     */
    private void initNoInternet() {
        View rootView = getView();
        if (rootView == null) return;
        ViewStub stub = rootView.findViewById(R.id.no_internet);
        if (stub != null) {
            no_internet = stub.inflate();
            no_internet.setOnClickListener(this::onClickRetry);
        } else {
            no_internet.setVisibility(View.VISIBLE);
        }
        rootView.findViewById(R.id.progressBar).setVisibility(View.GONE);
    }

    /**
     * Hides the retry view, shows progress and starts again from the detail request with fallback
     * allowed.
     */
    public void onClickRetry(View view) {
        Utils.log("retry clicked");

        View rootView = getView();
        if (rootView == null) return;
        rootView.findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
        no_internet.setVisibility(View.GONE);

        getPlayListDetail(Utils.getAvailableServerUrl(null, mActivity), true);
    }

    /**
     * Reloads only the songs from offset 0. The playlist already loaded is kept.
     */
    public void onClickRetrySongs(View view) {
        Utils.log("retry clicked");
        View rootView = getView();
        if (rootView == null) return;

        rootView.findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
        no_internet.setVisibility(View.GONE);

        getSongs(Utils.getAvailableServerUrl(null, mActivity), 0, true);
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // The menu is inflated into the fragment's own toolbar rather than the passed menu.
        // Clearing it first stops items from repeating when the menu is rebuilt.
        Toolbar toolbar = getView().findViewById(R.id.toolbar);
        toolbar.getMenu().clear();
        toolbar.inflateMenu(R.menu.menu_playlist_detail);
        ((HomeActivity) mActivity).hideKeyBoard();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The up arrow pops this fragment off the back stack at once. Share passes the current
        // playlist to the host.
        if (id == android.R.id.home) {
            if (isAdded()) {
                getParentFragmentManager().popBackStackImmediate();
            }
            return true;
        } else if (id == R.id.action_share) {
            ((HomeActivity) mActivity).onSharePlaylist(playlist);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

}
