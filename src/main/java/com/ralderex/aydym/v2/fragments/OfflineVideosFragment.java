/*
 * Lists downloaded video clips from Realm, highest sortOrder first, turning each OfflineVideo into
 * a VideoClip for KlipAdapter. Realm is opened in onCreate and closed in onDestroy of this
 * retained fragment. onViewCreated builds the list and then logs a list-view event to Firebase
 * Analytics.
 */
package com.ralderex.aydym.v2.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.ralderex.aydym.R;
import com.ralderex.aydym.v2.adapters.KlipAdapter;
import com.ralderex.aydym.v2.models.VideoClip;
import com.ralderex.aydym.v2.realmModels.OfflineVideo;

import io.realm.Realm;
import io.realm.RealmResults;
import io.realm.Sort;

import java.util.ArrayList;

public class OfflineVideosFragment extends Fragment {

    private FragmentActivity mActivity = null;
    /**
     * Realm instance owned by this fragment, open from onCreate until onDestroy.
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

    public OfflineVideosFragment() {
        // Required empty public constructor
    }

    public static OfflineVideosFragment newInstance() {
        return new OfflineVideosFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // As a retained instance, the fragment keeps this Realm instance across configuration
        // changes instead of reopening it.
        setRetainInstance(true);
        realm = Realm.getDefaultInstance();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        return inflater.inflate(R.layout.fragment_offline_videos, container, false);
    }


    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        initKlipAdapter();

        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(mActivity);

        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "OFFLINE_KLIP_LIST");
        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.VIEW_ITEM_LIST, bundle);
    }


    private void initKlipAdapter() {

        if (getView() == null) {
            return;
        }

        RecyclerView recyclerView = getView().findViewById(R.id.recyclerView);

        recyclerView.setHasFixedSize(true);

        // Sorted by descending sortOrder; each record is converted with createVideoClip so the
        // adapter holds VideoClip models.
        RealmResults<OfflineVideo> offlineVideos = realm.where(OfflineVideo.class).sort("sortOrder", Sort.DESCENDING).findAll();
        ArrayList<VideoClip> videoClips = new ArrayList<>();
        for (OfflineVideo offlineVideo : offlineVideos) {
            videoClips.add(offlineVideo.createVideoClip());
        }

        // The adapter gets the converted list; no layout manager is set in this method.
        KlipAdapter klipAdapter = new KlipAdapter(mActivity, videoClips, null);
        recyclerView.setAdapter(klipAdapter);
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // Closes the Realm instance opened in onCreate.
        realm.close();
    }
}
