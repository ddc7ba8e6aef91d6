/*
 * Lists the albums saved for offline use, read once from Realm when the view is created and handed
 * to an AlbumAdapter as plain Album objects. One Realm instance is opened in onCreate and kept for
 * the fragment's lifetime until onDestroy closes it. An analytics list-view event is logged each
 * time the view is built.
 */
package com.ralderex.aydym.v2.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.ralderex.aydym.R;
import com.ralderex.aydym.v2.adapters.AlbumAdapter;
import com.ralderex.aydym.v2.models.Album;
import com.ralderex.aydym.v2.realmModels.OfflineAlbum;

import io.realm.Realm;
import io.realm.RealmResults;
import io.realm.Sort;

import java.util.ArrayList;

public class OfflineAlbumsFragment extends Fragment {

    private FragmentActivity mActivity;
    private Realm realm;


    // Required empty public constructor
    public OfflineAlbumsFragment() {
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

    public static OfflineAlbumsFragment newInstance() {
        return new OfflineAlbumsFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A retained instance runs onCreate and onDestroy only once across configuration changes,
        // so the Realm opened here spans every recreated view.
        setRetainInstance(true);
        realm = Realm.getDefaultInstance();
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup,
                             Bundle savedInstanceState) {
        return layoutInflater.inflate(R.layout.fragment_offline_albums, viewGroup, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        initAlbumAdapter();

        // Logged on every view creation, with OFFLINE_ALBUMS_LIST as the item id.
        FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(mActivity);
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "OFFLINE_ALBUMS_LIST");
        firebaseAnalytics.logEvent(FirebaseAnalytics.Event.VIEW_ITEM_LIST, bundle);
    }


    private void initAlbumAdapter() {

        if (getView() == null) return;

        RecyclerView recyclerView = getView().findViewById(R.id.recyclerView);
        recyclerView.setHasFixedSize(true);

        // Albums with the highest sortOrder come first.
        RealmResults<OfflineAlbum> realmResults = realm.where(OfflineAlbum.class)
                .sort("sortOrder", Sort.DESCENDING)
                .findAll();

        ArrayList<Album> albumArrayList = new ArrayList<>();

        // The list is a one-time copy; Realm changes made later show up only when the view is
        // created again.
        for (OfflineAlbum offlineAlbum : realmResults) {
            albumArrayList.add(offlineAlbum.createAlbum());
        }

        AlbumAdapter albumAdapter = new AlbumAdapter(mActivity, albumArrayList, null);
        recyclerView.setAdapter(albumAdapter);


    }


    @Override
    public void onDestroy() {
        super.onDestroy();

        // Closes the instance opened in onCreate; the pair runs once for the retained fragment.
        realm.close();
    }

}
