/*
 * Finds the audio tracks in the device's shared media store and logs each one's title, artist and
 * file path, but only once the app may read external storage. onCreate sets up the toolbar and
 * keeps the content resolver, then grantedPermission either reads the tracks at once or asks for
 * the permission. The answer arrives in onRequestPermissionsResult, which reads the tracks on a
 * grant and closes the screen on a denial. The resolver is stored before the permission check, so
 * getMusic always has it, whichever path calls it.
 */
package com.ralderex.aydym.v2.activity;

import android.Manifest;
import android.content.ContentResolver;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.material.snackbar.Snackbar;
import com.ralderex.aydym.R;
import com.ralderex.aydym.v2.services.MediaPlayerService;
import com.ralderex.aydym.v2.utils.Utils;

public class LocalSongsActivity extends AppCompatActivity {
    /**
     * Request code passed with each permission request and checked in onRequestPermissionsResult,
     * so answers to other requests are ignored.
     */
    private final int MY_PERMISSION_REQUEST = 100;

    public static final String Broadcast_PLAY_NEW_AUDIO = "com.ralderex.aydym.PlayNewAudio";

    private ContentResolver contentResolver;

    private MediaPlayerService player;

    boolean serviceBound = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_local_songs);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Kept in a field so getMusic can still query after the permission answer arrives
        // asynchronously.
        contentResolver = getContentResolver();

        grantedPermission();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * If the permission is granted, the tracks are read at once; otherwise the permission is
     * requested, and when the system does not suggest a rationale a snackbar is shown first.
     */
    private void grantedPermission () {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_EXTERNAL_STORAGE)) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, MY_PERMISSION_REQUEST);
            } else if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                Snackbar.make(getWindow().getDecorView(), "Provide the Storage Permission", Snackbar.LENGTH_LONG).show();
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, MY_PERMISSION_REQUEST);
            }
        }else {
            getMusic();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // An empty result array, which Android delivers when the request is cancelled, does
        // nothing; otherwise the grant is re-checked with checkSelfPermission rather than read
        // from grantResults.
        if (requestCode == MY_PERMISSION_REQUEST && grantResults.length > 0) {
            if(ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(this, "Permission Granted!", Toast.LENGTH_SHORT).show();
                getMusic();
            } else {
                Snackbar.make(getWindow().getDecorView(), "Provide the Storage Permission", Snackbar.LENGTH_LONG).show();
                // A denial closes the activity, since the screen has nothing to show without
                // storage access.
                finish();
            }
        }
    }

    public void getMusic(){
        Uri musicUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;

        // A null projection returns all columns, and a null selection returns every audio row.
        Cursor musicCursor = contentResolver.query(musicUri, null, null, null, null);

        if (musicCursor != null) {
            // moveToFirst is false for an empty result, so nothing is logged and the cursor is
            // just closed.
            if (musicCursor.moveToFirst()) {
                int title = musicCursor.getColumnIndex(MediaStore.Audio.Media.TITLE);
                int artist = musicCursor.getColumnIndex(MediaStore.Audio.Media.ARTIST);
                // This holds the index of the DATA column, the track's file path.
                int albumId = musicCursor.getColumnIndex(MediaStore.Audio.Media.DATA);

                do {
                    Utils.log("title: "+  musicCursor.getString(title) + " artist: " + musicCursor.getString(artist)+" path: "+ musicCursor.getString(albumId));
                } while (musicCursor.moveToNext());
            }
            // Closed whether or not any rows were read.
            musicCursor.close();
        }
    }

    private void playAudio(String media) {
    }
}
