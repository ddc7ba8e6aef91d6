/*
 * Shows the signed-in user's liked songs as a paged list fetched from the server, 40 at a time.
 * Once the view exists, initSongAdapter binds a RecyclerView to songArrayList and asks for the
 * first page, and the adapter's load-more callback asks for later pages through getSongs. Each
 * Volley response goes to generateSongs. It first copies local download paths from Realm into the
 * page and refreshes stored counts, then appends the parsed Song objects and updates the adapter's
 * loading and has-more flags. A network failure falls back once to another server URL before
 * initNoInternet shows a retry view, and a click on that view restarts from offset 0.
 */
package com.ralderex.aydym.v2.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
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
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.ralderex.aydym.R;
import com.ralderex.aydym.v2.adapters.SongAdapter;
import com.ralderex.aydym.v2.models.Song;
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

public class LikedSongsFragment extends Fragment {
    /**
     * Page size sent as the "max" query parameter; a page shorter than this ends paging.
     */
    private static final int max = 40;

    /**
     * Host activity, set in onAttach and cleared in onDetach; it is the Context for views,
     * preferences, Volley and analytics, so those calls need the fragment attached.
     */
    private FragmentActivity mActivity;

    private Gson gson;
    /**
     * Optional filter, sent as "mask" only when non-null.
     */
    private String mask;
    /**
     * Inflated no-internet view, kept so later failures and retries can show or hide it after its
     * ViewStub is gone.
     */
    private View no_internet;

    private SongAdapter songAdapter;

