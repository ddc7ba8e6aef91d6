/*
 * Lists one artist's songs in a vertical list with dividers, loading pages of 40 by artistId.
 * Before a page is parsed, generateSongs looks up each song in the local Realm store in one
 * transaction. For each song recorded as downloaded, it writes the file path into the JSON and
 * stores the server's lCount and dCount on the saved record. The page is then parsed by Gson and
 * appended to songArrayList, which SongAdapter shares. A first page that fails, lacks data or
 * cannot be read shows a retry view; network and timeout errors first retry on a fallback server.
 */
package com.ralderex.aydym.v2.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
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
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.ralderex.aydym.R;
import com.ralderex.aydym.v2.adapters.SongAdapter;
import com.ralderex.aydym.v2.models.Artist;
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

public class ArtistSongListFragment extends Fragment {
    /**
     * Bundle key for the Artist passed in through newInstance.
     */
    private static final String ARG_ARTIST = "param2";
    private Gson gson;
    private Artist artist;
    /**
     * Only appended to here, with each change reported to SongAdapter in generateSongs.
     */
    private ArrayList<Song> songArrayList = new ArrayList<>();
    private SongAdapter songAdapter;
    private FragmentActivity mActivity;
    /**
     * Page size; a reply with at least this many songs marks more data as available.
     */
    private static final int max = 40;
    private View no_internet;

