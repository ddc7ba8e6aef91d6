/*
 * Resumes the most recent play queue when a media button is released, by rebuilding that queue
 * from Realm and starting the player service. onReceive keeps only media button broadcasts that
 * carry a key event, and on the first key-up calls startLatestSongs. That method reads the saved
 * LatestSong rows in sortOrder and swaps in an OfflineSong version wherever one exists. It then
 * restores the saved index and position from default shared preferences and passes everything to
 * MediaPlayerService as a foreground service.
 */
package com.ralderex.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.KeyEvent;

import androidx.preference.PreferenceManager;

import com.google.android.exoplayer2.util.Util;
import com.ralderex.aydym.v2.models.Song;
import com.ralderex.aydym.v2.realmModels.LatestSong;
import com.ralderex.aydym.v2.realmModels.OfflineSong;
import com.ralderex.aydym.v2.services.MediaPlayerService;
import com.ralderex.aydym.v2.utils.Utils;

import io.realm.Realm;
import io.realm.RealmResults;
import io.realm.Sort;

import java.util.ArrayList;

public class MediaButtonIntentReceiver extends BroadcastReceiver {
    /**
     * Set on the first key-up, so each receiver instance resumes playback at most once; later
     * events only abort the broadcast.
     */
    private boolean called = false;

    @Override
    public void onReceive(Context context, Intent intent) {
        Utils.log("received media button intent:" + intent.getAction());

        String intentAction = intent.getAction();
        if (!Intent.ACTION_MEDIA_BUTTON.equals(intentAction)) {
            return;
        }

        KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
        if (event == null) {
            return;
        }
        int action = event.getAction();

        // Only ACTION_UP triggers playback, so one press (a down followed by an up) starts the
        // queue once rather than twice.
        if (action == KeyEvent.ACTION_UP && !called) {
            called = true;
            startLatestSongs(context);
        }
        // Reached for both key-down and key-up events, so lower-priority receivers of the ordered
        // broadcast never see either event.
        abortBroadcast();
    }

    private void startLatestSongs(Context context) {
        try (Realm realm = Realm.getDefaultInstance()) {
            Utils.log("startLatestSongs");
            RealmResults<LatestSong> latestSongs = realm.where(LatestSong.class)
                    .sort("sortOrder", Sort.ASCENDING)
                    .findAll();

            if (latestSongs == null || latestSongs.size() <= 0)
                return;

            ArrayList<Song> allSongs = new ArrayList<>();
            for (LatestSong latestSong : latestSongs) {
                allSongs.add(latestSong.createSong());
            }

            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
            // The saved index is only a fallback; the loop below overrides it when latestSongId
            // matches a song.
            int currentSong = preferences.getInt("latestSongIndex", 0);
            long currentPosition = preferences.getLong("latestSongTime", 0);
            String playingPlaylistName = preferences.getString("playingPlaylistName", null);
            String latestSongId = preferences.getString("latestSongId", null);
            Utils.log("playingPlaylistName : " + playingPlaylistName);

            ArrayList<Song> songs = new ArrayList<>();
            int index = 0;
            for (Song song : allSongs) {
                if (song != null) {
                    OfflineSong offlineSong = realm.where(OfflineSong.class).equalTo("id", song.getId()).findFirst();
                    if (offlineSong != null) {
                        songs.add(offlineSong.createSong());
                    } else {
                        songs.add(song);
                    }

                    // The id match ignores case; if the third entry matches, currentSong becomes
                    // 2.
                    if (latestSongId != null && latestSongId.equalsIgnoreCase(song.getId()))
                        currentSong = index;
                }
                index++;
            }

            // Skips starting the service when the saved index is stale, e.g. a saved index of 5
            // with only 3 songs.
            if (currentSong < songs.size()) {
                Utils.log("index smaller than song count");
                Intent intent = new Intent(context, MediaPlayerService.class);
                intent.putParcelableArrayListExtra("songs", songs);
                intent.putExtra("currentSong", currentSong);
                intent.putExtra("currentPosition", currentPosition);
                intent.putExtra("playOnStart", true);
                Util.startForegroundService(context, intent);
            }

        } catch (Exception e) {
            // A Realm or service-start failure is printed and swallowed, so onReceive still
            // returns normally.
            e.printStackTrace();
        }
    }
}
