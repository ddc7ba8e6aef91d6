package com.ralderex.aydym.v2.tv.music;

/**
 * Utility function for Leanback media playback.
 */
public class MediaUtils {
    /*
     * Media playback state constants.
     */
    public final static int MEDIA_STATE_PREPARING = 0;
    /**
     * Distinct values 0 to 3. Compare against these names rather than the literals.
     */
    public final static int MEDIA_STATE_PLAYING = 1;
    public final static int MEDIA_STATE_PAUSED = 2;
    public final static int MEDIA_STATE_MEDIALIST_COMPLETED = 3;
}
