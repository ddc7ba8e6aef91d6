/*
 * Shows one album and its songs, and keeps the device's offline copy of that album in step with
 * the server. After the view is created, getAlbumDetail fetches the album by the passed object's
 * id or by a bare id; manageResponse then rebuilds the toolbar and calls initSongAdapter, which
 * pages songs in through getSongs into generateSongs. generateSongs merges downloaded-song data
 * from Realm into each page, appends it to the list the adapter shows, prunes stale offline songs
 * and wires the offline switch that downloads or deletes the album. Network and timeout failures
 * try another server once, then show a shared retry view. State shared across these steps is the
 * album, songArrayList with its adapter, the retry view and the resettingSwitch flag.
 */
package com.ralderex.aydym.v2.fragments;

import android.content.Context;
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
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkError;
import com.android.volley.Request;
import com.android.volley.TimeoutError;
import com.android.volley.toolbox.StringRequest;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.ralderex.aydym.R;
import com.ralderex.aydym.v2.activity.HomeActivity;
import com.ralderex.aydym.v2.adapters.SongAdapter;
import com.ralderex.aydym.v2.models.Album;
import com.ralderex.aydym.v2.models.Song;
import com.ralderex.aydym.v2.realmModels.OfflineAlbum;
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
 * The host is cast to AppCompatActivity and HomeActivity in many paths, so it must be a
 * HomeActivity or those casts throw.
 */
public class AlbumDetailFragment extends Fragment {

    /**
     * Bundle key for a full Album parcel; ARG_ALBUM_ID below is the key for an id only.
     */
    private static final String ARG_ALBUM = "album";

    /**
     * Set in onAttach and cleared in onDetach, so it is non-null only while the fragment is
     * attached.
     */
    private FragmentActivity mActivity;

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

    private static final String ARG_ALBUM_ID = "albumId";
    /**
     * Page size sent as "max". A page with at least this many songs means more may follow; a
     * shorter page is treated as the last one.
     */
    private static final int max = 200;

    private Album album;
    private String albumId;

    private Gson gson;
    /**
     * The adapter is given this exact list, and initSongAdapter replaces it with a fresh one, so
     * the play button, paging and offline switch must read the field rather than keep an older
     * reference.
     */
    private ArrayList<Song> songArrayList = new ArrayList<>();
    private SongAdapter songAdapter;
    private View no_internet;
    /**
     * True only while resetSwitch changes the switch in code, so the switch listener ignores that
     * change.
     */
    private boolean resettingSwitch;

