/*
 * Plays songs passed in the hosting activity's intent and shows them as Leanback media rows under
 * a fixed header. onCreate reads either a list under "songs" or a single "song", turns each into
 * MediaMetaData for the MusicMediaPlayerGlue, and starts playback. Only the list form builds rows
 * and attaches playlist and favorite actions. The glue is opened for service callbacks in onStart,
 * released in onStop and closed in onDestroy. Clicking a song row's body plays that song through
 * the same glue, and the static firstRowView is shared by every instance and cleared on destroy.
 */
package com.ralderex.aydym.v2.tv.music;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.widget.TextView;

import androidx.leanback.app.PlaybackSupportFragment;
import androidx.leanback.app.PlaybackSupportFragmentGlueHost;
import androidx.leanback.widget.AbstractMediaItemPresenter;
import androidx.leanback.widget.AbstractMediaListHeaderPresenter;
import androidx.leanback.widget.ArrayObjectAdapter;
import androidx.leanback.widget.BaseOnItemViewClickedListener;
import androidx.leanback.widget.ClassPresenterSelector;
import androidx.leanback.widget.MultiActionsProvider.MultiAction;
import androidx.leanback.widget.Presenter;
import androidx.leanback.widget.PresenterSelector;
import androidx.leanback.widget.RowPresenter;

import com.ralderex.aydym.R;
import com.ralderex.aydym.v2.models.Song;
import com.ralderex.aydym.v2.utils.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * A playback fragment that lists the given songs as rows and plays the selected one.
 */
