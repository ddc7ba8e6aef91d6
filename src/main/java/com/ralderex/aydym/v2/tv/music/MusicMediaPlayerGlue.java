package com.ralderex.aydym.v2.tv.music;

import android.content.Context;
import android.net.Uri;

import androidx.leanback.media.PlaybackTransportControlGlue;
import androidx.leanback.media.PlayerAdapter;

import com.ralderex.aydym.v2.tv.adapters.ExoPlayerAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Plays song URIs in-process through an ExoPlayerAdapter. The player stands in for a music
 * service: it keeps playing while the screen is stopped, and only the link from the player to
 * these controls (the "service callback") is released and opened again.
 */
public class MusicMediaPlayerGlue extends PlaybackTransportControlGlue<ExoPlayerAdapter> {

    private final PlayerAdapter.Callback mControlsCallback;
    private List<MediaMetaData> mMediaMetaDataList = new ArrayList<>();

    public MusicMediaPlayerGlue(Context context) {
        super(context, new ExoPlayerAdapter(context));
        // The callback the base glue set on the adapter in its constructor.
        mControlsCallback = getPlayerAdapter().getCallback();
    }

    public void setMediaMetaDataList(List<MediaMetaData> mediaMetaDataList) {
        mMediaMetaDataList = mediaMetaDataList;
    }

    /**
     * Title and artist come from the metadata entry with this URI; a URI not in the list plays
     * with neither.
     */
    public void prepareAndPlay(Uri uri) {
        MediaMetaData metaData = null;
        for (MediaMetaData item : mMediaMetaDataList) {
            if (uri.equals(item.getMediaSourceUri())) {
                metaData = item;
                break;
            }
        }
        setTitle(metaData != null ? metaData.getMediaTitle() : null);
        setSubtitle(metaData != null ? metaData.getMediaArtistName() : null);
        getPlayerAdapter().setDataSource(uri);
        play();
    }

    /**
     * Stops and frees the player; the glue cannot play afterwards.
     */
    public void close() {
        getPlayerAdapter().release();
    }

    /**
     * Links the player to the controls again and brings them up to date with what happened
     * meanwhile.
     */
    public void openServiceCallback() {
        ExoPlayerAdapter adapter = getPlayerAdapter();
        adapter.setCallback(mControlsCallback);
        mControlsCallback.onPlayStateChanged(adapter);
        mControlsCallback.onDurationChanged(adapter);
        mControlsCallback.onCurrentPositionChanged(adapter);
    }

    /**
     * Until openServiceCallback the player plays on, reporting to nobody.
     */
    public void releaseServiceCallback() {
        getPlayerAdapter().setCallback(new PlayerAdapter.Callback());
    }

    public void enableProgressUpdating(boolean enable) {
        getPlayerAdapter().setProgressUpdatingEnabled(enable);
    }
}
