/*
 * Shows one genre's songs with paging, starting either from a Genre object or from only its id.
 * With only an id, getGenreDetail fetches the genre first, and manageResponse parses it into the
 * genre field. setupToolbar and initSongAdapter then run: the adapter's first getSongs call loads
 * page one, and scrolling asks for later pages through the load-more listener. Each page is merged
 * with downloaded songs stored in Realm before being appended to the shared songArrayList, which
 * both the adapter and the play button read. Network or timeout failures retry once against
 * another server URL before a retryable no-internet view is shown.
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
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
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
import com.ralderex.aydym.v2.models.Genre;
import com.ralderex.aydym.v2.models.Song;
import com.ralderex.aydym.v2.realmModels.OfflineSong;
import com.ralderex.aydym.v2.utils.Utils;
import com.ralderex.utils.GlideApp;
import com.ralderex.utils.MySingleton;
import com.yariksoffice.lingver.Lingver;

import io.realm.Realm;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class GenreDetailFragment extends Fragment {

    // the fragment initialization parameters
    private static final String ARG_GENRE = "genre";
    private static final String ARG_GENRE_ID = "genreId";

    private View no_internet;

    /**
     * Set in onAttach and cleared in onDetach. The Volley callbacks use it and cast it to
     * AppCompatActivity and HomeActivity.
     */
    private FragmentActivity mActivity;
    private Genre genre;
    private String genreId;
    private Gson gson;

    /**
     * The adapter renders this list, generateSongs appends each page to it, and the play button
     * starts from its first entry.
     */
    private ArrayList<Song> songArrayList = new ArrayList<>();
    private SongAdapter songAdapter;
    /**
     * Page size sent as max. A page shorter than this tells the adapter there is nothing more to
     * load.
     */
    private static final int max = 40;

    public GenreDetailFragment() {
        // Required empty public constructor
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

    public static GenreDetailFragment newInstance(Genre genre) {
        GenreDetailFragment fragment = new GenreDetailFragment();
        Bundle args = new Bundle();
        args.putParcelable(ARG_GENRE, genre);
        fragment.setArguments(args);
        return fragment;
    }

    public static GenreDetailFragment newInstance(String genreId) {
        GenreDetailFragment fragment = new GenreDetailFragment();
        Bundle args = new Bundle();
        args.putString(ARG_GENRE_ID, genreId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            genre = getArguments().getParcelable(ARG_GENRE);
            // Each factory sets only one of the two keys, so one of genre and genreId stays null.
            genreId = getArguments().getString(ARG_GENRE_ID);
        }
        gson = new GsonBuilder().create();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        setHasOptionsMenu(true);

        // uses the playlist detail layout
        return inflater.inflate(R.layout.fragment_playlist_detail, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // With a full Genre the list starts at once. Otherwise the genre is fetched first, and the
        // same setup runs later from manageResponse.
        if (genre != null) {
            setupToolbar();
            initSongAdapter();
        } else {
            getGenreDetail(Utils.getAvailableServerUrl(null, mActivity), true);
        }

        // log analytics view event
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(mActivity);

        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "GENRE_DETAIL");

        // When the genre arrives later by id, the event is logged without a name because the fetch
        // has not finished yet.
        if (genre != null) {
            bundle.putString("name", genre.getName());
        }
        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.VIEW_ITEM, bundle);
    }

    private void setupToolbar() {
        // genre is null until manageResponse fills it when the fragment was created from an id, so
        // nothing is set up before then.
        if (getView() == null || genre == null) {
            return;
        }
        View view = getView();

        Utils.log("setupToolbar");

        if (genre.getImageUrl() != null) {
            ImageView imageView = view.findViewById(R.id.image);
            GlideApp
                    .with(view.getContext())
                    .load(genre.getImageUrl())
                    .format(DecodeFormat.PREFER_RGB_565)
                    .diskCacheStrategy(DiskCacheStrategy.DATA)
                    .centerCrop()
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .into(imageView);
        }

        Toolbar toolbar = view.findViewById(R.id.toolbar);
        toolbar.setTitle(genre.getName());

        ((AppCompatActivity) mActivity).setSupportActionBar(toolbar);
        ((AppCompatActivity) mActivity).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        ((AppCompatActivity) mActivity).getSupportActionBar().setDisplayShowTitleEnabled(true);

        view.findViewById(R.id.play_btn).setOnClickListener(v -> {
            // Play starts from the first loaded song with the whole list as the queue, and does
            // nothing before any page has arrived.
            if (songArrayList.size() > 0) {
                ((HomeActivity) mActivity).onClickMusic(songArrayList.get(0), songArrayList, genre.getName());
            }
        });
    }

    private void initSongAdapter() {
        if (getView() == null) {
            return;
        }

        RecyclerView recyclerView = getView().findViewById(R.id.recyclerView);

        recyclerView.setHasFixedSize(true);
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(recyclerView.getContext(),
                DividerItemDecoration.VERTICAL);
        dividerItemDecoration.setDrawable(ContextCompat.getDrawable(mActivity, R.drawable.item_divider));
        recyclerView.addItemDecoration(dividerItemDecoration);
        recyclerView.setLayoutManager(new LinearLayoutManager(mActivity));

        // The adapter holds the same list object that generateSongs mutates, so notify calls alone
        // refresh it.
        songAdapter = new SongAdapter(mActivity, songArrayList, recyclerView, genre.getName());

        songAdapter.setOnLoadMoreListener(() -> {
            if (isAdded()) {
                // The offset is one less than the list size; for example, 41 entries give offset
                // 40.
                getSongs(getString(R.string.serverUrl), songArrayList.size() - 1, true);
            }
        });

        recyclerView.setAdapter(songAdapter);

        // The first page is always requested from the default server URL at offset 0.
        getSongs(getString(R.string.serverUrl), 0, true);

    }

    // fetch songs according to paging
    private void getSongs(String url, final int offset, final boolean needRetry) {
        try {
            HashMap<String, String> params = new HashMap<>();
            params.put("max", String.valueOf(max));
            params.put("offset", String.valueOf(offset));
            // genre must be non-null here, because getSongs is reached only through
            // initSongAdapter, its load-more listener, or the song retry view.
            params.put("genreId", genre.getId());

            String paramsStr = Utils.getParamsDataString(params);
            String finalUrl = url + getString(R.string.songsUrl);
            Utils.log("url: " + finalUrl + paramsStr);

            StringRequest postRequest = new StringRequest(Request.Method.GET, finalUrl + paramsStr,
                    response -> {
                        try {
                            Utils.log("response album detail: " + response);

                            JSONObject mObj = Utils.getJsonFromString(response);
                            if (mObj.has("data")) {
                                generateSongs(mObj.getJSONArray("data"));
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    },
                    error -> {
                        // Only network and timeout errors get a second try, against the URL
                        // getAvailableServerUrl picks given the failed one. Passing needRetry
                        // false stops further retries, and any other error goes straight to the
                        // failure view.
                        if (error instanceof NetworkError || error instanceof TimeoutError) {
                            //if network error or timeout, retry again with another url
                            if (needRetry) {
                                getSongs(Utils.getAvailableServerUrl(url, mActivity), offset, false);
                            } else {
                                initNoInternet(offset);
                            }
                        } else {
                            initNoInternet(offset);
                        }

                        error.printStackTrace();
                    }
            );
            postRequest.setTag(this);
            // Each attempt waits 10 seconds at first, with Volley's default retry count and
            // backoff on top of this fragment's own one-time server switch.
            postRequest.setRetryPolicy(new DefaultRetryPolicy(10000,
                    DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                    DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            MySingleton.getInstance(mActivity).addToRequestQueue(postRequest);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void generateSongs(JSONArray mArray) {

        // precaution for software crash
        if (!isAdded()) return;

        // One Realm transaction covers the whole page, and try-with-resources closes the instance
        // even when parsing throws.
        try (Realm realm = Realm.getDefaultInstance()) {
            realm.beginTransaction();
            for (int i = 0; i < mArray.length(); i++) {
                JSONObject mObj = mArray.getJSONObject(i);

                //dinleme, görkmeleri gosmek
                OfflineSong song = realm.where(OfflineSong.class)
                        .equalTo("id", mObj.getString("id"))
                        .equalTo("downloadStatus", "DOWNLOADED")
                        .findFirst();

                // A downloaded copy of the song puts its local path into the JSON as filePath
                // before Gson runs. The server's lCount and dCount values are saved onto the
                // stored record through setDinlemeSany and setGocurmeSany.
                if (song != null) {
                    mObj.put("filePath", song.getSongPath());
                    if (mObj.has("lCount")) {
                        song.setDinlemeSany(mObj.getString("lCount"));
                    }
                    if (mObj.has("dCount")) {
                        song.setGocurmeSany(mObj.getString("dCount"));
                    }
                }
            }
            realm.commitTransaction();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Parsing after the Realm pass makes the added filePath values part of each Song.
        Song[] songs = gson.fromJson(mArray.toString(), Song[].class);
        List<Song> myListData = new ArrayList<>(Arrays.asList(songs));

        // With more than two items, the last entry is dropped before appending. For example, 40
        // songs minus one leaves 39, and adding a page of 40 gives 79, so the insert is reported
        // at 79 - 40 = 39 for 40 items.
        if (songArrayList.size() > 2) {
            songArrayList.remove(songArrayList.size() - 1);
            songAdapter.notifyItemRemoved(songArrayList.size());
        }

        songArrayList.addAll(myListData);
        songAdapter.notifyItemRangeInserted(songArrayList.size() - mArray.length(), mArray.length());
        songAdapter.setLoading(false);
        // A full page of 40 keeps paging on, while a page of 25 ends it.
        songAdapter.setHasMoreData(mArray.length() >= max);

        getView().findViewById(R.id.progressBar).setVisibility(View.GONE);
    }

    // fetch genre details
    private void getGenreDetail(String url, final boolean needRetry) {
        String deviceId = Utils.getDeviceId(mActivity);

        HashMap<String, String> params = new HashMap<>();
        params.put("devId", deviceId);
        params.put("lang", Lingver.getInstance().getLanguage());

        try {
            String paramsStr = Utils.getParamsDataString(params);

            String finalUrl;
            // A known genre takes precedence over genreId, and with neither set no request is
            // made.
            if (this.genre != null) {
                finalUrl = url + getString(R.string.genreUrl) + "/" + this.genre.getId();
            } else if (genreId != null) {
                finalUrl = url + getString(R.string.genreUrl) + "/" + genreId;
            } else {
                return;
            }

            StringRequest postRequest = new StringRequest(Request.Method.GET, finalUrl + paramsStr,
                    response -> {
                        try {
                            Utils.log("response genre detail: " + response);

                            JSONObject mObj = Utils.getJsonFromString(response);
                            manageResponse(mObj);

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    },
                    error -> {

                        if (error instanceof NetworkError || error instanceof TimeoutError) {
                            //if network error or timeout, retry again with another url
                            if (Utils.isNetworkConnected(mActivity) && needRetry) {
                                getGenreDetail(Utils.getAvailableServerUrl(url, mActivity), false);
                            } else {
                                initNoInternet();
                            }
                        } else {
                            initNoInternet();
                        }

                        error.printStackTrace();
                    }
            ) {

                // Adds no request headers.
                @Override
                public Map<String, String> getHeaders() {
                    HashMap<String, String> headers = new HashMap<>();

                    return headers;
                }
            };
            postRequest.setTag(this);
            postRequest.setRetryPolicy(new DefaultRetryPolicy(10000,
                    DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                    DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            MySingleton.getInstance(mActivity).addToRequestQueue(postRequest);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void manageResponse(JSONObject mObj) {
        // precaution for software crash
        if (!isAdded()) return;

        ((HomeActivity) mActivity).hideKeyBoard();

        // genre is set before setupToolbar and initSongAdapter because both read it.
        this.genre = gson.fromJson(mObj.toString(), Genre.class);
        getView().findViewById(R.id.progressBar).setVisibility(View.GONE);

        setupToolbar();
        initSongAdapter();
    }

    private void initNoInternet(int offset) {
        // A failed page leaves paging open: the next scroll asks for it again.
        songAdapter.setLoading(false);
        if (getView() == null) {
            return;
        }

        // the no-internet view is shown only when the first page fails
        if (offset == 0) {
            ViewStub noInternetView = getView().findViewById(R.id.no_internet);
            // findViewById finds the stub only before it is inflated. After inflation the stub
            // leaves the layout and null comes back, so the saved view is shown again.
            if (noInternetView != null) {
                no_internet = noInternetView.inflate();
                // This variant retries songs from offset 0, while the no-argument initNoInternet
                // retries the genre fetch.
                no_internet.setOnClickListener(this::onClickRetrySongs);
            } else {
                no_internet.setVisibility(View.VISIBLE);
            }
        }

        getView().findViewById(R.id.progressBar).setVisibility(View.GONE);
    }

    /**
     * Failure path for the genre fetch. Unlike the song variant, it leaves the progress bar and
     * adapter untouched.
     */
    private void initNoInternet() {
        if (getView() == null) {
            return;
        }

        ViewStub noInternetView = getView().findViewById(R.id.no_internet);
        if (noInternetView != null) {
            no_internet = noInternetView.inflate();
            no_internet.setOnClickListener(this::onClickRetry);
        } else {
            no_internet.setVisibility(View.VISIBLE);
        }
    }

    public void onClickRetry(View view) {
        Utils.log("retry clicked");
        if (getView() == null) {
            return;
        }

        getView().findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
        no_internet.setVisibility(View.GONE);

        // Retry restarts from the default server URL with one more server switch allowed.
        getGenreDetail(getString(R.string.serverUrl), true);
    }

    public void onClickRetrySongs(View view) {
        Utils.log("retry clicked");
        if (getView() == null) {
            return;
        }

        getView().findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
        no_internet.setVisibility(View.GONE);

        // Retry requests the first page again, starting from whichever server
        // getAvailableServerUrl gives when there is no previous URL.
        getSongs(Utils.getAvailableServerUrl(null, mActivity), 0, true);
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // The menu is inflated into the layout's own toolbar rather than into the passed menu.
        Toolbar toolbar = getView().findViewById(R.id.toolbar);
        toolbar.inflateMenu(R.menu.main);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {

        // Handle item selection
        switch (item.getItemId()) {

            case android.R.id.home:
                // Skipped when the fragment is not attached, since getParentFragmentManager would
                // throw; the item is still reported as handled.
                if (isAdded()) {
                    getParentFragmentManager().popBackStackImmediate();
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

}
