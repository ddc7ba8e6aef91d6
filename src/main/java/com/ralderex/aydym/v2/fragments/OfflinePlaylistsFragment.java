/*
 * Lists every offline playlist stored in Realm, highest sortOrder first, turning each record into
 * a Playlist for PlaylistAdapter. The fragment opens one Realm instance in onCreate and closes it
 * in onDestroy. Because the instance is retained, that pairing happens once for the fragment
 * rather than once per view. onViewCreated builds the list and then logs a list-view event to
 * Firebase Analytics.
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
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.ralderex.aydym.R;
import com.ralderex.aydym.v2.adapters.PlaylistAdapter;
import com.ralderex.aydym.v2.models.Playlist;
import com.ralderex.aydym.v2.realmModels.OfflinePlaylist;

import io.realm.Realm;
import io.realm.RealmResults;
import io.realm.Sort;

import java.util.ArrayList;

public class OfflinePlaylistsFragment extends Fragment {

    private FragmentActivity mActivity = null;
    /**
     * Realm instance owned by this fragment, usable only between onCreate and onDestroy;
     * initPlaylistAdapter queries through it.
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

    public OfflinePlaylistsFragment() {
        // Required empty public constructor
    }

    public static OfflinePlaylistsFragment newInstance() {
        return new OfflinePlaylistsFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A retained instance is not destroyed and recreated on configuration changes, so
        // onCreate, onDestroy and the Realm open and close are not repeated then.
        setRetainInstance(true);
        realm = Realm.getDefaultInstance();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        return inflater.inflate(R.layout.fragment_offline_playlists, container, false);
    }


    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The list is built before the analytics event is logged; initPlaylistAdapter returns
        // without doing anything if the view is missing.
        initPlaylistAdapter();

        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(mActivity);

        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "OFFLINE_PLAYLIST_LIST");
        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.VIEW_ITEM_LIST, bundle);
    }


    private void initPlaylistAdapter() {

        if (getView() == null) {
            return;
        }

        RecyclerView recyclerView = getView().findViewById(R.id.recyclerView);

        recyclerView.setHasFixedSize(true);

        DividerItemDecoration itemDecor = new DividerItemDecoration(recyclerView.getContext(), DividerItemDecoration.VERTICAL);
        itemDecor.setDrawable(ContextCompat.getDrawable(mActivity, R.drawable.item_divider));
        recyclerView.addItemDecoration(itemDecor);

        // Records are ordered by descending sortOrder; each is converted with createPlaylist, so
        // the adapter is given Playlist models rather than the live results.
        RealmResults<OfflinePlaylist> offlinePlaylists = realm.where(OfflinePlaylist.class).sort("sortOrder", Sort.DESCENDING).findAll();
        ArrayList<Playlist> playlists = new ArrayList<>();
        for (OfflinePlaylist playlist : offlinePlaylists) {
            playlists.add(playlist.createPlaylist());
        }

        // A fresh list and adapter are built for each created view.
        PlaylistAdapter playlistAdapter = new PlaylistAdapter(mActivity, playlists, null);
        recyclerView.setAdapter(playlistAdapter);
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // The Realm instance opened in onCreate is closed here; the RealmResults queried through
        // it cannot be read after this point.
        realm.close();
    }
}
