/*
 * Shows an artist's albums in a two-column grid, loading them from the server in pages of 40. The
 * artist comes in through the argument bundle that newInstance builds and onCreate reads. Once the
 * view exists, initAlbumAdapter binds the adapter to albumArrayList and requests the first page.
 * getAlbums queues a Volley GET whose callbacks send a parsed page to generateAlbums or a failure
 * to initNoInternet, and both of those clear the adapter's loading flag. Scrolling to the end asks
 * for the next page through the adapter's load-more listener.
 */
package com.ralderex.aydym.v2.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.toolbox.StringRequest;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.ralderex.aydym.R;
import com.ralderex.aydym.v2.adapters.AlbumAdapter;
import com.ralderex.aydym.v2.models.Album;
import com.ralderex.aydym.v2.models.Artist;
import com.ralderex.aydym.v2.utils.Utils;
import com.ralderex.utils.MySingleton;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A fragment showing the albums of an artist.
 */
public class ArtistAlbumListFragment extends  Fragment {
    // the fragment initialization parameter
    private static final String ARG_ARTIST = "param2";

    /**
     * Page size sent as the max parameter; a page shorter than this tells the adapter that no more
     * data remains.
     */
    private static final int max = 40;
    private Gson gson;
    private Artist artist;
    private AlbumAdapter albumAdapter;
    /**
     * The same list object is handed to AlbumAdapter in initAlbumAdapter, so every change made
     * here must be followed by a matching adapter notify call.
     */
    private ArrayList<Album> albumArrayList = new ArrayList<>();
    /**
     * Host activity, set in onAttach and cleared in onDetach; it is the Context for the layout
     * manager, the adapter and the Volley queue.
     */
    private FragmentActivity mActivity;
    /**
     * Full-screen error view, inflated from its ViewStub on the first failure of the first page
     * and then shown or hidden again on later failures and retries.
     */
    private View no_internet;

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public ArtistAlbumListFragment() {
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mActivity = (FragmentActivity) context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mActivity = null;
    }

    /**
     * The artist is stored under ARG_ARTIST so the fragment manager can recreate the fragment with
     * it; onCreate reads it back.
     */
    public static ArtistAlbumListFragment newInstance(Artist artist) {
        ArtistAlbumListFragment fragment = new ArtistAlbumListFragment();
        Bundle args = new Bundle();
        args.putParcelable(ARG_ARTIST, artist);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            artist = getArguments().getParcelable(ARG_ARTIST);
        }