public class MusicConsumptionExampleFragment extends PlaybackSupportFragment implements
        BaseOnItemViewClickedListener {

    private static final String TAG = "MusicConsumptionExampleFragment";

    /**
     * Ids given to each song's two MultiAction buttons, so a click handler can tell them apart.
     */
    private static final int FAVORITE_ACTION_ID = 1;
    private static final int PLAYLIST_ACTION_ID = 0;

    private ArrayObjectAdapter mRowsAdapter;

    private MusicMediaPlayerGlue mGlue;

    /**
     * Static, so it outlives a single fragment instance; SongPresenter fills it on a bind and
     * onDestroy resets it to null.
     */
    private static TextView firstRowView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The glue is created and hosted before any intent data is read, because both branches
        // below hand it metadata and start playback.
        mGlue = new MusicMediaPlayerGlue(getActivity());
        mGlue.setHost(new PlaybackSupportFragmentGlueHost(this));

        // The list extra wins over the single-song extra; if neither is present the glue stays
        // idle and no rows are added.
        ArrayList<Song> selectedSongs = getActivity().getIntent().getParcelableArrayListExtra("songs");
        Song song = getActivity().getIntent().getParcelableExtra("song");


        if (selectedSongs != null) {

            Utils.log("song arraylist: " + selectedSongs.size());

            Resources resources = getActivity().getResources();

            for (Song selectedSong : selectedSongs) {
                // Fresh action objects for each song, so every row keeps its own toggle index;
                // drawable index 0 is the outline icon and index 1 the filled one.
                final MultiAction playlistAction = new MultiAction(PLAYLIST_ACTION_ID);
                final MultiAction favoriteAction = new MultiAction(FAVORITE_ACTION_ID);
                Drawable[] playlistDrawables = new Drawable[2];
                Drawable[] favoriteDrawables = new Drawable[2];

                playlistDrawables[0] = resources
                        .getDrawable(R.drawable.ic_playlist_add_white_24dp, getActivity().getTheme());
                playlistDrawables[1] = resources
                        .getDrawable(R.drawable.ic_playlist_add_filled_24dp, getActivity().getTheme());
                playlistAction.setDrawables(playlistDrawables);

                favoriteDrawables[0] = resources
                        .getDrawable(R.drawable.ic_favorite_border_white_24dp, getActivity().getTheme());
                favoriteDrawables[1] = resources
                        .getDrawable(R.drawable.ic_favorite_filled_24dp, getActivity().getTheme());
                favoriteAction.setDrawables(favoriteDrawables);

                selectedSong.setMediaRowActions(new MultiAction[]{playlistAction, favoriteAction});
            }

            // Metadata order matches selectedSongs, so the glue's list lines up with the song rows
            // added after the header.
            List<MediaMetaData> mediaMetaDataList = new ArrayList<>();
            for (Song selectedSong : selectedSongs) {
                // Convert each Song object into a format MusicMediaPlayerGlue can process.
                mediaMetaDataList.add(createMetaDataFromSong(selectedSong));
            }

            mGlue.setMediaMetaDataList(mediaMetaDataList);

            // Inflates each song into a different row.
            addPlaybackControlsRow(selectedSongs);

            // Starts playback of the selected song, or of the first one if none is selected
            int selectedPos = getActivity().getIntent().getIntExtra("selected_index", 0);

            // An absent extra defaults to 0, and any negative index falls back to the first song;
            // for example selected_index 2 starts the third song and -1 starts the first.
            Song startSong = selectedPos > -1 ? selectedSongs.get(selectedPos) : selectedSongs.get(0);

            mGlue.prepareAndPlay(getUri(startSong));
        } else if (song != null) {
            List<MediaMetaData> mediaMetaDataList = new ArrayList<>();

            mediaMetaDataList.add(createMetaDataFromSong(song));
            mGlue.setMediaMetaDataList(mediaMetaDataList);
            // In the single-song case no adapter or rows are set, so only playback of that song
            // happens.
            mGlue.prepareAndPlay(getUri(song));
        }
    }
        @Override
        public void onDestroy() {
            super.onDestroy();
            // Closes the glue created in onCreate; clearing the static view lets the next instance
            // capture its own first row.
            mGlue.close();
            firstRowView = null;
        }

        @Override
        public void onPause() {
            super.onPause();
            Log.d("MusicService","onPause called.");
        }

        @Override
        public void onStart() {
            super.onStart();
            Log.d("MusicService","onStart called.");
            // Paired with releaseServiceCallback in onStop, so the glue holds the service callback
            // only while the fragment is started.
            mGlue.openServiceCallback();
        }

        @Override
        public void onStop() {
            Log.d("MusicService","onStop called.");
            super.onStop();
            // Progress updates are switched off before the service callback is released.
            mGlue.enableProgressUpdating(false);
            mGlue.releaseServiceCallback();
        }

    /**
     * Builds an adapter whose first item is a TrackListHeader followed by every song;
     * ClassPresenterSelector picks a presenter by item class, so the header uses
     * TrackListHeaderPresenter and songs go through SongPresenterSelector.
     */
    private void addPlaybackControlsRow(List<Song> songList) {
        SongPresenterSelector songPresenterSelector = new SongPresenterSelector();
        songPresenterSelector.setSongPresenterRegular(new SongPresenter(
                getActivity(), R.style.Theme_Example_LeanbackMusic_RegularSongNumbers));
        songPresenterSelector
                .setSongPresenterFavorite(new SongPresenter(getActivity(),
                        R.style.Theme_Example_LeanbackMusic_FavoriteSongNumbers));
        ClassPresenterSelector rowsPresenter = new ClassPresenterSelector()
                .addClassPresenterSelector(Song.class, songPresenterSelector)
                .addClassPresenter(TrackListHeader.class, new TrackListHeaderPresenter());
        mRowsAdapter = new ArrayObjectAdapter(rowsPresenter);
        mRowsAdapter.add(new TrackListHeader());
        // Inserting at size(), which is 1 after the header, keeps the header at position 0 and the
        // songs in their given order.
        mRowsAdapter.addAll(mRowsAdapter.size(), songList);
        setAdapter(mRowsAdapter);
        setOnItemViewClickedListener(this);
    }

    /**
     * Only Song rows react; a MultiAction item is a press on one of the row's action buttons,
     * while a null item is handled as a click on the song itself.
     */
    @Override
    public void onItemClicked(Presenter.ViewHolder itemViewHolder, Object item,
                              RowPresenter.ViewHolder rowViewHolder, Object row) {
        if (row instanceof Song) {
            Song song = (Song) row;
            AbstractMediaItemPresenter.ViewHolder songRow = (AbstractMediaItemPresenter.ViewHolder) rowViewHolder;
            if (item instanceof MultiAction) {
                MultiAction action = (MultiAction) item;
                action.getId();
            } else if (item == null) {
                // Plays the clicked song immediately
                onSongDetailsClicked(song);
            }
        }
    }


    public void onSongDetailsClicked(Song song) {
        mGlue.prepareAndPlay(getUri(song));
    }

    /**
     * Parses the song's URL string as given; Uri.parse does not validate it.
     */
    private Uri getUri(Song song){
        return Uri.parse(song.getSongUrl());
    }

    /**
     * Copies title, artist, source URI and duration in milliseconds into the form the glue's
     * metadata list uses.
     */
    private MediaMetaData createMetaDataFromSong(Song song)
    {
        MediaMetaData metaData = new MediaMetaData();
        metaData.setMediaTitle(song.getName());
        metaData.setMediaArtistName(song.getArtistName());
        metaData.setMediaSourceUri(getUri(song));
        metaData.setMediaDuration(song.getDurationInMs());
        return metaData;
    }

    /* Class Definitions */
    static class TrackListHeaderPresenter extends AbstractMediaListHeaderPresenter {

        @Override
        protected void onBindMediaListHeaderViewHolder(ViewHolder vh, Object item) {
            // Every header shows the fixed text Tracklist, whatever item is bound.
            vh.getHeaderView().setText("Tracklist");
        }
    }

    /**
     * Both presenters are reported by getPresenters, but getPresenter returns the regular one for
     * every item, so all song rows use the regular number style.
     */
    static class SongPresenterSelector extends PresenterSelector {
        Presenter mRegularPresenter;
        Presenter mFavoritePresenter;

        public SongPresenterSelector setSongPresenterRegular(Presenter presenter) {
            this.mRegularPresenter = presenter;
            return this;
        }

        public SongPresenterSelector setSongPresenterFavorite(Presenter presenter) {
            this.mFavoritePresenter = presenter;
            return this;
        }

        @Override
        public Presenter[] getPresenters() {
            return new Presenter[]{mRegularPresenter, mFavoritePresenter};
        }

        @Override
        public Presenter getPresenter(Object item) {
            return mRegularPresenter;
        }
    }


    static class SongPresenter extends AbstractMediaItemPresenter {

        SongPresenter() {
        }

        SongPresenter(Context context, int themeResId) {
            super(themeResId);
            // Turns on a separator line between consecutive media rows.
            setHasMediaRowSeparator(true);
        }

        @Override
        protected void onBindMediaDetails(ViewHolder vh, Object item) {
            Song song = (Song) item;
            // Static field, so it keeps the first name view bound since onDestroy last cleared it.
            // Later binds never replace it.
            if (firstRowView == null) {
                firstRowView = vh.getMediaItemNameView();
            }

            // For example, a song named Intro by Band is shown as Intro / Band.
            String name = song.getName() + " / " + song.getArtistName();
            vh.getMediaItemNameView().setText(name);

            vh.getMediaItemDurationView().setText(song.getDuration());
            Context context = vh.getMediaItemNumberView().getContext();
            // Text appearances are reapplied on every bind because view holders are reused across
            // rows.
            vh.getMediaItemNumberView().setTextAppearance(context,
                    R.style.TextAppearance_Leanback_PlaybackMediaItemNumber);
            vh.getMediaItemNameView().setTextAppearance(context,
                    R.style.TextAppearance_Leanback_PlaybackMediaItemName);
            vh.getMediaItemDurationView().setTextAppearance(context,
                    R.style.TextAppearance_Leanback_PlaybackMediaItemDuration);
        }
    }
}
