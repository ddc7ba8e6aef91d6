/*
 * ExoPlayer events flow through mPlayerListener into the glue's callbacks, while a main-thread
 * runnable polls position and buffered position while progress updates are enabled. mPrepared
 * gates the time getters, and the surface callback links the host's SurfaceHolder to the player.
 * Calls run in the order construct, attach to a host, setDataSource, then play or pause; play,
 * pause, seekTo and setDataSource dereference mPlayer, so they need an adapter that has not been
 * released.
 */
package com.ralderex.aydym.v2.tv.adapters;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceHolder;

import androidx.leanback.media.PlaybackGlueHost;
import androidx.leanback.media.PlayerAdapter;
import androidx.leanback.media.SurfaceHolderGlueHost;

import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.video.VideoSize;

/**
 * Leanback PlayerAdapter over an ExoPlayer, so a playback glue can drive it. A video host
 * (SurfaceHolderGlueHost) gets the picture; other hosts play sound only. The player is released
 * when the glue leaves its host (the host fragment's onDestroy) or on release().
 */
public class ExoPlayerAdapter extends PlayerAdapter {

    /**
     * Poll interval of the progress runnable: 100 ms gives ten position updates per second.
     */
    private static final int PROGRESS_UPDATE_MS = 100;

    private ExoPlayer mPlayer;
    /**
     * Bound to the main looper, so progress callbacks run on the UI thread whichever thread
     * enables them.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private SurfaceHolderGlueHost mSurfaceHolderGlueHost;
    /**
     * Set on the first STATE_READY after a source is set, cleared by setDataSource and release;
     * while false the time getters return -1.
     */
    private boolean mPrepared;
    /**
     * Last buffering state reported to the glue, so the callback fires only when it changes.
     */
    private boolean mBuffering;

    private final Runnable mProgressRunnable = new Runnable() {
        @Override
        public void run() {
            getCallback().onCurrentPositionChanged(ExoPlayerAdapter.this);
            getCallback().onBufferedPositionChanged(ExoPlayerAdapter.this);
            // Reschedules itself, so updates go on until setProgressUpdatingEnabled(false) or
            // release removes it.
            mHandler.postDelayed(this, PROGRESS_UPDATE_MS);
        }
    };

    private final Player.Listener mPlayerListener = new Player.Listener() {
        @Override
        public void onPlaybackStateChanged(int playbackState) {
            boolean buffering = playbackState == Player.STATE_BUFFERING;
            if (buffering != mBuffering) {
                mBuffering = buffering;
                getCallback().onBufferingStateChanged(ExoPlayerAdapter.this, buffering);
            }
            // Only the first READY notifies: for BUFFERING, READY, BUFFERING, READY the buffering
            // callback fires four times (true, false, true, false) but prepared and duration fire
            // once.
            if (playbackState == Player.STATE_READY && !mPrepared) {
                mPrepared = true;
                getCallback().onPreparedStateChanged(ExoPlayerAdapter.this);
                getCallback().onDurationChanged(ExoPlayerAdapter.this);
            } else if (playbackState == Player.STATE_ENDED) {
                getCallback().onPlayCompleted(ExoPlayerAdapter.this);
            }
        }

        @Override
        public void onIsPlayingChanged(boolean isPlaying) {
            getCallback().onPlayStateChanged(ExoPlayerAdapter.this);
        }

        @Override
        public void onPlayerError(PlaybackException error) {
            // Passes ExoPlayer's error code and message to the glue unchanged.
            getCallback().onError(ExoPlayerAdapter.this, error.errorCode, error.getMessage());
        }

        @Override
        public void onVideoSizeChanged(VideoSize videoSize) {
            getCallback().onVideoSizeChanged(ExoPlayerAdapter.this, videoSize.width, videoSize.height);
        }
    };

    private final SurfaceHolder.Callback mSurfaceCallback = new SurfaceHolder.Callback() {
        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            mPlayer.setVideoSurface(holder.getSurface());
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            // The player stops drawing to the dying surface and keeps its media; a new
            // surfaceCreated attaches the next one.
            mPlayer.clearVideoSurface();
        }
    };

    public ExoPlayerAdapter(Context context) {
        mPlayer = new ExoPlayer.Builder(context).build();
        mPlayer.addListener(mPlayerListener);
    }

    @Override
    public void onAttachedToHost(PlaybackGlueHost host) {
        if (host instanceof SurfaceHolderGlueHost) {
            mSurfaceHolderGlueHost = (SurfaceHolderGlueHost) host;
            mSurfaceHolderGlueHost.setSurfaceHolderCallback(mSurfaceCallback);
        }
    }

    @Override
    public void onDetachedFromHost() {
        if (mSurfaceHolderGlueHost != null) {
            // The surface callback is removed before the player is released, so no later surface
            // event reaches a null mPlayer.
            mSurfaceHolderGlueHost.setSurfaceHolderCallback(null);
            mSurfaceHolderGlueHost = null;
        }
        release();
    }

    /**
     * Frees the player; a second call does nothing. The adapter cannot play afterwards.
     */
    public void release() {
        if (mPlayer == null) return;
        // Progress polling stops first, so the runnable cannot run against a released player.
        setProgressUpdatingEnabled(false);
        mPlayer.removeListener(mPlayerListener);
        mPlayer.release();
        mPlayer = null;
        mPrepared = false;
    }

    /**
     * Starts loading uri in place of the current media; isPrepared() is false until it is ready.
     */
    public void setDataSource(Uri uri) {
        // Reports the old media as unprepared before switching, so the time getters give -1 until
        // the new item reaches READY.
        if (mPrepared) {
            mPrepared = false;
            getCallback().onPreparedStateChanged(this);
        }
        mPlayer.setMediaItem(MediaItem.fromUri(uri));
        mPlayer.prepare();
    }

    @Override
    public void play() {
        mPlayer.play();
    }

    @Override
    public void pause() {
        mPlayer.pause();
    }

    @Override
    public void seekTo(long positionInMs) {
        mPlayer.seekTo(positionInMs);
    }

    @Override
    public boolean isPrepared() {
        return mPrepared;
    }

    @Override
    public boolean isPlaying() {
        // The null check lets this answer false after release instead of throwing.
        return mPlayer != null && mPlayer.isPlaying();
    }

    @Override
    public long getDuration() {
        return mPrepared ? mPlayer.getDuration() : -1;
    }

    @Override
    public long getCurrentPosition() {
        return mPrepared ? mPlayer.getCurrentPosition() : -1;
    }

    @Override
    public long getBufferedPosition() {
        return mPrepared ? mPlayer.getBufferedPosition() : -1;
    }

    @Override
    public void setProgressUpdatingEnabled(boolean enabled) {
        // The pending runnable is always removed first, so enabling twice still leaves a single
        // polling loop.
        mHandler.removeCallbacks(mProgressRunnable);
        if (enabled) {
            mHandler.postDelayed(mProgressRunnable, PROGRESS_UPDATE_MS);
        }
    }
}
