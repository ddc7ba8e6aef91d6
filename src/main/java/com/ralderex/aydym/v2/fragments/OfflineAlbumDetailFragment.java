/*
 * Shows the songs of one album stored on the device, read from Realm, and lets the user play them
 * or toggle the album's offline copy. The album comes in through newInstance as a Parcelable
 * argument and is read back in onCreate. onViewCreated then fills the toolbar and cover image and
 * builds the song list. songArrayList is shared by the play button, the SongAdapter and the delete
 * path, so clearing it empties both the list on screen and what play starts. Switching offline off
 * deletes the files and Realm rows. Switching it on asks HomeActivity to download again, after
 * network, account type and connection checks.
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
import android.widget.ImageView;
import android.widget.Toast;

import androidx.annotation.NonNull;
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
import com.ralderex.aydym.v2.models.Album;
import com.ralderex.aydym.v2.models.Song;
import com.ralderex.aydym.v2.realmModels.OfflineAlbum;
import com.ralderex.aydym.v2.realmModels.OfflineSong;
import com.ralderex.aydym.v2.utils.Utils;
import com.ralderex.utils.GlideApp;

import io.realm.Realm;
import io.realm.RealmResults;
import io.realm.Sort;

import java.io.File;
import java.util.ArrayList;

public class OfflineAlbumDetailFragment extends Fragment {

    /**
     * Bundle key that newInstance writes and onCreate reads.
     */
    private static final String ARG_ALBUM = "album";
    private Album album;
    private FragmentActivity mActivity;
    private SongAdapter songAdapter;

    private ArrayList<Song> songArrayList = new ArrayList<>();


    // Required empty public constructor
    public OfflineAlbumDetailFragment() {
    }


    /**
     * Factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @return A new instance of fragment OfflineAlbumDetailFragment.
     */
    public static OfflineAlbumDetailFragment newInstance(Album album) {
        OfflineAlbumDetailFragment fragment = new OfflineAlbumDetailFragment();
        Bundle args = new Bundle();
        // Passing the album through the arguments Bundle lets it survive fragment recreation;
        // onCreate restores it from there.
        args.putParcelable(ARG_ALBUM, album);
        fragment.setArguments(args);
        return fragment;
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


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without arguments, album stays null and setupToolbar returns early.
        if (getArguments() != null) {
            album = getArguments().getParcelable(ARG_ALBUM);
        }

    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup,
                             Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        return layoutInflater.inflate(R.layout.fragment_album_detail, viewGroup, false);
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        setupToolbar();
        initSongAdapter();
    }


    private void setupToolbar() {

        // Without a view or an album there is nothing to title or play.
        if (getView() == null || album == null) return;

        View view = getView();
        Utils.log("setupToolbar");

        if (album.getImageUrl() != null) {

            ImageView imageView = view.findViewById(R.id.image);

            // RGB_565 decoding uses half the memory per pixel of ARGB_8888. DATA caches the source
            // image on disk, and the cover fades in when loaded.
            GlideApp.with(view.getContext()).load(album.getImageUrl())
                    .format(DecodeFormat.PREFER_RGB_565)
                    .diskCacheStrategy(DiskCacheStrategy.DATA)
                    .centerCrop()
                    .transition(DrawableTransitionOptions.withCrossFade()).into(imageView);

        }

        Toolbar toolbar = view.findViewById(R.id.toolbar);
        toolbar.setTitle(album.getName());
        ((AppCompatActivity) mActivity).setSupportActionBar(toolbar);

        ((AppCompatActivity) mActivity).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        ((AppCompatActivity) mActivity).getSupportActionBar().setDisplayShowTitleEnabled(true);

        //setup play
        view.findViewById(R.id.play_btn).setOnClickListener(v -> {

            // Starts the first song and passes the whole list, with the album name as the source
            // label; with no downloaded songs the tap does nothing.
            if (songArrayList.size() > 0)
                ((HomeActivity) mActivity).onClickMusic(songArrayList.get(0), songArrayList, album.getName());

        });

    }


    private void initSongAdapter() {

        if (getView() == null) return;

        View view = getView();

        RecyclerView recyclerView = view.findViewById(R.id.recyclerView);
        recyclerView.setHasFixedSize(true);

        DividerItemDecoration itemDecorator = new DividerItemDecoration(recyclerView.getContext(), DividerItemDecoration.VERTICAL);

        itemDecorator.setDrawable(ContextCompat.getDrawable(mActivity, R.drawable.item_divider));
        recyclerView.addItemDecoration(itemDecorator);

        recyclerView.setLayoutManager(new LinearLayoutManager(mActivity));

        // Cleared so a second view creation on the same instance does not append the songs twice.
        songArrayList.clear();
        // try-with-resources closes this Realm instance when the query and copy loop end.
        try (Realm realm = Realm.getDefaultInstance()) {
            OfflineAlbum offlineAlbum = realm.where(OfflineAlbum.class).equalTo("id", album.getId()).findFirst();

            if (offlineAlbum != null) {
                //sort
                RealmResults<OfflineSong> realmResults = offlineAlbum.getOfflineSongs().sort("sortOrder", Sort.ASCENDING);

                for (OfflineSong offlineSong : realmResults) {
                    Utils.log("song playlist id: " + offlineSong.getPlaylistId());

                    // A song is listed only if its status is DOWNLOADED, in any letter case, and
                    // it has a file path.
                    if (offlineSong.getDownloadStatus().equalsIgnoreCase("DOWNLOADED")
                            && offlineSong.getSongPath() != null) {
                        songArrayList.add(offlineSong.createSong());
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Kept for a download again after the list is emptied by a delete.
        final ArrayList<Song> albumSongs = new ArrayList<>(songArrayList);
        // The adapter holds the same list object, so the delete branch's clear and
        // notifyDataSetChanged empty the screen.
        songAdapter = new SongAdapter(mActivity, songArrayList, recyclerView, album.getName());
        songAdapter.setOffline(true);
        recyclerView.setAdapter(songAdapter);

        SwitchCompat offlineSwitch = getView().findViewById(R.id.offline_switch);
        offlineSwitch.setVisibility(View.VISIBLE);
        // Checked before the listener is attached, so this initial state triggers neither a
        // download nor a delete.
        offlineSwitch.setChecked(true);
        offlineSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            Utils.log("checked: " + isChecked);

            if (isChecked) {

                // Without a network the switch is turned back off. That setChecked(false) calls
                // this listener again with false, so the delete branch below runs as well.
                if (!Utils.isNetworkConnected(mActivity)) {
                    Toast.makeText(mActivity, getString(R.string.whoops), Toast.LENGTH_LONG).show();
                    buttonView.setChecked(false);
                    return;
                }

                //download
                String profileType = PreferenceManager.getDefaultSharedPreferences(mActivity)
                        .getString("profileType", "STANDARD");

                // Only a PREMIUM profile type, in any letter case, may download; a missing value
                // counts as STANDARD.
                if (profileType.equalsIgnoreCase("PREMIUM")) {

                    // On Wi-Fi the download starts at once; on any other connection a
                    // non-cancellable dialog asks first, and Cancel turns the switch back off.
                    if (Utils.isConnectionWiFi(mActivity)) {
                        ((HomeActivity) mActivity).getSelectedAlbum(album, albumSongs);
                    } else {
                        //alert
                        new AlertDialog.Builder(mActivity).setTitle(getString(R.string.confirm))
                                .setCancelable(false)
                                .setMessage(getString(R.string.download_from_metered_connection_message))
                                .setPositiveButton(getString(R.string.ok), (dialog, which) -> {
                                    ((HomeActivity) mActivity).getSelectedAlbum(album, albumSongs);
                                }).setNegativeButton(getString(R.string.cancell), (dialog, which) -> {
                            buttonView.setChecked(false);
                        }).show();
                    }

                } else {
                    // Non-premium users get the switch reset and a premium screen added over
                    // content_main, which Back removes.
                    buttonView.setChecked(false);
                    ShowPremiumFragment premiumFragment = ShowPremiumFragment.newInstance();
                    FragmentTransaction fragmentTransaction = mActivity.getSupportFragmentManager().beginTransaction();
                    fragmentTransaction.addToBackStack(null);
                    fragmentTransaction.add(R.id.content_main, premiumFragment);
                    fragmentTransaction.commit();
                }

            } else {
                //delete
                try (Realm realm = Realm.getDefaultInstance()) {
                    OfflineAlbum offlineAlbum = realm.where(OfflineAlbum.class).equalTo("id", album.getId()).findFirst();

                    if (offlineAlbum != null) {

                        // All row deletions happen inside one transaction, committed after the
                        // files are removed.
                        realm.beginTransaction();

                        for (OfflineSong offlineSong : offlineAlbum.getOfflineSongs()) {

                            //delete from disk
                            String songPath = offlineSong.getSongPath();
                            // Each song's file is removed from disk before its row goes, while the
                            // path can still be read from the row.
                            if (songPath != null) new File(songPath).delete();
                        }

                        // The song objects are deleted from Realm, then the album row itself.
                        offlineAlbum.getOfflineSongs().deleteAllFromRealm();
                        offlineAlbum.deleteFromRealm();

                        realm.commitTransaction();
                        // Empties the shared list, so the adapter and the play button both see no
                        // songs.
                        songArrayList.clear();
                        songAdapter.notifyDataSetChanged();
                    }
                    ((HomeActivity) mActivity).notifyService();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });


        // The song list is built synchronously above, so the progress bar can be hidden right
        // away.
        getView().findViewById(R.id.progressBar).setVisibility(View.GONE);
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Items go into the toolbar's own menu, not the menu passed in. The toolbar menu is
        // cleared first so repeated calls do not duplicate them.
        Toolbar toolbar = getView().findViewById(R.id.toolbar);
        Menu toolbarMenu = toolbar.getMenu();
        toolbarMenu.clear();
        toolbar.inflateMenu(R.menu.menu_album_detail);
        ((HomeActivity) mActivity).hideKeyBoard();
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {

        int id = item.getItemId();

        // Up pops this screen; the share item hands the album to HomeActivity.
        if (id == android.R.id.home) {
            if (isAdded()) {
                getParentFragmentManager().popBackStackImmediate();
            }
            return true;
        } else if (id == R.id.action_share_album) {
            ((HomeActivity) mActivity).onShareAlbum(album);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }


}
