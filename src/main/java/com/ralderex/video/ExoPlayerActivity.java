/*
 * Full-screen player screen for a single video clip. getStartIntent packs a clip address and a
 * song id into the launch intent, and onCreate reads them back. onCreate then builds the player,
 * attaches it to the player view and prepares a progressive media source, so playback starts once
 * it is ready. The lifecycle callbacks pause playback in onPause, resume it in onRestart and
 * release the player in onDestroy. The exit icon closes the screen, and the download icon shows a
 * warning toast and then calls showInterstitialAd.
 */
package com.ralderex.video;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.Util;
import com.ralderex.aydym.R;

public class ExoPlayerActivity extends AppCompatActivity {
    private static final String TAG = "ExoPlayerActivity";
    private static final String KEY_SONG_ID = "song_id";
    private static final String KEY_VIDEO_URI = "video_uri";

    /**
     * Set by initializePlayer and cleared by releasePlayer. Every helper checks it for null, so
     * calls after release do nothing.
     */
    SimpleExoPlayer player;
    PlayerView videoFullScreenPlayer;

    String videoUri;
    ProgressBar spinnerVideoDetails;
    ImageView imageViewExit;

    /**
     * Read only in onPause, where the callback mRunnable is removed from mHandler whenever
     * mRunnable is set.
     */
    Handler mHandler;
    Runnable mRunnable;
    String songID;


    /**
     * The intent always carries VideoPlayerConfig.DEFAULT_VIDEO_URL2 under KEY_VIDEO_URI, and the
     * song id under KEY_SONG_ID.
     */
    public static Intent getStartIntent(Context context, String songId){
        Intent intent = new Intent(context,ExoPlayerActivity.class);
        intent.putExtra(KEY_VIDEO_URI,VideoPlayerConfig.DEFAULT_VIDEO_URL2);
        intent.putExtra(KEY_SONG_ID,songId);
        Log.i("VIDEO_URL",VideoPlayerConfig.DEFAULT_VIDEO_URL2);
        return intent;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The no-title feature has to be requested before setContentView. The fullscreen flag
        // hides the status bar while the video plays.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_exo_player);
        videoFullScreenPlayer = findViewById(R.id.videoFullScreenPlayer);
        spinnerVideoDetails = findViewById(R.id.spinnerVideoDetails);
        imageViewExit = findViewById(R.id.imageViewExit);
        imageViewExit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ExoPlayerActivity.this.finish();
            }
        });


        // Both extras are optional. A missing video address leaves videoUri null, and setUp then
        // creates the player but prepares no media.
        if(getIntent().hasExtra(KEY_VIDEO_URI)){
            videoUri = getIntent().getStringExtra(KEY_VIDEO_URI);
        }

        if(getIntent().hasExtra(KEY_SONG_ID)){
            songID = getIntent().getStringExtra(KEY_SONG_ID);
        }


        setUp();
        final ImageView imageViewDownload = findViewById(R.id.imageViewDownload);
        imageViewDownload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Toast.makeText(ExoPlayerActivity.this,getString(R.string.ad_warning_text_while_loading), Toast.LENGTH_LONG).show();

                showInterstitialAd();
            }
        });
    }


    /**
     * Opens a web page for the current songID in whichever app handles the view intent. If no app
     * can handle it, the error is only logged.
     */
    private void downloadClipInBrowser(){
        String url = "http://www.media-portal.example/?act=aydymdanny&link="+songID;
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        try {
            startActivity(intent);
        }
        catch (ActivityNotFoundException ex){
            Log.i("ExceptionWebIntent", ex.toString());
        }
    }


    private void setUp() {
        // The player is created before the address check, so the view gets a player even when
        // there is nothing to play.
        initializePlayer();
        if (videoUri == null) {
            return;
        }
        Uri uri = Uri.parse(videoUri);
        buildMediaSource(uri);
    }

    private void buildMediaSource(Uri uri){

        DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter.Builder(this).build();
        // The factory sends a user agent built from the app name and reports transfer speeds to
        // the bandwidth meter.
        DataSource.Factory dataSourceFactory =
                new DefaultDataSourceFactory(this, Util.getUserAgent(this, this.getString(R.string.app_name)), bandwidthMeter);
        if (player != null) {
            player.prepare(new ProgressiveMediaSource.Factory(dataSourceFactory).createMediaSource(MediaItem.fromUri(uri)));
            player.setPlayWhenReady(true);
        }
    }


    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }


    /**
     * Clearing playWhenReady keeps the buffered media and the current position, so resumePlayer
     * continues from the same point.
     */
    private void pausePlayer() {
        if (player != null) {
            player.setPlayWhenReady(false);
            player.getPlaybackState();
        }
    }

    private void resumePlayer() {
        if (player != null) {
            player.setPlayWhenReady(true);
            player.getPlaybackState();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        pausePlayer();
        if(mRunnable!=null)
            mHandler.removeCallbacks(mRunnable);

    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // onRestart runs only when the activity returns after being stopped. Playback therefore
        // resumes after the screen comes back from the background, not after a pause that did not
        // stop the activity.
        resumePlayer();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releasing frees the player's resources and sets player to null, so later helper calls
        // skip it.
        releasePlayer();
    }

    private void initializePlayer(){
        player = new SimpleExoPlayer.Builder(this).build();
        videoFullScreenPlayer.setPlayer(player);
    }

    public void showInterstitialAd(){
    }

}
