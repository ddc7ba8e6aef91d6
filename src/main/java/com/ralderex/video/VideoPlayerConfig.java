/*
 * Shared video playback constants: the clip address that ExoPlayerActivity puts into its start
 * intent, and four buffer duration values.
 */
package com.ralderex.video;

public class VideoPlayerConfig {

    public static final String DEFAULT_VIDEO_URL2 = "http://media.example/clips/sample_clip.mp4";

    public static final int MIN_BUFFER_DURATION = 5000;
    public static final int MAX_BUFFER_DURATION = 5000;
    public static final int MIN_PLAYBACK_START_BUFFER = 1500;
    public static final int MIN_PLAYBACK_RESUME_BUFFER = 5000;

}