    /**
     * With a full album the toolbar title and cover can be shown before the server answers.
     */
    public static AlbumDetailFragment newInstance(Album album) {
        AlbumDetailFragment fragment = new AlbumDetailFragment();
        Bundle args = new Bundle();
        args.putParcelable(ARG_ALBUM, album);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * With only an id, setupToolbar does nothing until the fetched album arrives.
     */
    public static AlbumDetailFragment newInstance(String albumId) {
        AlbumDetailFragment fragment = new AlbumDetailFragment();
        Bundle args = new Bundle();
        args.putString(ARG_ALBUM_ID, albumId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Either value may be null; getAlbumDetail prefers album and falls back to albumId.
        if (getArguments() != null) {
            album = getArguments().getParcelable(ARG_ALBUM);
            albumId = getArguments().getString(ARG_ALBUM_ID);
        }

        gson = new GsonBuilder().create();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        return inflater.inflate(R.layout.fragment_album_detail, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Returns early when only an id was given; manageResponse calls it again once the album is
        // known.
        setupToolbar();

        // allowRetry is true, so one network or timeout failure can still move to an alternate
        // server.
        getAlbumDetail(getString(R.string.serverUrl), true);

    }

    private void setupToolbar() {
        // Runs twice when a full album was passed: once here and again with the server's version
        // of the album.
        if (getView() == null || album == null) return;
        View view = getView();
        Utils.log("setupToolbar");
        Toolbar toolbar = view.findViewById(R.id.toolbar);
        toolbar.setTitle(album.getName());

        ((AppCompatActivity) mActivity).setSupportActionBar(toolbar);
        ((AppCompatActivity) mActivity).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        ((AppCompatActivity) mActivity).getSupportActionBar().setDisplayShowTitleEnabled(true);

        // RGB_565 uses two bytes per pixel instead of four; DATA caches the downloaded source so
        // the cover can be decoded again without refetching.
        if (album.getImageUrl() != null) {
            ImageView coverImage = view.findViewById(R.id.image);

            GlideApp.with(view.getContext())
                    .load(album.getImageUrl())
                    .format(DecodeFormat.PREFER_RGB_565)
                    .diskCacheStrategy(DiskCacheStrategy.DATA)
                    .centerCrop()
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .into(coverImage);
        }

        // Reads songArrayList at click time, so it sees the list created by initSongAdapter.
        // Nothing happens while the list is empty; otherwise the first song plays with the whole
        // list as its queue.
        view.findViewById(R.id.play_btn).setOnClickListener((v) -> {

            if (songArrayList.size() > 0) {
                ((HomeActivity) mActivity).onClickMusic(songArrayList.get(0), songArrayList, album.getName());
            }

        });
    }

    /**
     * Needs album to be non-null, since the adapter and getSongs read it; manageResponse sets it
     * just before calling this.
     */
    private void initSongAdapter() {
        if (getView() == null) return;
        RecyclerView recyclerView = getView().findViewById(R.id.recyclerView);
        recyclerView.setHasFixedSize(true);

        // Dividers come from R.drawable.item_divider instead of the platform default.
        DividerItemDecoration itemDecoration = new DividerItemDecoration(recyclerView.getContext(), DividerItemDecoration.VERTICAL);
        itemDecoration.setDrawable(ContextCompat.getDrawable(mActivity, R.drawable.item_divider));
        recyclerView.addItemDecoration(itemDecoration);

        recyclerView.setLayoutManager(new LinearLayoutManager(mActivity));
        // A fresh list means a second call starts empty instead of showing songs twice.
        songArrayList = new ArrayList<>();
        songAdapter = new SongAdapter(mActivity, songArrayList, recyclerView, album.getName());
        //Set the endless adapter (load more)
        songAdapter.setOnLoadMoreListener(() -> {
            if (isAdded()) {
                // The offset is the list size minus one, leaving out the trailing entry that
                // generateSongs removes before it appends; with 200 songs plus that entry the next
                // offset is 200.
                getSongs(getString(R.string.serverUrl), songArrayList.size() - 1, true);
            }
        });
        recyclerView.setAdapter(songAdapter);

        // First page always starts at offset 0.
        getSongs(getString(R.string.serverUrl), 0, true);
    }

    /**
     * Asks for one page of songs of the current album; the callbacks run later on the main thread
     * and hand the "data" array to generateSongs.
     */
    private void getSongs(String serverUrl, int offset, boolean allowRetry) {
        try {
            HashMap<String, String> hashMap = new HashMap<>();
            hashMap.put("max", String.valueOf(max));
            hashMap.put("offset", String.valueOf(offset));
            hashMap.put("albumId", album.getId());
            String paramsDataString = Utils.getParamsDataString(hashMap);

            String url = serverUrl + getString(R.string.songsUrl);

            Utils.log("url: " + url + paramsDataString);
            StringRequest jsonArrayRequest = new StringRequest(Request.Method.GET, url + paramsDataString,
                    response -> {
                        try {
                            Utils.log("response album songs: " + response);
                            JSONObject jsonObject = Utils.getJsonFromString(response);
                            // A response without "data" leaves the list, progress bar and switch
                            // as they were.
                            if (jsonObject.has("data")) {
                                JSONArray jsonArray = jsonObject.getJSONArray("data");
                                generateSongs(jsonArray);
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    },
                    error -> {
                        // A network or timeout failure moves once to the server that
                        // getAvailableServerUrl gives, keeping the same offset with retries turned
                        // off; a second failure, or any other error, goes to initNoInternet with
                        // that offset.
                        if (error instanceof NetworkError || error instanceof TimeoutError) {
                            if (allowRetry) {
                                getSongs(Utils.getAvailableServerUrl(serverUrl, mActivity), offset, false);
                            } else {
                                initNoInternet(offset);
                            }
                        } else {
                            initNoInternet(offset);
                        }
                        error.printStackTrace();
                    });

            // Tagging with the fragment lets the shared queue cancel this fragment's requests by
            // tag.
            jsonArrayRequest.setTag(this);

            // Ten-second first timeout with Volley's default retry count and backoff; those
            // retries finish before the error callback runs.
            jsonArrayRequest.setRetryPolicy(new DefaultRetryPolicy(
                    10000,
                    DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                    DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

            MySingleton.getInstance(mActivity).addToRequestQueue(jsonArrayRequest);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void generateSongs(JSONArray jsonArray) {
        // The response may arrive after the fragment has left its activity, when mActivity and
        // resources are no longer usable.
        if (!isAdded()) return;

        // One transaction covers the whole page. For each song already downloaded, the stored path
        // goes into the JSON as "filePath" before Gson parses it, and the stored record takes the
        // server's counts and sort order.
        try (Realm realm = Realm.getDefaultInstance()) {
            realm.beginTransaction();
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                String id = jsonObject.getString("id");

                OfflineSong offlineSong = realm.where(OfflineSong.class).equalTo("id", id).equalTo("downloadStatus", "DOWNLOADED").findFirst();
                if (offlineSong != null) {
                    //Song found, set its song path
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

        // Parsed after the Realm loop so the added "filePath" fields end up in the Song objects.
        Song[] songs = gson.fromJson(jsonArray.toString(), Song[].class);
        ArrayList<Song> newSongs = new ArrayList<>(Arrays.asList(songs));

        // Skipped while the list holds two entries or fewer, as on the first page. Otherwise the
        // last entry goes; with 201 entries index 200 is removed, the size drops to 200 and
        // notifyItemRemoved gets 200.
        if (songArrayList.size() > 2) {
            songArrayList.remove(songArrayList.size() - 1); //Stop loading first

            songAdapter.notifyItemRemoved(songArrayList.size());
        }

        songArrayList.addAll(newSongs);
        // The start index is the new size minus the page length: 200 songs plus a page of 200
        // gives size 400, so the range starts at 200 with 200 items.
        songAdapter.notifyItemRangeInserted(songArrayList.size() - jsonArray.length(), jsonArray.length());
        songAdapter.setLoading(false);

        // A full page of 200 keeps paging on; a page of, say, 137 ends it.
        if (jsonArray.length() >= max) {
            songAdapter.setHasMoreData(true);
        } else {
            //Set the endless adapter limit
            songAdapter.setHasMoreData(false);
        }

        // Hidden after every page, so the spinner also goes once the first page is in.
        getView().findViewById(R.id.progressBar).setVisibility(View.GONE);

        SwitchCompat offlineSwitch = getView().findViewById(R.id.offline_switch);
        // The switch appears only once songs are listed, so switching on always passes a loaded
        // list to getSelectedAlbum.
        offlineSwitch.setVisibility(View.VISIBLE);

        try (Realm realm = Realm.getDefaultInstance()) {
            OfflineAlbum alb = realm.where(OfflineAlbum.class).equalTo("id", album.getId()).findFirst();
            if (alb != null) {
                // On the first page no listener is attached yet, so checking the switch here
                // starts neither a download nor a delete.
                offlineSwitch.setChecked(true);

                SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(mActivity);
                // Only premium profiles with a connection ask HomeActivity to refresh the stored
                // album with the newest list.
                if (Utils.isNetworkConnected(mActivity) && sharedPreferences.getString("profileType", "STANDARD").equalsIgnoreCase("PREMIUM")) {
                    //Get this album offline latest songs
                    ((HomeActivity) mActivity).getSelectedAlbum(album, songArrayList);
                }

                // This keeps the device copy of the album in step with the song list. Ids are
                // compared ignoring case, and once the last page is in (fewer than max songs), any
                // offline song not in the list is dropped inside its own transaction. The loop
                // walks a copy, since dropping a song takes it out of the album's list.
                for (OfflineSong offlineSong : new ArrayList<>(alb.getOfflineSongs())) {
                    boolean exists = false;

                    for (Song song : songArrayList) {
                        if (offlineSong.getId().equalsIgnoreCase(song.getId())) {
                            exists = true;
                            break;
                        }
                    }

                    if (!exists && jsonArray.length() < max) {
                        //Delete the offline song as it doesnt exist in the album anymore
                        realm.beginTransaction();

                        // A song flagged as in a playlist loses its file and its record; any other
                        // is only unlinked from this album, keeping both record and file.
                        if (offlineSong.isInPlaylist()) {
                            String path = offlineSong.getSongPath();
                            if (path != null) {
                                File file = new File(path);
                                if (file.exists()) {
                                    file.delete();
                                }
                            }

                            offlineSong.deleteFromRealm();
                        } else {
                            alb.getOfflineSongs().remove(offlineSong);
                        }
                        realm.commitTransaction();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Set again after every page; setting a new listener replaces the old one, so only one
        // handles each toggle.
        offlineSwitch.setOnCheckedChangeListener((v, isChecked) -> {
            Utils.log("checked: " + isChecked);
            if (resettingSwitch) return;

            if (isChecked) {

                // Without a connection the switch goes back off and nothing is downloaded.
                if (!Utils.isNetworkConnected(mActivity)) {
                    Toast.makeText(mActivity, getString(R.string.whoops), Toast.LENGTH_LONG).show();
                    resetSwitch(v, false);
                    return;
                }

                SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(mActivity);
                // Profile type is read from default preferences; any value other than PREMIUM,
                // ignoring case, leads to the premium screen.
                if (sharedPreferences.getString("profileType", "STANDARD").equalsIgnoreCase("PREMIUM")) {

                    //Download directly on WiFi, otherwise ask first
                    if (Utils.isConnectionWiFi(mActivity)) {
                        ((HomeActivity) mActivity).getSelectedAlbum(album, songArrayList);
                    } else {
                        // Not cancelable, so the user must press a button: OK downloads and Cancel
                        // turns the switch back off.
                        new AlertDialog.Builder(mActivity)
                                .setTitle(getString(R.string.confirm))
                                .setCancelable(false)
                                .setMessage(getString(R.string.download_from_metered_connection_message))
                                .setPositiveButton(getString(R.string.ok), (dialogInterface, i) -> {
                                    ((HomeActivity) mActivity).getSelectedAlbum(album, songArrayList);
                                })
                                .setNegativeButton(getString(R.string.cancell), (dialogInterface, i) -> {
                                    resetSwitch(v, false);
                                })
                                .show();
                    }

                } else {
                    //Provide payments options
                    resetSwitch(v, false);

                    // Added over R.id.content_main on the back stack, so Back returns to this
                    // album.
                    Fragment fragment = ShowPremiumFragment.newInstance();
                    FragmentManager fragmentManager = mActivity.getSupportFragmentManager();
                    FragmentTransaction transaction = fragmentManager.beginTransaction();
                    transaction.addToBackStack(null);
                    transaction.add(R.id.content_main, fragment);
                    transaction.commit();
                }

            } else {

                // Turning the switch off only deletes after Yes; Cancel or dismissing the dialog
                // puts it back on.
                new AlertDialog.Builder(mActivity)
                        .setTitle(getString(R.string.confirm))
                        .setCancelable(true)
                        .setMessage(getString(R.string.confirm_delete_playlist_from_device))
                        .setPositiveButton(getString(R.string.yes), (dialogInterface, i) -> {
                            deleteAlbum();
                        })
                        .setNegativeButton(getString(R.string.cancell), (dialogInterface, i) -> {
                            resetSwitch(v, true);
                        })
                        .setOnCancelListener(dialogInterface -> resetSwitch(v, true))
                        .show();
            }
        });
    }

    /**
     * CompoundButton.setChecked calls the change listener at once when the state changes, so the
     * flag must be set around the call and cleared after it.
     */
    private void resetSwitch(CompoundButton button, boolean checked) {
        resettingSwitch = true;
        button.setChecked(checked);
        resettingSwitch = false;
    }

    /**
     * Song paths are read and their files deleted before the records go, since the paths live in
     * those records; all record removal shares one transaction.
     */
    private void deleteAlbum() {
        try (Realm realm = Realm.getDefaultInstance()) {
            OfflineAlbum offlineAlbum = realm.where(OfflineAlbum.class).equalTo("id", album.getId()).findFirst();
            if (offlineAlbum != null) {

                realm.beginTransaction();
                for (OfflineSong offlineSong : offlineAlbum.getOfflineSongs()) {

                    String path = offlineSong.getSongPath();
                    if (path != null) {
                        File file = new File(path);
                        if (file.exists()) {
                            file.delete();
                        }
                    }
                }

                // Deletes the song objects themselves from Realm, not just their links to this
                // album.
                offlineAlbum.getOfflineSongs().deleteAllFromRealm();
                offlineAlbum.deleteFromRealm();

                realm.commitTransaction();
            }

            ((HomeActivity) mActivity).notifyService();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void initNoInternet(int offset) {
        // A failed page leaves paging open: the next scroll asks for it again.
        songAdapter.setLoading(false);
        if (getView() == null) return;
        // Only a failed first page shows the retry view; a failed later page keeps the songs
        // already shown.
        if (offset == 0) {
            ViewStub stub = getView().findViewById(R.id.no_internet);
            if (stub != null) {
                // Album and song failures share one stub; whichever inflates it first sets the
                // click handler, and later calls only show the view again.
                no_internet = stub.inflate();
                no_internet.setOnClickListener(this::onClickRetrySongs);

            } else {
                no_internet.setVisibility(View.VISIBLE);
            }

        }
        // Hidden on any failed page so the spinner does not stay up.
        getView().findViewById(R.id.progressBar).setVisibility(View.GONE);
    }

    /**
     * Album-detail failure; the same stub is wired to onClickRetry, which refetches the whole
     * album.
     */
    private void initNoInternet() {
        if (getView() == null) return;
        ViewStub stub = getView().findViewById(R.id.no_internet);
        if (stub != null) {
            no_internet = stub.inflate();
            no_internet.setOnClickListener(this::onClickRetry);

        } else {
            no_internet.setVisibility(View.VISIBLE);
        }
        getView().findViewById(R.id.progressBar).setVisibility(View.GONE);
    }

    /**
     * Shows the spinner, hides the retry view and refetches the album with allowRetry true, so one
     * more server can still be tried.
     */
    public void onClickRetry(View v) {
        Utils.log("retry clicked");
        if (getView() == null) return;
        getView().findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
        no_internet.setVisibility(View.GONE);

        //Try to fetch the album from alternatives urls as well
        getAlbumDetail(Utils.getAvailableServerUrl(null, mActivity), true);
    }

    /**
     * Restarts song paging at offset 0, which fits because this handler is only attached after a
     * failed first page.
     */
    public void onClickRetrySongs(View v) {
        Utils.log("retry clicked");
        if (getView() == null) return;
        getView().findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
        no_internet.setVisibility(View.GONE);

        //Try to fetch the songs from alternatives urls as well
        getSongs(Utils.getAvailableServerUrl(null, mActivity), 0, true);
    }

    private void getAlbumDetail(String serverUrl, boolean allowRetry) {
        // The device id and current app language go with every album request as query parameters.
        String devid = Utils.getDeviceId(mActivity);

        HashMap<String, String> hashMap = new HashMap<>();
        hashMap.put("devId", devid);
        hashMap.put("lang", Lingver.getInstance().getLanguage());

        try {
            String paramsDataString = Utils.getParamsDataString(hashMap);

            String url;
            // The id goes in the path; with neither an album nor an id the method returns before
            // any request is made.
            if (album != null) {
                url = serverUrl + getString(R.string.albumUrl) + "/" + album.getId();
            } else if (albumId != null) {
                url = serverUrl + getString(R.string.albumUrl) + "/" + albumId;
            } else {
                return;
            }
            StringRequest jsonArrayRequest = new StringRequest(Request.Method.GET, url + paramsDataString,
                    response -> {
                        try {
                            Utils.log("response album detail: " + response);
                            JSONObject jsonObject = Utils.getJsonFromString(response);

                            manageResponse(jsonObject);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    },
                    error -> {
                        // Here the alternate server is tried only if the device reports a
                        // connection. Other error types show the retry view.
                        if (error instanceof NetworkError || error instanceof TimeoutError) {
                            // Both a reported connection and an unused retry are needed to move to
                            // the alternate server.
                            if (Utils.isNetworkConnected(mActivity) && allowRetry) {
                                getAlbumDetail(Utils.getAvailableServerUrl(serverUrl, mActivity), false);
                            } else {
                                initNoInternet();
                            }
                        } else {
                            initNoInternet();
                        }
                        error.printStackTrace();
                    }) {
                @Override
                public Map<String, String> getHeaders() {
                    // Sends no extra headers with the request.
                    return new HashMap<>();
                }
            };

            jsonArrayRequest.setTag(this);

            jsonArrayRequest.setRetryPolicy(new DefaultRetryPolicy(
                    10000,
                    DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                    DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

            MySingleton.getInstance(mActivity).addToRequestQueue(jsonArrayRequest);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Server answer for the album: replaces the album, rebuilds the toolbar, starts song paging
     * and logs a view event.
     */
    private void manageResponse(JSONObject jsonObject) {
        if (!isAdded()) return;

        ((HomeActivity) mActivity).hideKeyBoard();

        // The server version replaces any album passed in, so later song requests, sharing and
        // downloads use it.
        album = gson.fromJson(jsonObject.toString(), Album.class);
        setupToolbar();
        // Song paging starts only after the album is known, because getSongs needs its id.
        initSongAdapter();

        //Log on firebase
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(mActivity);
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "ALBUM_DETAIL");
        bundle.putString("name", album.getName());
        // Logged as VIEW_ITEM with item id ALBUM_DETAIL and the album name.
        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.VIEW_ITEM, bundle);
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // Inflates into the toolbar's own menu; clearing it first keeps repeated calls from adding
        // the items twice.
        Toolbar mToolbar = getView().findViewById(R.id.toolbar);
        mToolbar.getMenu().clear();
        mToolbar.inflateMenu(R.menu.menu_album_detail);

        ((HomeActivity) mActivity).hideKeyBoard();

    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {

        if (item.getItemId() == android.R.id.home) {
            if (isAdded()) {
                // Pops this fragment right away; true is returned whether or not it was attached.
                getParentFragmentManager().popBackStackImmediate();
            }
            return true;
        }


        if (item.getItemId() == R.id.action_share_album) {
            //Share this album
            ((HomeActivity) mActivity).onShareAlbum(album);

            return true;
        }


        return super.onOptionsItemSelected(item);
    }
}
