/*
 * Lists downloaded single songs from Realm, newest first, with pull-to-refresh to reload them.
 * onViewCreated creates the adapter over an empty songArrayList and sets the refresh listener
 * before initSongAdapter fills the list. onRefresh clears that same list and fills it again. Realm
 * is opened in onCreate and closed in onDestroy, and the fragment is retained across configuration
 * changes.
 */
package com.ralderex.aydym.v2.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.ralderex.aydym.R;
import com.ralderex.aydym.v2.adapters.SongAdapter;
import com.ralderex.aydym.v2.models.Song;
import com.ralderex.aydym.v2.realmModels.OfflineSong;

import io.realm.Realm;
import io.realm.RealmResults;
import io.realm.Sort;

import java.util.ArrayList;

public class OfflineSongsFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {

    private SwipeRefreshLayout swipeRefreshLayout;
    private static final int max = 40;
    private SongAdapter songAdapter;
    /**
     * Shared with songAdapter. initSongAdapter appends to it and onRefresh empties it, both in
     * place, so the adapter sees each change after notifyDataSetChanged.
     */
    private ArrayList<Song> songArrayList;
    private FragmentActivity mActivity = null;
    private String mask;
    /**
     * Realm instance open between onCreate and onDestroy and queried by every reload.
     */
    private Realm realm;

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

    public OfflineSongsFragment() {
        // Required empty public constructor
    }

    public static OfflineSongsFragment newInstance() {
        return new OfflineSongsFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
        realm = Realm.getDefaultInstance();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_offline_songs, container, false);
    }


    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        RecyclerView recyclerView = view.findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(mActivity));
        recyclerView.setHasFixedSize(true);

        DividerItemDecoration itemDecor = new DividerItemDecoration(recyclerView.getContext(), DividerItemDecoration.VERTICAL);
        itemDecor.setDrawable(ContextCompat.getDrawable(mActivity, R.drawable.item_divider));
        recyclerView.addItemDecoration(itemDecor);

        // A new list and adapter are made for each view, because the retained fragment can outlive
        // its views.
        songArrayList = new ArrayList<>();
        songAdapter = new SongAdapter(mActivity, songArrayList, null, null);
        songAdapter.setOffline(true);
        recyclerView.setAdapter(songAdapter);

        swipeRefreshLayout = view.findViewById(R.id.swipeRefresh);
        swipeRefreshLayout.setOnRefreshListener(this);

        // Must run after songAdapter and swipeRefreshLayout are assigned, since initSongAdapter
        // uses both.
        initSongAdapter();

        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(mActivity);

        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "OFFLINE_SONG_LIST");
        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.VIEW_ITEM_LIST, bundle);
    }


    private void initSongAdapter() {

        if (getView() == null) {
            return;
        }

        // Only songs with status DOWNLOADED and inPlaylist false are listed, sorted by descending
        // createdAt. Songs that belong to a playlist are listed by the playlist screens instead.
        RealmResults<OfflineSong> results = realm.where(OfflineSong.class).
                equalTo("downloadStatus", "DOWNLOADED").
                equalTo("inPlaylist", false).
                sort("createdAt", Sort.DESCENDING).findAll();

        // Records without a file path are skipped. Songs are appended to the list, so callers
        // clear it first or entries repeat.
        for (OfflineSong offlineSong : results) {
            if (offlineSong.getSongPath() != null)
                songArrayList.add(offlineSong.createSong());
        }
        songAdapter.notifyDataSetChanged();

        // Stops the refresh spinner both after a pull-to-refresh and after the first load.
        swipeRefreshLayout.setRefreshing(false);
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        realm.close();
    }

    @Override
    public void onRefresh() {

        // Before onViewCreated the adapter is null, and a refresh request is ignored.
        if (songAdapter != null) {
            swipeRefreshLayout.setRefreshing(true);
            // The old rows are cleared and redrawn empty before the list is refilled from Realm.
            songArrayList.clear();
            songAdapter.notifyDataSetChanged();
            initSongAdapter();
        }
    }
}