    /**
     * The same list object is handed to SongAdapter, so every change here must be followed by a
     * matching notify call on the adapter.
     */
    private ArrayList<Song> songArrayList = new ArrayList<>();

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // The cast requires a FragmentActivity host; setupToolbar further needs an
        // AppCompatActivity.
        mActivity = (FragmentActivity) context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mActivity = null;
    }

    public static LikedSongsFragment newInstance() {
        LikedSongsFragment fragment = new LikedSongsFragment();

        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        gson = new GsonBuilder().create();
        // The retained instance keeps fields such as songArrayList across configuration changes
        // while the view is rebuilt, which is why initSongAdapter clears the list first.
        setRetainInstance(true);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflate the layout for this fragment

        return inflater.inflate(R.layout.fragment_liked_songs, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Runs after inflation because initSongAdapter looks up views through getView().
        initSongAdapter();

        FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(mActivity);

        Bundle params = new Bundle();
        params.putString(FirebaseAnalytics.Param.ITEM_ID, "LIKED_SONG_LIST");

        // Logged on every view creation, so a rebuilt view counts as a new list view.
        firebaseAnalytics.logEvent(FirebaseAnalytics.Event.VIEW_ITEM_LIST, params);
    }

    /**
     * Installs the layout's toolbar as the activity's action bar with an up arrow and the
     * liked-list title; the up click is handled in onOptionsItemSelected.
     */
    private void setupToolbar() {
        if (getView() == null) {
            return;
        }
        final View view = getView();

        Utils.log("setupToolbar");

        final Toolbar toolbar = view.findViewById(R.id.toolbar);
        toolbar.setTitle(getString(R.string.liked_list));
        ((AppCompatActivity) mActivity).setSupportActionBar(toolbar);
        ((AppCompatActivity) mActivity).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    private void initSongAdapter() {
        if (getView() == null) {
            return;
        }

        final RecyclerView recyclerView = getView().findViewById(R.id.recyclerView);
        recyclerView.setHasFixedSize(true);

        final DividerItemDecoration itemDecoration = new DividerItemDecoration(recyclerView.getContext(), DividerItemDecoration.VERTICAL);

        Drawable drawable = ContextCompat.getDrawable(mActivity, R.drawable.item_divider);
        itemDecoration.setDrawable(drawable);

        recyclerView.addItemDecoration(itemDecoration);

        final LinearLayoutManager linearLayoutManager = new LinearLayoutManager(mActivity);
        recyclerView.setLayoutManager(linearLayoutManager);

        // Cleared so a rebuilt view starts empty instead of showing the retained songs plus a
        // fresh first page.
        songArrayList.clear();
        songAdapter = new SongAdapter(mActivity, songArrayList, recyclerView, getString(R.string.liked_list));
        // Load-more asks from size - 1, the last song already held; generateSongs drops that song
        // before appending so it is not listed twice. For 40 songs held, the request uses offset
        // 39.
        songAdapter.setOnLoadMoreListener(() -> getSongs(getString(R.string.serverUrl), songArrayList.size() - 1, true));

        recyclerView.setAdapter(songAdapter);

        // The first page starts at offset 0 on the primary server URL, with one fallback allowed.
        getSongs(getString(R.string.serverUrl), 0, true);
    }

    // Ýeke gezeklik alnyan sanlar max = 40.
    private void getSongs(String serverUrl, int offset, boolean isRepeat) {

        // Builds a GET with max, offset and optional mask query parameters and queues it; isRepeat
        // allows one retry against another server on network or timeout errors. Any exception
        // while building the request is only printed.
        try {
            // Set before the request; generateSongs or initNoInternet clears it when the page
            // arrives or fails.
            songAdapter.setLoading(true);
            HashMap<String, String> params = new HashMap<>();
            params.put("max", String.valueOf(max));
            params.put("offset", String.valueOf(offset));

            if (mask != null) {
                params.put("mask", mask);
            }

            final String url = serverUrl + getString(R.string.likedSongsUrl);

            final String paramsDataString = Utils.getParamsDataString(params);

            Utils.log("url: " + url + paramsDataString);

            StringRequest stringRequest = new StringRequest(Request.Method.GET, url + paramsDataString,
                    response -> {
                        JSONObject jsonObject;
                        try {
                            Utils.log("response dash item: " + response);

                            jsonObject = Utils.getJsonFromString(response);
                            // Songs come from top-level "data", or else from "data" inside
                            // "songs"; with neither, nothing is appended.
                            if (jsonObject.has("data")) {
                                generateSongs(jsonObject.getJSONArray("data"));
                            } else {
                                jsonObject = Utils.getJsonFromString(response).getJSONObject("songs");
                                if (jsonObject.has("data")) {
                                    generateSongs(jsonObject.getJSONArray("data"));
                                }
                            }
                        } catch (Exception e) {
                            // A malformed response ends loading and is handled like a failed
                            // request, so a bad first page shows the retry view.
                            e.printStackTrace();
                            songAdapter.setLoading(false);
                            initNoInternet(offset);
                        }
                    }, error -> {

                // An auth failure only clears stored cookies; no retry view is shown.
                if (error instanceof AuthFailureError) {
                    Utils.clearCookies(mActivity);
                } else if (error instanceof NetworkError || error instanceof TimeoutError) {
                    // Only the first network or timeout failure retries, using the URL from
                    // Utils.getAvailableServerUrl with isRepeat false, so a second failure goes to
                    // initNoInternet instead of looping.
                    if (isRepeat) {
                        getSongs(Utils.getAvailableServerUrl(serverUrl, mActivity), offset, false);
                    } else {
                        initNoInternet(offset);
                    }
                } else {
                    initNoInternet(offset);
                }

                error.printStackTrace();
            }) {
                @Override
                public Map<String, String> getHeaders() {
                    SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(mActivity);

                    Map<String, String> header = new HashMap<>();

                    // Authorization is sent only when a username is stored; its value is
                    // token_type, a space, then access_token, each defaulting to empty.
                    if (sharedPref.getString("username", null) != null) {
                        header.put("authorization", sharedPref.getString("token_type", "") + " " + sharedPref.getString("access_token", ""));
                    }

                    return header;
                }
            };

            // Tagging with the fragment lets its queued requests be cancelled together through
            // Volley's cancelAll.
            stringRequest.setTag(this);

            // 10-second timeout with Volley's default retry count; the 1.0 backoff multiplier
            // keeps each retry at 10 seconds too.
            stringRequest.setRetryPolicy(new DefaultRetryPolicy(10000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, 1.0f));
            MySingleton.getInstance(mActivity).addToRequestQueue(stringRequest);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * All Realm updates share one transaction that is committed after the loop; if any step
     * throws, the exception is printed and the songs are still parsed and shown.
     */
    private void generateSongs(JSONArray dataArr) {
        // Offline faýl bar bolsa oña degişli maglumatlary serwerden gelen maglumatlar bilen çalyşýar

        try (Realm realm = Realm.getDefaultInstance()) {
            realm.beginTransaction();
            for (int i = 0; i < dataArr.length(); i++) {
                JSONObject jsonObject = dataArr.getJSONObject(i);
                // Only already-downloaded songs match; their local path is written into the JSON
                // before Gson parsing, and the stored counts are refreshed from lCount and dCount
                // when present.
                OfflineSong offlineSong = realm.where(OfflineSong.class)
                        .equalTo("id", jsonObject.getString("id"))
                        .equalTo("downloadStatus", "DOWNLOADED")
                        .findFirst();

                if (offlineSong != null) {
                    jsonObject.put("filePath", offlineSong.getSongPath());
                    if (jsonObject.has("lCount")) {
                        offlineSong.setDinlemeSany(jsonObject.getString("lCount"));
                    }

                    if (jsonObject.has("dCount")) {
                        offlineSong.setGocurmeSany(jsonObject.getString("dCount"));
                    }
                }
            }
            realm.commitTransaction();

        } catch (Exception e) {
            e.printStackTrace();
        }

        final Song[] songArr = gson.fromJson(dataArr.toString(), Song[].class);

        final List<Song> songList = new ArrayList<>(Arrays.asList(songArr));

        // Drops the last held song, which the next page repeats because load-more asks from size -
        // 1: with 40 held, song 39 is removed and the page from offset 39 refills index 39 onward.
        // The empty first load skips this.
        if (songArrayList.size() > 2) {
            songArrayList.remove(songArrayList.size() - 1);
            songAdapter.notifyItemRemoved(songArrayList.size());
        }

        for (Song song : songList) {
            // Every song here comes from the liked list, so each is flagged liked whatever the
            // server sent.
            song.setLiked(true);
        }

        songArrayList.addAll(songList);
        // The range starts at the new size minus the page length: 39 kept plus 40 new gives 79, so
        // 40 items from position 39.
        songAdapter.notifyItemRangeInserted(songArrayList.size() - dataArr.length(), dataArr.length());
        songAdapter.setLoading(false);
        // A full page of 40 means more may follow; a shorter one, such as 25, stops load-more.
        songAdapter.setHasMoreData(dataArr.length() >= max);

        final View view = getView();

        // Hides the initial spinner once a page has arrived.
        view.findViewById(R.id.progressBar).setVisibility(View.GONE);
    }

    private void initNoInternet(int offset) {
        // A failed page leaves paging open: the next scroll asks for it again.
        songAdapter.setLoading(false);
        if (getView() == null) {
            return;
        }
        final View view = getView();

        // Only a failed first page shows the no-internet view; later page failures leave loaded
        // songs on screen.
        if (offset == 0) {
            final ViewStub stub = view.findViewById(R.id.no_internet);
            // A ViewStub leaves the hierarchy when first inflated, so later failures re-show the
            // view kept in no_internet.
            if (stub != null) {
                no_internet = stub.inflate();

                no_internet.setOnClickListener(this::onClickRetry);
            } else {
                no_internet.setVisibility(View.VISIBLE);
            }
        }

        view.findViewById(R.id.progressBar).setVisibility(View.GONE);
    }

    /**
     * Hides the retry view, shows the spinner and reloads from offset 0 on the primary URL;
     * no_internet must already have been inflated by a failed first page.
     */
    public void onClickRetry(final View view) {
        Utils.log("retry clicked");

        if (getView() == null) {
            return;
        }

        final View parentView = getView();

        parentView.findViewById(R.id.progressBar).setVisibility(View.VISIBLE);

        no_internet.setVisibility(View.GONE);

        getSongs(getString(R.string.serverUrl), 0, true);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // The up arrow pops this fragment off the back stack only while it is added; the event is
        // consumed either way.
        if (item.getItemId() == android.R.id.home) {
            if (isAdded()) {
                getParentFragmentManager().popBackStackImmediate();
            }

            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
