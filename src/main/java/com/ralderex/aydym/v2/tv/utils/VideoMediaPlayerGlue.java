package com.ralderex.aydym.v2.tv.utils;

import android.content.Context;
import android.net.Uri;

import androidx.leanback.media.PlaybackTransportControlGlue;
import androidx.leanback.widget.ArrayObjectAdapter;
import androidx.leanback.widget.PlaybackControlsRow;

import com.ralderex.aydym.v2.models.VideoClip;
import com.ralderex.aydym.v2.tv.adapters.ExoPlayerAdapter;

import java.util.ArrayList;

/**
 * Plays a list of clips: previous / play-pause / next controls, and on completion the mode decides
 * what follows.
 */
public class VideoMediaPlayerGlue<T extends ExoPlayerAdapter> extends PlaybackTransportControlGlue<T> {

    private ArrayList<VideoClip> mVideoClips = new ArrayList<>();
    private VideoClip mCurrentClip;
    private int mMode = PlaybackControlsRow.RepeatAction.INDEX_NONE;

    public VideoMediaPlayerGlue(Context context, T playerAdapter) {
        super(context, playerAdapter);
    }

    /**
     * The list is kept, not copied, so clips added to it later are reached by next().
     */
    public void setVideoClips(ArrayList<VideoClip> videoClips) {
        mVideoClips = videoClips;
    }

    /**
     * What follows a finished clip, as PlaybackControlsRow.RepeatAction indexes: INDEX_NONE (0)
     * the next clip, stopping after the last; INDEX_ALL (1) the next clip, the first after the
     * last; INDEX_ONE (2) the same clip again. INDEX_ALL also makes next/previous wrap around.
     */
    public void setMode(int mode) {
        mMode = mode;
    }

    public void playItem(VideoClip videoClip) {
        mCurrentClip = videoClip;
        setTitle(videoClip.getName());
        getPlayerAdapter().setDataSource(Uri.parse(videoClip.getStreamUrl()));
        play();
    }

    @Override
    protected void onCreatePrimaryActions(ArrayObjectAdapter primaryActionsAdapter) {
        primaryActionsAdapter.add(new PlaybackControlsRow.SkipPreviousAction(getContext()));
        super.onCreatePrimaryActions(primaryActionsAdapter);
        primaryActionsAdapter.add(new PlaybackControlsRow.SkipNextAction(getContext()));
    }

    @Override
    public void next() {
        skip(1);
    }

    @Override
    public void previous() {
        skip(-1);
    }

    @Override
    protected void onPlayCompleted() {
        super.onPlayCompleted();
        if (mMode == PlaybackControlsRow.RepeatAction.INDEX_ONE) {
            playItem(mCurrentClip);
        } else {
            skip(1);
        }
    }

    /**
     * Past either end nothing changes, unless the mode is INDEX_ALL.
     */
    private void skip(int step) {
        int size = mVideoClips.size();
        if (size == 0) return;
        int index = mVideoClips.indexOf(mCurrentClip) + step;
        if (mMode == PlaybackControlsRow.RepeatAction.INDEX_ALL) {
            index = (index + size) % size;
        }
        if (index >= 0 && index < size) {
            playItem(mVideoClips.get(index));
        }
    }
}
