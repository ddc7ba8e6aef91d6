package com.ralderex.aydym.v2.tv.activity;

import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import com.ralderex.aydym.v2.tv.fragment.PlaybackVideoFragment;

/**
 * Plays the VideoClip of the extra "Movie"; PlaybackVideoFragment reads it from this intent.
 */
public class PlaybackActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new PlaybackVideoFragment())
                    .commit();
        }
    }
}
