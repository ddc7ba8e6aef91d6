/*
 * Dialog that lists the current play queue and scrolls to the song now playing. newInstance puts
 * the song and the queue into the arguments, and onCreate unpacks them. onViewCreated builds a
 * SongAdapter over the queue. If the host is a HomeActivity with a pager adapter, the list is
 * labelled with the playlist name that pager adapter reports.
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
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.RecyclerView;

import com.ralderex.aydym.R;
import com.ralderex.aydym.v2.activity.HomeActivity;
import com.ralderex.aydym.v2.adapters.SongAdapter;
import com.ralderex.aydym.v2.models.Song;

import java.util.ArrayList;

public class PlaylistFragment extends DialogFragment {

    /**
     * Argument key for the current song.
     */
    private static final String ARG_PARAM1 = "param1";
    /**
     * Argument key for the queue list.
     */
    private static final String ARG_PARAM2 = "param2";

    private FragmentActivity mActivity = null;
    private Song currentSong;
    /**
     * Starts empty and is replaced by the queue from the arguments in onCreate.
     */
    private ArrayList<Song> songArrayList = new ArrayList<>();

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

    public PlaylistFragment() {
        // Required empty public constructor
    }

    /**
     * Both values are stored as parcelables in the arguments, so they are restored when the dialog
     * is recreated.
     */
    public static PlaylistFragment newInstance(Song item, ArrayList<Song> songArrayList) {
        PlaylistFragment fragment = new PlaylistFragment();
        Bundle args = new Bundle();
        args.putParcelable(ARG_PARAM1, item);
        args.putParcelableArrayList(ARG_PARAM2, songArrayList);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            currentSong = getArguments().getParcelable(ARG_PARAM1);
            songArrayList = getArguments().getParcelableArrayList(ARG_PARAM2);
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        return inflater.inflate(R.layout.fragment_playlist, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initRecyclerView();

    }

    private void initRecyclerView() {
        // Without a view there is nothing to fill, and the method returns.
        View root = getView();
        if (root == null)
            return;

        RecyclerView recyclerView = root.findViewById(R.id.playlist_recyclerview);
        DividerItemDecoration itemDecor = new DividerItemDecoration(recyclerView.getContext(), DividerItemDecoration.VERTICAL);
        itemDecor.setDrawable(ContextCompat.getDrawable(mActivity, R.drawable.item_divider));
        recyclerView.addItemDecoration(itemDecor);


        String playListName = null;
        // The playlist name is taken only when the host is a HomeActivity whose pager adapter
        // exists; otherwise the adapter is given null.
        if (mActivity instanceof HomeActivity && ((HomeActivity) mActivity).getPagerAdapter() != null) {
            playListName = ((HomeActivity) mActivity).getPagerAdapter().getPlayListName();

        }
        SongAdapter songAdapter = new SongAdapter(mActivity, songArrayList, null, playListName);
        recyclerView.setAdapter(songAdapter);

        // indexOf finds the current song with Song.equals. The list is scrolled so that row is
        // visible when the dialog opens.
        recyclerView.scrollToPosition(songArrayList.indexOf(currentSong));
    }
}
