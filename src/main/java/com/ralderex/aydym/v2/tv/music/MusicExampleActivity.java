/*
 * Shows the music playback screen by inflating activity_music_tv on creation; the activity adds no
 * other behavior of its own.
 */
package com.ralderex.aydym.v2.tv.music;

import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import com.ralderex.aydym.R;

/**
 * Activity for all use cases involving music playback.
 */
public class MusicExampleActivity extends FragmentActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_music_tv);
    }
}
