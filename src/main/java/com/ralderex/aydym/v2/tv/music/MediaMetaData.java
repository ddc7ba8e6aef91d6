/*
 * Mutable holder for one song's title, artist name, source URI and duration. Every field stays
 * null or 0 until its setter is called. MusicMediaPlayerGlue finds an entry by comparing its
 * source URI with the URI being played.
 */
package com.ralderex.aydym.v2.tv.music;

import android.net.Uri;

/**
 * What MusicMediaPlayerGlue shows for one playable song.
 */
public class MediaMetaData {

    private String mMediaTitle;
    private String mMediaArtistName;
    private Uri mMediaSourceUri;
    private long mMediaDuration;

    public MediaMetaData() {
    }

    public String getMediaTitle() {
        return mMediaTitle;
    }

    public void setMediaTitle(String mediaTitle) {
        mMediaTitle = mediaTitle;
    }

    public String getMediaArtistName() {
        return mMediaArtistName;
    }

    public void setMediaArtistName(String mediaArtistName) {
        mMediaArtistName = mediaArtistName;
    }

    public Uri getMediaSourceUri() {
        return mMediaSourceUri;
    }

    /**
     * The glue compares with Uri.equals, so the title and artist show only when this URI exactly
     * matches the one passed to prepareAndPlay.
     */
    public void setMediaSourceUri(Uri mediaSourceUri) {
        mMediaSourceUri = mediaSourceUri;
    }

    /**
     * In milliseconds.
     */
    public void setMediaDuration(long mediaDuration) {
        mMediaDuration = mediaDuration;
    }
}