        gson = new GsonBuilder().create();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_artist_song_list, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Called here rather than in onCreateView because initAlbumAdapter needs getView() to
        // return the inflated layout.
        initAlbumAdapter();
    }

    /**
     * Requests one page of this artist's albums. The adapter is marked loading before the request
     * is queued, and generateAlbums clears that flag.
     */
    private void getAlbums(String url, final int offset, boolean allowFallback) {
        try {
            albumAdapter.setLoading(true);

            // The query carries page size, start position and artist id, so artist must already
            // have been read from the arguments in onCreate.
            HashMap<String, String> params = new HashMap<>();
            params.put("max", String.valueOf(max));
            params.put("offset", String.valueOf(offset));
            params.put("artistId", artist.getId());

            String params_str = Utils.getParamsDataString(params);
            // The album path from resources is appended to the server root, and the encoded query
            // string follows it.
            url += getString(R.string.albumUrl);
            Utils.log("url: " + url+params_str);

            StringRequest stringRequest = new StringRequest(Request.Method.GET, url+params_str,
                    response -> {
                        try {
                            Utils.log("response artist album list: " + response);

                            JSONObject jsonObject = Utils.getJsonFromString(response);
                            // A body without a data array is handled the same way as a network
                            // failure.
                            if (jsonObject.has("data")) {
                                generateAlbums(jsonObject.getJSONArray("data"));
                            } else {
                                initNoInternet(offset);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            initNoInternet(offset);
                        }
                    }, error -> {
                        // Every error shows the no-internet state, so a retry is offered.
                        initNoInternet(offset);

                        error.printStackTrace();

                    });
            // Tagging the request with the fragment lets Volley's cancelAll(tag) drop all of this
            // fragment's pending requests together.
            stringRequest.setTag(this);
            // 10 second timeout, one retry, and a backoff multiplier of 1.0, so the retry gets the
            // same timeout.
            stringRequest.setRetryPolicy(new DefaultRetryPolicy(10000, 1, 1.0f));
            MySingleton.getInstance(mActivity).addToRequestQueue(stringRequest);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private void initAlbumAdapter() {
        if (getView() == null) {
            return;
        }

        RecyclerView recyclerView = getView().findViewById(R.id.recyclerView);
        recyclerView.setHasFixedSize(true);

        LinearLayoutManager linearLayoutManager = new GridLayoutManager(mActivity, 2);
        recyclerView.setLayoutManager(linearLayoutManager);

        this.albumAdapter = new AlbumAdapter(mActivity, albumArrayList, recyclerView);
        albumAdapter.setOnLoadMoreListener(() -> {
            if (isAdded()) {
                // The next page starts one below the list size; a list holding 41 entries sends
                // offset 40.
                getAlbums(getString(R.string.serverUrl), albumArrayList.size() - 1, true);
            }
        });
        recyclerView.setAdapter(albumAdapter);
        getAlbums(getString(R.string.serverUrl), 0, true);
    }

    private void generateAlbums(JSONArray array) {
        if (!isAdded()) {
            return;
        }

        // Gson maps the JSON array text straight into Album objects.
        Album[] pageItems = gson.fromJson(array.toString(), Album[].class);
        ArrayList<Album> temp = new ArrayList<>(Arrays.asList(pageItems));
        // When the list already holds more than two entries, its last entry is removed before the
        // page is appended, and the adapter is told which position went away.
        if (albumArrayList.size() > 2) {
            albumArrayList.remove(albumArrayList.size() - 1);
            albumAdapter.notifyItemRemoved(albumArrayList.size());
        }

        albumArrayList.addAll(temp);
        // The new page fills the tail; a page of 40 that grows the list from 40 to 80 is reported
        // as 40 items inserted at position 40.
        albumAdapter.notifyItemRangeInserted(albumArrayList.size()-array.length(), array.length());
        albumAdapter.setLoading(false);
        // A full page of 40 means another may follow, while 39 or fewer stops further load-more
        // requests.
        albumAdapter.setHasMoreData(array.length() >= max);

        getView().findViewById(R.id.progressBar).setVisibility(View.GONE);
    }

    private void initNoInternet(int offset) {
        // The flag is cleared before the view check so the adapter is not left loading when the
        // view is already gone.
        albumAdapter.setLoading(false);
        if (getView() == null) {
            return;
        }
        // Offset 0 means the first page failed and nothing is listed, so the whole screen shows
        // the error; a failed later page marks only the adapter's last row.
        if(offset == 0) {
            ViewStub stub = getView().findViewById(R.id.no_internet);
            if (stub != null) {
                // ViewStub.inflate replaces the stub in the layout, so later lookups return null
                // and the saved no_internet view is shown again instead.
                no_internet = stub.inflate();
                no_internet.setOnClickListener(this::onClickRetry);
            } else {
                no_internet.setVisibility(View.VISIBLE);
            }
        } else {
            albumAdapter.setNo_internet(true);
            // Redraws the last row so that it can show the error state.
            albumAdapter.notifyItemChanged(albumAdapter.getItemCount() - 1);
        }

        getView().findViewById(R.id.progressBar).setVisibility(View.GONE);
    }

    /**
     * Only the full-screen error view calls this, and that view appears only after the first page
     * fails, so loading restarts at offset 0.
     */
    public void onClickRetry(View v) {
        Utils.log("retry clicked");
        if (getView() == null) {
            return;
        }

        getView().findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
        no_internet.setVisibility(View.GONE);
        getAlbums(getString(R.string.serverUrl), 0, true);
    }
}