    public ArtistSongListFragment() {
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
    /**
     * Stores the artist in the arguments so onCreate can restore it after the system recreates the
     * fragment.
     */
    public static ArtistSongListFragment newInstance(Artist artist) {
        ArtistSongListFragment fragment = new ArtistSongListFragment();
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
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_artist_song_list, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initSongAdapter();
    }

    private void getSongs(String serverUrl, final int offset, boolean loadAvailableUrl) {
        try {
            songAdapter.setLoading(true);
            HashMap<String, String> params = new HashMap<>();
            params.put("max", String.valueOf(max));
            params.put("offset", String.valueOf(offset));
            // Requires the artist from newInstance; its id filters the songs endpoint.
            params.put("artistId", artist.getId());

            String dataParams = Utils.getParamsDataString(params);

            String url = serverUrl + getString(R.string.songsUrl);
            Utils.log("url: " + url + dataParams);
            StringRequest stringRequest = new StringRequest(Request.Method.GET, url + dataParams,
                    response -> {
                        try {
                            Utils.log("response artist song list: " + response);
                            JSONObject jsonObject = Utils.getJsonFromString(response);
                            // A reply without data, or one that fails to parse, goes to
                            // initNoInternet. That ends loading and, on the first page, shows the
                            // retry view.
                            if(jsonObject.has("data")) {
                                JSONArray dataArray = jsonObject.getJSONArray("data");
                                generateSongs(dataArray);
                            } else
                                initNoInternet(offset);
                        } catch (Exception e) {
                            e.printStackTrace();
                            initNoInternet(offset);
                        }
                    },
                    error -> {
                        // A network or timeout failure retries once on the server
                        // Utils.getAvailableServerUrl returns, then shows the retry view. Other
                        // errors show the retry view at once.
                        if(error instanceof NetworkError || error instanceof TimeoutError) {
                            if(loadAvailableUrl)
                                getSongs(Utils.getAvailableServerUrl(serverUrl, mActivity), offset, false);
                            else
                                initNoInternet(offset);
                        } else
                            initNoInternet(offset);
                        error.printStackTrace();
                    }
            );
            // Tagged with this fragment for Volley's cancelAll(tag); each attempt waits up to
            // 10,000 ms with the default retries and backoff.
            stringRequest.setTag(this);
            int socketTimeout = 10000;
            DefaultRetryPolicy policy = new DefaultRetryPolicy(socketTimeout,
                    DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                    DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
            stringRequest.setRetryPolicy(policy);
            MySingleton.getInstance(mActivity).addToRequestQueue(stringRequest);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void initSongAdapter(){
        if(getView() == null) return;

        RecyclerView recyclerView = getView().findViewById(R.id.recyclerView);
        recyclerView.setHasFixedSize(true);
        // Draws the item_divider drawable between the rows of the vertical list.
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(
                recyclerView.getContext(), DividerItemDecoration.VERTICAL);
        dividerItemDecoration.setDrawable(ContextCompat.getDrawable(mActivity, R.drawable.item_divider));
        recyclerView.addItemDecoration(dividerItemDecoration);
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(mActivity);
        recyclerView.setLayoutManager(layoutManager);
        // The adapter also receives the artist's name.
        songAdapter = new SongAdapter(mActivity, songArrayList, recyclerView, artist.getName());
        // Runs only while added, since getString needs a host. The offset is the list size minus
        // one, so 41 entries request offset 40.
        songAdapter.setOnLoadMoreListener(() -> {
            if(isAdded())
                getSongs(getString(R.string.serverUrl), songArrayList.size() - 1, true);
        });
        recyclerView.setAdapter(songAdapter);
        getSongs(getString(R.string.serverUrl), 0, true);
    }

    private void generateSongs(JSONArray jsonArray) {
        // Ignores replies that arrive after the fragment has left its activity.
        if(!isAdded()) return;

        // try-with-resources closes the Realm instance, and all record updates for the page commit
        // in one transaction.
        try( Realm offlineRealm = Realm.getDefaultInstance() ){
            offlineRealm.beginTransaction();
            for(int i = 0; i < jsonArray.length(); ++i){
                JSONObject songObject = jsonArray.getJSONObject(i);
                // Matches by id, and only records whose downloadStatus is DOWNLOADED; songs that
                // are not downloaded pass through unchanged.
                OfflineSong offlineSong = offlineRealm.where(OfflineSong.class)
                        .equalTo("id", songObject.getString("id"))
                        .equalTo("downloadStatus", "DOWNLOADED")
                        .findFirst();
                if(offlineSong != null){
                    // The local path is written into the JSON object before Gson parses the array
                    // below.
                    songObject.put("filePath", offlineSong.getSongPath());
                    // Server counts, when present, overwrite the stored ones on the saved record.
                    if(songObject.has("lCount"))
                        offlineSong.setDinlemeSany(songObject.getString("lCount"));
                    if(songObject.has("dCount"))
                        offlineSong.setGocurmeSany(songObject.getString("dCount"));
                }
            }
            offlineRealm.commitTransaction();
        }catch (Exception e){
            e.printStackTrace();
        }


        Song [] pageSongs = gson.fromJson(jsonArray.toString(), Song[].class);
        List<Song> songs = new ArrayList<>(Arrays.asList(pageSongs));
        // Removes the last entry, the one the load-more offset leaves out, before appending.
        if(songArrayList.size() > 2){
            songArrayList.remove(songArrayList.size() - 1);
            songAdapter.notifyItemRemoved(songArrayList.size());
        }
        songArrayList.addAll(songs);
        // With 40 entries and a 40-song page, the insert starts at position 40 with count 40.
        songAdapter.notifyItemRangeInserted(songArrayList.size() - jsonArray.length(), jsonArray.length());
        songAdapter.setLoading(false);
        songAdapter.setHasMoreData(jsonArray.length() >= max);
        getView().findViewById(R.id.progressBar).setVisibility(View.GONE);
    }

    private void initNoInternet(int offset) {
        // Loading ends before the view check, so it ends even when the view is gone.
        songAdapter.setLoading(false);
        if (getView() == null) return;

        // Only a failed first page shows the retry view. A later failure hides the progress bar
        // and clears loading.
        if(offset == 0){
            ViewStub viewStub = getView().findViewById(R.id.no_internet);
            // The stub exists only until it is first inflated; after that, the view inflated
            // earlier, if any, is shown again.
            if (viewStub != null) {
                no_internet = viewStub.inflate();
                no_internet.setOnClickListener(this::onClickRetry);
            } else
                if(no_internet != null) no_internet.setVisibility(View.VISIBLE);
        }
        getView().findViewById(R.id.progressBar).setVisibility(View.GONE);
    }

    public void onClickRetry(View view){
        Utils.log("retry clicked");
        if (getView() == null) return;
        getView().findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
        no_internet.setVisibility(View.GONE);
        // Reloads from offset 0 on the default server, with one fallback allowed.
        getSongs(getString(R.string.serverUrl), 0, true);
    }
}
