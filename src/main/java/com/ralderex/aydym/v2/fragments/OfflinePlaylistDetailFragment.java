/*
 * Shows one stored offline playlist: a header with image, title and song count, and below it the
 * playlist's downloaded songs read from the Realm database. onCreate unpacks the Playlist
 * argument, then onViewCreated runs setupToolbar and after it initSongAdapter. Both use the shared
 * songArrayList: the play button reads it at click time, and the offline switch can empty it. The
 * switch starts checked. Turning it back on asks the host activity to download the playlist, for
 * premium profiles only and with a prompt off Wi-Fi. Turning it off deletes the playlist's song
 * files and Realm records.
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
import android.widget.ImageView;
import android.widget.TextView;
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
import androidx.fragment.app.FragmentTransaction;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.ralderex.aydym.R;
import com.ralderex.aydym.v2.activity.HomeActivity;
import com.ralderex.aydym.v2.adapters.SongAdapter;
import com.ralderex.aydym.v2.models.Playlist;
import com.ralderex.aydym.v2.models.Song;
import com.ralderex.aydym.v2.realmModels.OfflinePlaylist;
import com.ralderex.aydym.v2.realmModels.OfflineSong;
import com.ralderex.aydym.v2.utils.Utils;
import com.ralderex.utils.GlideApp;

import io.realm.Realm;
import io.realm.RealmResults;
import io.realm.Sort;

import java.io.File;
import java.util.ArrayList;

public class OfflinePlaylistDetailFragment extends Fragment {

    /**
     * Adapter built over songArrayList; the delete branch of the offline switch notifies it after
     * emptying that list.
     */
    private SongAdapter songAdapter;
    /**
     * Songs shown in the list and used as the play queue; initSongAdapter clears and refills this
     * same instance rather than replacing it, so the adapter and the play button see the same
     * contents.
     */
    private ArrayList<Song> songArrayList = new ArrayList<>();
    private static final String ARG_PLAYLIST = "playlist";
    private Playlist playlist;
    /**
     * Host activity, set in onAttach and reset to null in onDetach; several handlers below cast it
     * to HomeActivity or AppCompatActivity.
     */
    private FragmentActivity mActivity = null;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast throws ClassCastException if the fragment is attached to a context that is not
        // a FragmentActivity.
        mActivity = (FragmentActivity) context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mActivity = null;
    }

    public OfflinePlaylistDetailFragment() {
        // Required empty public constructor
    }

    /**
     * The playlist goes into the arguments bundle so it is restored when the framework recreates
     * the fragment through the empty constructor.
     */
    public static OfflinePlaylistDetailFragment newInstance(Playlist playlist) {
        OfflinePlaylistDetailFragment fragment = new OfflinePlaylistDetailFragment();
        Bundle args = new Bundle();
        args.putParcelable(ARG_PLAYLIST, playlist);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // Without arguments playlist stays null, and setupToolbar then returns before touching
            // any view.
            playlist = getArguments().getParcelable(ARG_PLAYLIST);
        }
    }

    /**
     * setHasOptionsMenu(true) is needed for onCreateOptionsMenu and onOptionsItemSelected below to
     * be called at all.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        setHasOptionsMenu(true);
        return inflater.inflate(R.layout.fragment_playlist_detail, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The header is set up before the list is loaded; the play button listener reads
        // songArrayList only when clicked, so it sees the songs loaded afterwards.
        setupToolbar();
        initSongAdapter();
    }

    private void setupToolbar() {

        // Both the inflated view and the unpacked playlist are required; if either is missing, no
        // header field or play button listener is set.
        if(getView() == null || playlist == null)
            return;

        View root = getView();
        Utils.log("setupToolbar");

        // The header image is loaded only when a URL exists. RGB_565 uses two bytes per pixel
        // instead of four. DiskCacheStrategy.DATA caches the original downloaded data rather than
        // the resized result.
        if (playlist.getImageUrl() != null) {
            ImageView toolbarImage = root.findViewById(R.id.image);
            GlideApp.with(root.getContext())
                    .load(playlist.getImageUrl())
                    .format(DecodeFormat.PREFER_RGB_565)
                    .diskCacheStrategy(DiskCacheStrategy.DATA)
                    .centerCrop()
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .into(toolbarImage);
        }

        // The toolbar becomes the activity's action bar, so the up arrow arrives as
        // android.R.id.home in onOptionsItemSelected.
        Toolbar toolbar = root.findViewById(R.id.toolbar);
        toolbar.setTitle(playlist.getName());

        ((AppCompatActivity) mActivity).setSupportActionBar(toolbar);
        ((AppCompatActivity) mActivity).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        ((AppCompatActivity) mActivity).getSupportActionBar().setDisplayShowTitleEnabled(true);

        // The count badge and its background appear only with at least one song and a non-null
        // duration; otherwise they keep the visibility set in the layout.
        if (playlist.getSongCount() > 0 && playlist.getDuration() != null) {
            TextView songCount = root.findViewById(R.id.playlist_song_count);
            // The format string receives the song count first and the duration text second.
            songCount.setText(String.format(getString(R.string.playlist_song_count), playlist.getSongCount(), playlist.getDuration()));
            songCount.setVisibility(View.VISIBLE);
            root.findViewById(R.id.playlist_song_count_bg).setVisibility(View.VISIBLE);
        }


        // Plays the first song with the whole list as the queue, tagged with the playlist name;
        // with an empty list a click does nothing.
        root.findViewById(R.id.play_btn).setOnClickListener(view -> {
            if (songArrayList.size() > 0) {
                ((HomeActivity) mActivity).onClickMusic(songArrayList.get(0), songArrayList, playlist.getName());
            }
        });

    }

    /**
     * Configures the RecyclerView, loads downloaded songs from Realm into songArrayList, attaches
     * the adapter, and wires the offline switch; it also hides the progress bar at the end.
     */
    private void initSongAdapter() {

        if (getView() == null)
            return;

        View root = getView();

        RecyclerView recyclerView = root.findViewById(R.id.recyclerView);
        recyclerView.setHasFixedSize(true);

        DividerItemDecoration itemDecor = new DividerItemDecoration(recyclerView.getContext(), DividerItemDecoration.VERTICAL);
        itemDecor.setDrawable(ContextCompat.getDrawable(mActivity, R.drawable.item_divider));
        recyclerView.addItemDecoration(itemDecor);

        recyclerView.setLayoutManager(new LinearLayoutManager(mActivity));


        // Emptying the list first keeps a repeated call from adding every song twice.
        songArrayList.clear();
        // The Realm instance is closed when the block ends, so every managed OfflineSong is turned
        // into a Song with createSong inside the block.
        try (Realm realm = Realm.getDefaultInstance()) {

            OfflinePlaylist offlinePlaylist = null;
            Utils.log("playlist: " + playlist.getPlaylistId()+ "  " + playlist.getId());

            // The stored record is matched against both of the playlist's ids. When playlistId is
            // set, the stored playlistId field is compared; otherwise the stored id field is.
            // findFirst returns null when nothing matches, and the list then stays empty.
            if (playlist.getPlaylistId() != null) {
                offlinePlaylist = realm.where(OfflinePlaylist.class).
                        equalTo("playlistId", playlist.getId()).or().equalTo("playlistId", playlist.getPlaylistId()).isNotNull("playlistId").findFirst();

            } else {
                offlinePlaylist = realm.where(OfflinePlaylist.class).
                        equalTo("id", playlist.getId()).or().equalTo("id", playlist.getPlaylistId()).isNotNull("id").findFirst();
            }


            if (offlinePlaylist != null) {

                Utils.log("playlist id: " + playlist.getId());
                Utils.log("user playlist id: " + playlist.getPlaylistId());

                // Songs come in ascending sortOrder. Only those whose status equals DOWNLOADED
                // (ignoring case) and that have a file path are listed, so unfinished downloads
                // are left out.
                RealmResults<OfflineSong> offlineSongs = offlinePlaylist.getOfflineSongs().sort("sortOrder", Sort.ASCENDING);
                for (OfflineSong offlineSong : offlineSongs) {
                    if (offlineSong.getDownloadStatus().equalsIgnoreCase("DOWNLOADED")
                            && offlineSong.getSongPath() != null)
                        songArrayList.add(offlineSong.createSong());
                }
            }

        } catch (Exception e) {
            // A failure while reading is only printed; the screen goes on with whatever songs were
            // added before it.
            e.printStackTrace();
        }

        // Kept for a download again after the list is emptied by a delete.
        final ArrayList<Song> playlistSongs = new ArrayList<>(songArrayList);
        // The adapter receives the same list instance that the switch handler later clears, plus
        // the RecyclerView and playlist name.
        songAdapter = new SongAdapter(mActivity, songArrayList, recyclerView, playlist.getName());
        songAdapter.setOffline(true);
        recyclerView.setAdapter(songAdapter);

        // The checked state is set before the listener is attached, so showing the switch as on
        // does not start a download.
        SwitchCompat offlineSwitch = getView().findViewById(R.id.offline_switch);
        offlineSwitch.setVisibility(View.VISIBLE);
        offlineSwitch.setChecked(true);
        // Checked asks for a download and unchecked deletes the stored playlist. Each
        // setChecked(false) call below re-enters this listener with isChecked false, so it runs
        // the delete branch.
        offlineSwitch.setOnCheckedChangeListener(((buttonView, isChecked) -> {
            Utils.log("checked: " + isChecked);
            if (isChecked) {

                // Without a network connection a toast is shown and the switch is turned back off.
                if (!Utils.isNetworkConnected(mActivity)) {

                    Toast.makeText(mActivity, getString(R.string.whoops), Toast.LENGTH_LONG).show();
                    buttonView.setChecked(false);
                    return;
                }

                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mActivity);
                // The profile type comes from the default shared preferences, with STANDARD when
                // it is absent; only PREMIUM, ignoring case, may download.
                String type = preferences.getString("profileType", "STANDARD");

                if (type.equalsIgnoreCase("PREMIUM")) {

                    // On Wi-Fi the download starts at once with the playlistSongs snapshot. On any
                    // other connection a non-cancelable dialog asks first, and its negative button
                    // turns the switch back off.
                    if (Utils.isConnectionWiFi(mActivity)) {
                        ((HomeActivity) mActivity).getSelectedPlaylist(playlist, playlistSongs);
                    } else {
                        new AlertDialog.Builder(mActivity)
                                .setTitle(getString(R.string.confirm))
                                .setCancelable(false)
                                .setMessage(getString(R.string.download_from_metered_connection_message))
                                .setPositiveButton(getString(R.string.ok), (dialog, which) ->
                                        ((HomeActivity) mActivity).getSelectedPlaylist(playlist, playlistSongs)
                                ).setNegativeButton(getString(R.string.cancell), (dialog, which) -> buttonView.setChecked(false))
                                .show();
                    }

                } else {
                    // Non-premium users get the switch turned off and the premium screen added
                    // over content_main. Because it goes on the back stack, pressing back removes
                    // it.
                    buttonView.setChecked(false);

                    ShowPremiumFragment showPremiumFragment = ShowPremiumFragment.newInstance();
                    FragmentTransaction fragmentTransaction = mActivity.getSupportFragmentManager().beginTransaction();
                    fragmentTransaction.addToBackStack(null);
                    fragmentTransaction.add(R.id.content_main, showPremiumFragment);
                    fragmentTransaction.commit();
                }

            } else {


                // Removal looks the record up by its id field only.
                try (Realm realm = Realm.getDefaultInstance()) {

                    OfflinePlaylist offlinePlaylist = realm.where(OfflinePlaylist.class).
                            equalTo("id", playlist.getId()).findFirst();

                    if (offlinePlaylist != null) {

                        // File deletion and record removal run in one Realm transaction; the
                        // result of File.delete is not checked, so records are removed even when a
                        // file remains.
                        realm.beginTransaction();
                        for (OfflineSong offlineSong : offlinePlaylist.getOfflineSongs()) {
                            String path = offlineSong.getSongPath();
                            if (path != null) {
                                new File(path).delete();
                            }
                        }

                        // The song records are removed before the playlist, because once
                        // deleteFromRealm runs the playlist object can no longer be read.
                        offlinePlaylist.getOfflineSongs().deleteAllFromRealm();
                        offlinePlaylist.deleteFromRealm();
                        realm.commitTransaction();
                        // Only the shown list is emptied; playlistSongs still holds the songs for
                        // a later re-download.
                        songArrayList.clear();
                        songAdapter.notifyDataSetChanged();
                    }
                    ((HomeActivity) mActivity).notifyService();

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }));

        // The progress bar is hidden only after the list and switch are ready.
        root.findViewById(R.id.progressBar).setVisibility(View.GONE);
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // getView() is assumed to be non-null here. The menu goes into this fragment's own
        // toolbar, and is cleared first so repeated calls do not stack duplicate items.
        Toolbar toolbar = getView().findViewById(R.id.toolbar);
        toolbar.getMenu().clear();
        toolbar.inflateMenu(R.menu.main);
        ((HomeActivity) mActivity).hideKeyBoard();
    }


    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // The up arrow pops the parent fragment manager's back stack. The isAdded check avoids
        // using a fragment manager after detach. True is returned either way, so the item counts
        // as handled.
        if (item.getItemId() == android.R.id.home) {

            if (isAdded()) {
                getParentFragmentManager().popBackStackImmediate();
            }

            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
