/*
 * Runs the app's main screen: a dashboard fragment area, a sliding-up audio player panel whose
 * ViewPager2 shows one page per queued song, rotating banner ads, and routing from intent extras
 * or deep links to detail screens. Playback lives in MediaPlayerService and downloads in
 * DownloadService; both are bound in onCreate, and the player listeners, panel listener and page
 * callback are attached only once the player service connects. A song queue comes either from
 * onClickMusic or from the LatestSong records restored in startLatestSongs. Each song is swapped
 * for its OfflineSong copy when one exists, then handed to both the pager adapter and the service.
 * Player callbacks keep the buttons, seek bar and pager in step with the service. A Timer swaps
 * banners every 10 seconds, and each banner view or click is counted in Realm per time period for
 * the stats workers scheduled at startup.
 */
package com.ralderex.aydym.v2.activity;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.media.MediaBrowserCompat;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.BounceInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentTransaction;
import androidx.preference.PreferenceManager;
import androidx.viewpager2.widget.ViewPager2;
import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.util.Util;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.install.InstallState;
import com.google.android.play.core.install.InstallStateUpdatedListener;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.InstallStatus;
import com.google.android.play.core.install.model.UpdateAvailability;
import com.ralderex.aydym.R;
import com.ralderex.aydym.WebviewManager;
import com.ralderex.aydym.v2.adapters.CurrentPlayingPagerAdapter;
import com.ralderex.aydym.v2.fragments.AlbumDetailFragment;
import com.ralderex.aydym.v2.fragments.ArtistDetailFragment;
import com.ralderex.aydym.v2.fragments.GenreDetailFragment;
import com.ralderex.aydym.v2.fragments.MainDashboardFragment;
import com.ralderex.aydym.v2.fragments.PlaylistDetailFragment;
import com.ralderex.aydym.v2.fragments.PlaylistFragment;
import com.ralderex.aydym.v2.fragments.ShowPremiumFragment;
import com.ralderex.aydym.v2.fragments.SongDetailFragment;
import com.ralderex.aydym.v2.models.Album;
import com.ralderex.aydym.v2.models.Artist;
import com.ralderex.aydym.v2.models.Genre;
import com.ralderex.aydym.v2.models.Playlist;
import com.ralderex.aydym.v2.models.Song;
import com.ralderex.aydym.v2.realmModels.AdEventPeriod;
import com.ralderex.aydym.v2.realmModels.AdvBanner;
import com.ralderex.aydym.v2.realmModels.ItemAd;
import com.ralderex.aydym.v2.realmModels.LatestSong;
import com.ralderex.aydym.v2.realmModels.OfflineSong;
import com.ralderex.aydym.v2.services.DownloadService;
import com.ralderex.aydym.v2.services.MediaPlayerService;
import com.ralderex.aydym.v2.utils.Tools;
import com.ralderex.aydym.v2.utils.Utils;
import com.ralderex.aydym.v2.workers.AdvStatsWorker;
import com.ralderex.aydym.v2.workers.AudioStatsWorker;
import com.ralderex.aydym.v2.workers.VideoStatsWorker;
import com.ralderex.fragment.FragmentVideoPlayer;
import com.ralderex.utils.GlideApp;
import com.ralderex.utils.MySingleton;
import com.kobakei.ratethisapp.RateThisApp;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;
import com.yariksoffice.lingver.Lingver;

import io.realm.Realm;
import io.realm.RealmList;
import io.realm.RealmResults;
import io.realm.Sort;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * Acts as the ServiceConnection for both bindings made in onCreate, so the connect and disconnect
 * callbacks tell the two services apart by their short class name.
 */
public class HomeActivity extends AppCompatActivity implements ServiceConnection {

    /**
     * Set to true only when MediaPlayerService connects and back to false when it disconnects.
     * Most player calls check this flag before dereferencing mediaPlayerService; it says nothing
     * about DownloadService.
     */
    private boolean mBound = false;

    private SlidingUpPanelLayout slidingLayout;

    /**
     * Holds one page per song in currentSongs. A page index is meant to equal the player's media
     * item index, which onMediaItemTransition and onPageSelected keep in step in both directions.
     */
    private ViewPager2 viewPager;
    private CurrentPlayingPagerAdapter pagerAdapter;
    private FloatingActionButton play_pause_btn;
    private TextView currentPosition,duration;
    /**
     * Large seek bar in the expanded player; its range is treated as percent (0–100) of the track
     * duration by both updateSeekBar and the change listener set in initializePlayer.
     */
    private AppCompatSeekBar seekBar;

    /**
     * The queue shown in the pager. The Song objects are mutated in place by changePlayingItem,
     * which flags exactly one of them as playing.
     */
    private ArrayList<Song> currentSongs;

    /**
     * Main-thread handler that drives the once-per-second seek bar runnable; stopProgressListen
     * clears everything posted to it.
     */
    private final Handler progressHandler = new Handler();
    /**
     * Request codes matched in onActivityResult, where the song or playlist remembered in the
     * local_ fields below is queued for download again after a successful result.
     */
    private final static int download_after_login_request = 119;
    private final static int download_playlist_after_login_request = 120;
    private Song local_song;
    private Playlist local_playlist;
    private ArrayList<Song> local_songs;

    private MediaBrowserCompat mediaBrowser;

    private MediaPlayerService mediaPlayerService;
    private DownloadService downloadService;

    /**
     * Two-press exit flag: the first back press on the root screen sets it and shows a toast, the
     * second one exits. Any other back action, and displayMainDashboard, reset it to false.
     */
    private boolean shouldCloseApp = false;

    /**
     * trackPlaying mirrors the main player's isPlaying for the progress runnable. adPlaying is
     * true while the service's custom player is buffering or ready, and while it is true the panel
     * drag and pager swipe stay disabled.
     */
    private boolean trackPlaying,adPlaying;

    /**
     * Listener on the service's main player. It is added in onServiceConnected and removed on
     * disconnect and in onDestroy, so it only acts while the activity is bound.
     */
    Player.Listener eventListener = new Player.Listener() {
        @Override
        public void onIsPlayingChanged(boolean isPlaying) {
            trackPlaying = isPlaying;
            // Playing means buffering is over, so the spinner is hidden here as well as in
            // onPlaybackStateChanged. Any visible video is closed so that audio and video never
            // play on screen together.
            if (trackPlaying){
                play_pause_btn.setImageResource(R.drawable.exo_icon_pause);
                ProgressBar progressBar = findViewById(R.id.progressBar_playing_item);
                progressBar.setVisibility(View.GONE);
                //hide video fragment if is visible
                closeVideoFragment();

            }else{
                // Refreshes the seek bar once on pause so it shows the position where playback
                // stopped, because the periodic updates are stopped further down.
                updateSeekBar();
                play_pause_btn.setImageResource(R.drawable.exo_icon_play);
            }
            if (pagerAdapter != null) {
                // Posted to the pager's queue so the adapter change and rebind run on the main
                // thread after any pending layout pass.
                viewPager.post(() -> {
                    pagerAdapter.setPlaying(isPlaying);
                    pagerAdapter.notifyDataSetChanged(); //run on main thread
                });
            }
            // Seek bar polling runs only when a track is playing and the expanded player, which
            // holds the seek bar, is on screen; in every other combination the polling is stopped.
            if (isPlaying && slidingLayout.getPanelState() == SlidingUpPanelLayout.PanelState.EXPANDED ){
                startProgressListen();
            }else{
                stopProgressListen();
            }
        }

        @Override
        public void onPlaybackStateChanged(int state) {
            // The spinner shows only in the buffering state; ready, idle and ended all hide it.
            // The null checks keep the callback harmless if the view is not in the current layout.
            if(state == Player.STATE_BUFFERING){
                ProgressBar progressBar = findViewById(R.id.progressBar_playing_item);
                if (progressBar != null) {
                    progressBar.setVisibility(View.VISIBLE);
                }
            }else{
                ProgressBar progressBar = findViewById(R.id.progressBar_playing_item);
                if (progressBar != null) {
                    progressBar.setVisibility(View.GONE);
                }
            }
        }

        @Override
        public void onMediaItemTransition(MediaItem mediaItem, @Player.MediaItemTransitionReason int reason) {
            // Only automatic advances and seeks move the pager. It jumps without animation
            // straight to the player's current index, so the page and the playing track stay
            // matched after the player moves on by itself or after seekToNext/PreviousMediaItem.
            if (reason== Player.MEDIA_ITEM_TRANSITION_REASON_AUTO || reason == Player.MEDIA_ITEM_TRANSITION_REASON_SEEK){
                Utils.log("media item transition: " + reason);//change also viewpager current item
                viewPager.setCurrentItem(mediaPlayerService.getPlayerInstance().getCurrentMediaItemIndex(),false);
            }
        }

        @Override
        public void onRepeatModeChanged(int repeatMode) {
            // The toggle methods also write the new mode to preferences, which is where
            // startLatestSongs reads it back from on the next cold start.
            toggleRepeatBtn(repeatMode);

        }

        @Override
        public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {
            toggleShuffleBtn(shuffleModeEnabled);
        }
    };

    public CurrentPlayingPagerAdapter getPagerAdapter(){
        return pagerAdapter;
    }

    /**
     * Listener on the service's custom player. Buffering or ready counts as an ad running; idle or
     * ended counts as finished. setAudioAdStarted uses this to lock swiping and to show the ad's
     * image and name in the pager.
     */
    Player.Listener customEventListener = new Player.Listener() {
        @Override
        public void onPlaybackStateChanged(int state) {
            if (state == Player.STATE_BUFFERING || state == Player.STATE_READY) {
                setAudioAdStarted(true);
            }else{
                setAudioAdStarted(false);
            }
        }
    };

    @Override
    public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
        Utils.log("service connected: " + componentName.getShortClassName());
        // The player-service branch must set mediaPlayerService and mBound before calling
        // initializePlayer, because that method checks both. The panel slide listener and the page
        // callback are registered only here, so panel and page events before the connection have
        // no effect on playback.
        if (componentName.getShortClassName().contains("MediaPlayerService")){
            MediaPlayerService.MyBinder binder = (MediaPlayerService.MyBinder) iBinder;
            mediaPlayerService = binder.getService();
            mBound = true;

            initializePlayer();

            //add event listener
            mediaPlayerService.getPlayerInstance().addListener(eventListener);

            //add ad event listener
            mediaPlayerService.getCustom_player().addListener(customEventListener);

            slidingLayout.addPanelSlideListener(slideListener);
            viewPager.registerOnPageChangeCallback(pageChangeCallback);

        }else{
            // The download service keeps no bound flag; the download helpers below only check
            // downloadService for null, so selections made before it connects are dropped.
            if (componentName.getShortClassName().contains("DownloadService")){
                DownloadService.MyBinder downloadBinder = (DownloadService.MyBinder) iBinder;
                downloadService = downloadBinder.getService();
            }
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName componentName) {
        // Mirrors the connect branch. mediaPlayerService is cleared last because each removal
        // above still dereferences it.
        if (componentName.getShortClassName().contains("MediaPlayerService")){
            mBound = false;
            mediaPlayerService.getPlayerInstance().removeListener(eventListener);

            //remove ad event listener
            mediaPlayerService.getCustom_player().removeListener(customEventListener);

            viewPager.unregisterOnPageChangeCallback(pageChangeCallback);
            slidingLayout.removePanelSlideListener(slideListener);
            mediaPlayerService = null;
        }else{
            if (componentName.getShortClassName().contains("DownloadService")){
                downloadService = null;
            }
        }
        Utils.log("service disconnected: " + componentName.getClassName());
    }

    // The registered listeners are kept so that a disconnection removes these same objects.
    private final SlidingUpPanelLayout.PanelSlideListener slideListener = onSlideListener();
    /**
     * Kept in a field for the same reason as the slide listener: unregisterOnPageChangeCallback
     * needs the exact instance that was registered.
     */
    private final ViewPager2.OnPageChangeCallback pageChangeCallback = onPageChangeCallback();

    /**
     * Builds the panel listener, which cross-fades the mini player and the expanded player from
     * the slide offset. For example, at offset 0.3 the mini player and the ad banner are at alpha
     * 0.7 and the expanded player is at 0.3. At the two ends it switches visibility and the
     * adapter's expanded flag.
     */
    private SlidingUpPanelLayout.PanelSlideListener onSlideListener() {
        return new SlidingUpPanelLayout.PanelSlideListener() {
            @Override
            public void onPanelSlide(View panel, float slideOffset) {

                // An offset of zero or less counts as collapsed: the mini player is shown and the
                // expanded layout is made invisible, so it keeps its space.
                if (slideOffset <= 0){ //collapsed state
                    try {
                        if (pagerAdapter != null){
                            pagerAdapter.setExpanded(false);

                            panel.findViewById(R.id.mini_player).setVisibility(View.VISIBLE);
                            panel.findViewById(R.id.mini_player_expanded).setVisibility(View.INVISIBLE);
                        }

                    }catch (Exception ex){
                        ex.printStackTrace();
                    }
                }else if(slideOffset > 0 && slideOffset < 1){
                    try {
                    if (pagerAdapter != null){
                        if (!pagerAdapter.isExpanded()){ //collapsed state
                            panel.findViewById(R.id.mini_player).setAlpha(1 - slideOffset);
                            panel.findViewById(R.id.mini_player_expanded).setAlpha(slideOffset);
                            findViewById(R.id.adv_img_parent).setAlpha(1 - slideOffset);
                        }else{
                            panel.findViewById(R.id.mini_player_expanded).setAlpha(slideOffset);
                            panel.findViewById(R.id.mini_player).setAlpha(1 - slideOffset);

                            findViewById(R.id.adv_img_parent).setAlpha(1 - slideOffset);
                        }
                    }
                    }catch (Exception ex){
                        ex.printStackTrace();
                    }

                }else{
                    //expanded state
                    try {
                        if (pagerAdapter != null){
                            pagerAdapter.setExpanded(true);

                            panel.findViewById(R.id.mini_player).setVisibility(View.GONE);
                            panel.findViewById(R.id.mini_player_expanded).setVisibility(View.VISIBLE);
                        }

                    }catch (Exception e){
                        e.printStackTrace();
                    }

                }
            }
            @Override
            public void onPanelStateChanged(View panel, SlidingUpPanelLayout.PanelState previousState, SlidingUpPanelLayout.PanelState newState) {
                System.out.println("onPanelStateChanged: " + newState +"  " + previousState);
                if (newState == SlidingUpPanelLayout.PanelState.EXPANDED) {
                    if (pagerAdapter != null){
                        pagerAdapter.setExpanded(true);
                    }
                    try {
                        Tools.setSystemBarColor(HomeActivity.this, R.color.player_backgroundColor);

                        // Polling starts only if the service is bound and playing. Otherwise the
                        // bar is refreshed once, so opening the player while paused still shows
                        // the current position.
                        if (mBound && mediaPlayerService.getPlayerInstance().isPlaying()){
                            startProgressListen();
                        }else{
                            updateSeekBar();
                            stopProgressListen();
                        }
                        //show small banner
                        loadPlayerSmallBanner();

                        // The old timer is cancelled before a new one is made so only one banner
                        // rotation runs, and the next swap comes 10 seconds after the panel
                        // settles.
                        stoptimertask();
                        startTimer();
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }
                if (newState == SlidingUpPanelLayout.PanelState.COLLAPSED) {
                    if (pagerAdapter != null){
                        pagerAdapter.setExpanded(false);
                    }
                    try {
                        Tools.setSystemBarColor(HomeActivity.this, R.color.colorPrimaryDark);
                        //minimize playlist
                        PlaylistFragment fragment = (PlaylistFragment) getSupportFragmentManager().findFragmentByTag("PlaylistFragment");
                        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                        if (fragment != null){
                            transaction.remove(fragment).commit();
                        }
                        AppCompatImageButton playlistButton = panel.findViewById(R.id.playlist_btn);
                        playlistButton.setColorFilter(ContextCompat.getColor(HomeActivity.this, R.color.grey_20), PorterDuff.Mode.MULTIPLY);
                        stopProgressListen();
                        if (!adPlaying){
                            // when ad is playing viewpager should be disabled
                            toggleSlideTouch(true);
                        }
                        //show small banner
                        loadSmallBanner();
                        stoptimertask();
                        startTimer();
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }
            }
        };
    }


    //update media service object
    private ViewPager2.OnPageChangeCallback onPageChangeCallback() {
        // Swiping the pager changes the playing track. The guard requires a bound service with a
        // non-empty queue, so pages set up before the service has songs do not call changeMusic.
        return new ViewPager2.OnPageChangeCallback(){
            @Override
            public void onPageSelected(int position) {
                Utils.log("page selected: " + position);
                if (mBound && mediaPlayerService.getSongArrayList() != null && mediaPlayerService.getSongArrayList().size() > 0) {
                    changeMusic(position);
                }
                super.onPageSelected(position);
            }
        };
    }


    /**
     * Wires the seek bar to the player. If the service already holds a queue, for example when the
     * activity is recreated while music keeps playing, it rebuilds the pager and controls from
     * that queue. Otherwise it restores the last session from Realm after a one-second delay. It
     * does nothing until the player service is bound.
     */
    private void initializePlayer(){
        if (mBound && mediaPlayerService != null ){
            ExoPlayer player = mediaPlayerService.getPlayerInstance();
            if (player != null) {
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser) {
                            // Only user drags seek, so the programmatic setProgress calls in
                            // updateSeekBar do not feed back into a seek. Percent becomes
                            // milliseconds: with a 200000 ms track, progress 25 seeks to 50000 ms.
                            // Playback resumes after the seek unless the custom player is active.
                            player.seekTo((player.getDuration() * progress) / 100);
                            updateSeekBar();
                            if (!mediaPlayerService.isCustomPlayer()){
                                player.play();
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                // The pager is built on the service's own list object, so the activity and the
                // service share one queue.
                currentSongs = mediaPlayerService.getSongArrayList();
                if (currentSongs != null && currentSongs.size() != 0) {
                    Utils.log("currents songs contains initialize them");
                    // The player's current index selects the pager page and the duration text, so
                    // it must be a valid index into the service's list.
                    int position = player.getCurrentMediaItemIndex();
                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
                    String playlistName = prefs.getString("playingPlaylistName", null);
                    pagerAdapter = new CurrentPlayingPagerAdapter(currentSongs, this, playlistName);
                    pagerAdapter.setPlaying(player.isPlaying());
                    viewPager.setAdapter(pagerAdapter);
                    if (viewPager.getCurrentItem() != position) {
                        viewPager.setCurrentItem(position,false);
                    }


                    if (player.isPlaying()) {
                        play_pause_btn.setImageResource(R.drawable.exo_icon_pause);
                    } else {
                        play_pause_btn.setImageResource(R.drawable.exo_icon_play);
                    }
                    duration.setText(currentSongs.get(position).getDuration());
                    trackPlaying = player.isPlaying();

                    toggleRepeatBtn(player.getRepeatMode());

                    toggleShuffleBtn(player.getShuffleModeEnabled());

                    if (slidingLayout != null){
                        // The launching intent's expandPlayer extra decides whether the restored
                        // player opens expanded with player colors or starts collapsed.
                        if (getIntent().getBooleanExtra("expandPlayer",false)){
                            slidingLayout.setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
                            pagerAdapter.setExpanded(true);
                            Tools.setSystemBarColor(HomeActivity.this, R.color.player_backgroundColor);
                            updateSeekBar();
                        }else{
                            slidingLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
                            pagerAdapter.setExpanded(false);
                        }
                    }

                    // If an ad is already playing when the activity attaches, the ad state is
                    // applied right away, because the custom-player listener only reacts to later
                    // state changes.
                    if (mediaPlayerService.isCustomPlayer()){
                        setAudioAdStarted(true);
                    }
                } else {
                    // An empty service queue means nothing is playing yet, so the last session is
                    // restored from Realm after one second.
                    new Handler().postDelayed(() -> startLatestSongs(),1000);
                }

            }
        }

    }

    /**
     * Restores the last session from LatestSong records ordered by sortOrder. Each song is
     * replaced by its OfflineSong copy when one with the same id exists. The start index is the
     * stored latestSongIndex, unless latestSongId matches a song, in which case that song's
     * position wins: for example index pref 4 with the id found at i = 2 gives newIndex 2. Any
     * exception, Realm included, is only printed.
     */
    private void startLatestSongs(){
        try (Realm realm = Realm.getDefaultInstance()) {
            Utils.log("startLatestSongs");
            ArrayList<Song> songs = new ArrayList<>();
            RealmResults<LatestSong> realmSongs = realm.where(LatestSong.class).sort("sortOrder",Sort.ASCENDING).findAll();
            if (realmSongs != null && realmSongs.size() > 0) {
                for (LatestSong latestSong : realmSongs) {
                    Song song = latestSong.createSong();
                    songs.add(song);
                }
                //restore last played song and position from preferences
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(HomeActivity.this);
                int prefs_songPos = prefs.getInt("latestSongIndex", 0);
                long prefs_msgPos = prefs.getLong("latestSongTime", 0);
                String playlistName = prefs.getString("playingPlaylistName", null);

                String latestSongId = prefs.getString("latestSongId",null);

                Utils.log("playingPlaylistName : " + playlistName);

                currentSongs = new ArrayList<>();

                int newIndex = prefs_songPos;
                int i = 0;
                for (Song song : songs) {
                    if (song != null) {
                        OfflineSong offlineSong = realm.where(OfflineSong.class).equalTo("id", song.getId()).findFirst();
                        if (offlineSong != null) {
                            currentSongs.add(offlineSong.createSong());
                        } else {
                            currentSongs.add(song);
                        }
                        if (latestSongId != null && latestSongId.equalsIgnoreCase(song.getId())){
                            newIndex = i;
                        }
                    }
                    i++;
                }

                // Nothing is restored when the chosen index is past the end of the queue, for
                // example a stored index of 7 with only 5 songs.
                if (newIndex < currentSongs.size()){
                    pagerAdapter = new CurrentPlayingPagerAdapter(currentSongs, HomeActivity.this, playlistName);
                    viewPager.setAdapter(pagerAdapter);
                    viewPager.setCurrentItem(newIndex,false);
                    // A hidden panel is brought to collapsed so the restored mini player becomes
                    // visible.
                    if (slidingLayout.getPanelState() == SlidingUpPanelLayout.PanelState.HIDDEN){
                        slidingLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
                    }

                    // Starts the service with the saved playback time. startService returns early
                    // if the bound service already has songs, so a restored list never replaces a
                    // live queue.
                    startService(newIndex,prefs_msgPos);
                    //check if value of actual seekbar should be set
                    updateSeekBar();

                    //set shuffle mode
                    if (prefs.contains("shuffleEnabled")) {
                        if (mediaPlayerService != null && mediaPlayerService.getPlayerInstance() != null) {
                            mediaPlayerService.getPlayerInstance().setShuffleModeEnabled(prefs.getBoolean("shuffleEnabled", false));
                        }
                    }

                    if (prefs.contains("repeatMode")){
                        if (mediaPlayerService != null && mediaPlayerService.getPlayerInstance() != null){
                            mediaPlayerService.getPlayerInstance().setRepeatMode(prefs.getInt("repeatMode",Player.REPEAT_MODE_OFF));
                        }
                    }
                    if (getIntent().getBooleanExtra("expandPlayer",false) && slidingLayout != null) {
                        slidingLayout.setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
                    }
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Shows the repeat mode and persists it. OFF resets the icon to the plain repeat image in the
     * neutral color. ALL only tints it red and keeps the current image, which is the plain one
     * since ALL always follows OFF in onRepeatClicked's cycle. ONE swaps in the repeat-one image.
     */
    private void toggleRepeatBtn(int mode){
        AppCompatImageButton repeat_btn = findViewById(R.id.repeat_btn);
        Utils.log("repeatMode is: " + mode);

        if (mode == Player.REPEAT_MODE_OFF){
            repeat_btn.setImageResource(R.drawable.ic_repeat);
            repeat_btn.setColorFilter(getResources().getColor(R.color.menu_text_color), PorterDuff.Mode.SRC_ATOP);
        }
        if (mode == Player.REPEAT_MODE_ALL){
            repeat_btn.setColorFilter(getResources().getColor(R.color.red_500), PorterDuff.Mode.SRC_ATOP);
        }
        if (mode == Player.REPEAT_MODE_ONE){
            repeat_btn.setImageResource(R.drawable.ic_repeat_one);
            repeat_btn.setColorFilter(getResources().getColor(R.color.red_500), PorterDuff.Mode.SRC_ATOP);
        }
        //set repeatMode in sharedpreferences
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(HomeActivity.this);
        prefs.edit().putInt("repeatMode",mode).apply();

    }

    /**
     * Tints the shuffle button red when shuffle is on and neutral when it is off, then saves the
     * flag so a later startLatestSongs can restore it.
     */
    private void toggleShuffleBtn(boolean shuffleEnabled){
        AppCompatImageButton shuffle_btn = findViewById(R.id.shuffle_btn);

        Utils.log("shuffleEnabled: " + shuffleEnabled);

        if (shuffleEnabled){
            shuffle_btn.setColorFilter(getResources().getColor(R.color.red_500),PorterDuff.Mode.SRC_ATOP);
        }else{
            shuffle_btn.setColorFilter(getResources().getColor(R.color.menu_text_color),PorterDuff.Mode.SRC_ATOP);
        }

        //set shuffleMode in sharedpreferences
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(HomeActivity.this);
        prefs.edit().putBoolean("shuffleEnabled",shuffleEnabled).apply();
    }

    /**
     * Shows position and buffer as percent of duration, with the elapsed time as minutes:seconds.
     * For example, position 125000 ms gives 125 s, which is shown as 2:05 after
     * Utils.convertNumber formats each part; with a 200000 ms duration the progress is 125000 ×
     * 100 / 200000 = 62. Nothing happens until the player service is bound.
     */
    private void updateSeekBar(){
        if ( mBound && mediaPlayerService != null && mediaPlayerService.getPlayerInstance() != null) {
            ExoPlayer player = mediaPlayerService.getPlayerInstance();
            long position = player.getCurrentPosition();
            long bufferedPosition = player.getBufferedPosition();

            // The position is narrowed to int milliseconds before being split into minutes and
            // seconds.
            int millis = (int) position;
            int seconds = (millis / 1000);
            int mins = seconds / 60;
            seconds %= 60;
            final long totalDuration = player.getDuration();
            currentPosition.setText(String.format("%s:%s",Utils.convertNumber(mins),Utils.convertNumber(seconds)));
            seekBar.setProgress((int) ((position * 100) / totalDuration));
            seekBar.setSecondaryProgress((int) ((bufferedPosition * 100) / totalDuration));
        }
    }

    /**
     * Reschedules itself every second for as long as it stays posted, but only refreshes the bar
     * while a track is playing; only stopProgressListen ends the loop.
     */
    Runnable runnable = new Runnable() {
        @Override
        public void run() {
            if (trackPlaying){
                updateSeekBar();
            }
            progressHandler.postDelayed(this,1000);
        }
    };

    //start updating seekbar with handler
    private void startProgressListen(){
        Utils.log("startProgressListen");
        if (mBound){
            progressHandler.postDelayed(runnable,100);
        }
    }
    //stop handler
    private void stopProgressListen(){
        Utils.log("stopProgressListen");
        if (progressHandler != null) {
            // Passing null removes every callback and message on this handler, which already
            // covers the runnable removed on the next line.
            progressHandler.removeCallbacksAndMessages(null);
            progressHandler.removeCallbacks(runnable);
        }
    }

    /**
     * Ignored until the player service is bound; the icon changes later through
     * onIsPlayingChanged.
     */
    public void playPause(View v){
        if (mBound) {
            mediaPlayerService.playPause();
        }
    }

    /**
     * Collapses the panel from any state except hidden, so a hidden player stays hidden.
     */
    public void minimizePlayer(){
        // close expanded player if opened
        if (slidingLayout != null && slidingLayout.getPanelState() != SlidingUpPanelLayout.PanelState.HIDDEN){
            slidingLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
        }
    }

    /**
     * Pauses the main player and collapses the panel if it is expanded. Video paths call this
     * first so audio stops before a clip opens; errors are only printed.
     */
    public void pause(){
        try {
            if (mediaPlayerService != null && mediaPlayerService.getPlayerInstance() != null){
                mediaPlayerService.getPlayerInstance().pause();
                // close expanded player if opened
                if (slidingLayout != null && slidingLayout.getPanelState() == SlidingUpPanelLayout.PanelState.EXPANDED){
                    slidingLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
                }
            }
        }catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Blocked while the custom (ad) player is active. Any open playlist overlay is closed and
     * swiping is re-enabled first; the pager follows the skip through onMediaItemTransition.
     */
    public void playNext(View v){
        if (mediaPlayerService != null && mediaPlayerService.isCustomPlayer()){
            return;
        }
        PlaylistFragment fragment = (PlaylistFragment) getSupportFragmentManager().findFragmentByTag("PlaylistFragment");
        if (fragment != null){
            getSupportFragmentManager().beginTransaction().remove(fragment).commit();
            toggleSlideTouch(true);
        }
        mediaPlayerService.getPlayerInstance().seekToNextMediaItem();
    }
    public void playPrevious(View v){
        if (mediaPlayerService != null && mediaPlayerService.isCustomPlayer()){
            return;
        }
        PlaylistFragment fragment = (PlaylistFragment) getSupportFragmentManager().findFragmentByTag("PlaylistFragment");
        if (fragment != null){
            getSupportFragmentManager().beginTransaction().remove(fragment).commit();
            toggleSlideTouch(true);
        }
        mediaPlayerService.getPlayerInstance().seekToPreviousMediaItem();
    }


    /**
     * Cycles OFF to ALL to ONE to OFF. Every if tests the mode read before any change, so exactly
     * one branch fires per click. The button updates through onRepeatModeChanged.
     */
    public void onRepeatClicked(View v){
        if(mBound){
            ExoPlayer player = mediaPlayerService.getPlayerInstance();
            int repeatMode = player.getRepeatMode();
            if (repeatMode == Player.REPEAT_MODE_OFF){
                player.setRepeatMode(Player.REPEAT_MODE_ALL);
            }
            if (repeatMode == Player.REPEAT_MODE_ALL){
                player.setRepeatMode(Player.REPEAT_MODE_ONE);
            }
            if (repeatMode == Player.REPEAT_MODE_ONE){
                player.setRepeatMode(Player.REPEAT_MODE_OFF);
            }

        }
    }

    /**
     * Flips shuffle on the player; the button tint and the saved preference follow through
     * onShuffleModeEnabledChanged.
     */
    public void onShuffleClicked(View v){
        if (mBound){
            ExoPlayer player = mediaPlayerService.getPlayerInstance();
            player.setShuffleModeEnabled(!player.getShuffleModeEnabled());
        }

    }

    /**
     * Toggles between collapsed and expanded. Any state other than hidden or collapsed, such as
     * anchored, goes to collapsed.
     */
    public void onClickPlayer(View view){
        //hidden player can't be toggled
        if (slidingLayout.getPanelState() == SlidingUpPanelLayout.PanelState.HIDDEN){
            return;
        }
        if (slidingLayout.getPanelState() == SlidingUpPanelLayout.PanelState.COLLAPSED){
            slidingLayout.setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
        }else{
            slidingLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
        }
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
       // Night mode is set before super.onCreate so the first inflation already uses the theme
       // saved by setDarkMode.
       SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        if (settings.getBoolean("isDarkModeOn",false)) {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
        }else{
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);


        slidingLayout = findViewById(R.id.sliding_layout);

        //media player
        viewPager = findViewById(R.id.viewPagerCurrentSong);
        play_pause_btn = findViewById(R.id.play_pause_btn);

        currentPosition = findViewById(R.id.currentProgress);
        duration = findViewById(R.id.duration);

        //large seekbar
        seekBar = findViewById(R.id.seek_bar);

        //main dashboard
        displayMainDashboard();


        // A launch can carry a target type with an id, titles in two languages and a page URL.
        // Detail screens open 1.5 s later, after the dashboard transaction committed below has
        // run. The type is matched without regard to case.
        String type = getIntent().getStringExtra("type");
        String id = getIntent().getStringExtra("id");
        String title = getIntent().getStringExtra("title");
        String titleRu = getIntent().getStringExtra("titleRu");
        String url = getIntent().getStringExtra("pageUrl");

        if (type != null){
            Handler handler = new Handler();
            if (type.equalsIgnoreCase("SONG_DETAIL")) {
                handler.postDelayed(()-> onClickSongDetail(id),1500);
            }
            if (type.equalsIgnoreCase("ARTIST_DETAIL")) {
                handler.postDelayed(()-> onClickArtistDetail(id),1500);
            }
            if (type.equalsIgnoreCase("ALBUM_DETAIL")) {
                handler.postDelayed(()-> onClickAlbumDetail(id),1500);
            }
            if (type.equalsIgnoreCase("PLAYLIST_DETAIL")) {
                handler.postDelayed(()-> onClickPlaylistDetail(id),1500);
            }
            if (type.equalsIgnoreCase("GENRE_DETAIL")) {
                handler.postDelayed(()-> onClickGenreDetail(id),1500);
            }
            if (type.equalsIgnoreCase("VIDEO_DETAIL")) {
                handler.postDelayed(()-> onClickVideoDetail(id),1500);
            }

            // The literal text "null" is treated like a missing URL. The page title is the
            // tk-language title when the app language is tk, and titleRu otherwise.
            if (type.equalsIgnoreCase("WEBVIEW_DETAIL") && url != null && !url.equalsIgnoreCase("null")) {
                Intent intent = new Intent(HomeActivity.this, WebviewManager.class);
                if (Lingver.getInstance().getLanguage().equalsIgnoreCase("tk")){
                    intent.putExtra("pageTitle", title);
                }else{
                    intent.putExtra("pageTitle", titleRu);
                }
                intent.putExtra("webUrl", url);
                handler.postDelayed(()-> startActivity(intent),1500);
            }

            // Unlike the other targets, an external link opens at once in a Custom Tab with title
            // and share menu; a launch failure is only printed.
            if (type.equalsIgnoreCase("WEB_LINK") && url != null && !url.equalsIgnoreCase("null")) {
                try {
                    CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
                    builder.addDefaultShareMenuItem();
                    builder.setShowTitle(true);
                    CustomTabsIntent customTabsIntent = builder.build();
                    customTabsIntent.launchUrl(HomeActivity.this, Uri.parse(url));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        }else{
            // Without a type extra, the intent's data URI is checked as a deep link instead; the
            // rating prompt is scheduled only from that path.
            handleDeepLink();
        }

        //check if settings changed and if so download new settings
        new Handler().postDelayed(()-> checkSettingsChanged(Utils.getAvailableServerUrl(null,HomeActivity.this),true),4000);



        new Handler().postDelayed(()-> showPremiumDialogIfNeeded(),5000);


        //Bind Media service
        Intent playerIntent = new Intent(this, MediaPlayerService.class);
        // Both services are bound with BIND_AUTO_CREATE, so binding creates them if they are not
        // running. This activity is the shared connection object, and unbindService in onDestroy
        // releases both bindings.
        bindService(playerIntent, this, BIND_AUTO_CREATE);

        Intent downloadIntent = new Intent(this, DownloadService.class);
        bindService(downloadIntent, this, BIND_AUTO_CREATE);


        // Schedules the periodic uploads for audio, video and ad statistics each time the activity
        // is created.
        startAudioStatWorker();
        startVideoStatWorker();
        startAdvStatWorker();
    }
    /**
     * The Timer runs its task on its own background thread, which is why the task switches to the
     * UI thread before touching views.
     */
    private Timer timer;
    private TimerTask timerTask;

    /**
     * Makes a new Timer whose first banner swap comes after 10 s, then every 10 s. A running timer
     * is not cancelled here; the panel listener calls stoptimertask first, and onPause cancels it
     * before the next onResume.
     */
    public void startTimer() {
        //set a new Timer
        timer = new Timer();

        //initialize the TimerTask's job
        initializeTimerTask();

        //schedule the timer, after the first 10000ms the TimerTask will run every 10000ms
        timer.schedule(timerTask, 10000, 10000);

    }
    public void initializeTimerTask() {
        timerTask = new TimerTask() {
            public void run() {
                //change the banner on the ui thread
                runOnUiThread(() -> changeBanner());
            }
        };
    }
    /**
     * Cancelling also discards the scheduled task. The field is cleared, so the null check makes
     * repeated calls harmless.
     */
    public void stoptimertask() {
        //stop the timer, if it's not already null
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    /**
     * Picks the slot for the next banner: with no adapter, or with the player collapsed, it fills
     * the bottom banner; otherwise it fills the expanded player's banner. Exceptions from either
     * loader are only printed.
     */
    private void changeBanner(){
        try {

            if (pagerAdapter == null){
                loadSmallBanner();
            }else{
                if (!pagerAdapter.isExpanded()){
                    loadSmallBanner();
                }else{
                    loadPlayerSmallBanner();
                }
            }
        }catch (Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * Fills the bottom banner slot. It does nothing while a video is visible, and for premium
     * profiles it hides both slots. The MAIN_BOTTOM banner with the lowest local view count is
     * chosen, so banners rotate by fewest views: counts 3, 1 and 2 pick the one at 1, which then
     * goes to 2.
     */
    private void loadSmallBanner(){
        Utils.log("trying to load small banner");
        //if video fragment is shown then advertisement should be disabled
        FragmentVideoPlayer videoPlayer = (FragmentVideoPlayer) getSupportFragmentManager().findFragmentByTag("FragmentVideoPlayer");
        if (videoPlayer != null && !videoPlayer.isHidden()){
            return;
        }
        //check profile type first and if it is premium user don't show it
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        String profileType = prefs.getString("profileType", "STANDARD");
        if (profileType.equalsIgnoreCase("PREMIUM")){
            findViewById(R.id.adv_img_player_parent).setVisibility(View.GONE);
            findViewById(R.id.adv_img_parent).setVisibility(View.GONE);
            return;
        }
        // This loader has no catch of its own; its two callers, changeBanner and the panel
        // listener, both wrap the call in try blocks.
        try (Realm realm = Realm.getDefaultInstance()) {
            AdvBanner advBanner = realm.where(AdvBanner.class).equalTo("listType", "MAIN_BOTTOM").sort("viewCountLocal", Sort.ASCENDING).findFirst();
            // Both slots are hidden first, so at most one banner shows, and none shows when no
            // banner matches.
            findViewById(R.id.adv_img_player_parent).setVisibility(View.GONE);
            findViewById(R.id.adv_img_parent).setVisibility(View.GONE);

            View close_btn = findViewById(R.id.adv_close_btn);
            // The close button stays hidden until its delayed animation starts, 4 s after a banner
            // is shown.
            close_btn.setVisibility(View.GONE);

            ImageView img_view = findViewById(R.id.adv_img);
            if (advBanner != null) {
                if (advBanner.isGif()){
                    GlideApp.with(this).asGif().load(advBanner.getBannerUrl()).into(img_view);
                }else{
                    //normal image
                    GlideApp.with(this).asDrawable().load(advBanner.getBannerUrl()).into(img_view);
                }

                findViewById(R.id.adv_img_parent).setVisibility(View.VISIBLE);
                img_view.setOnClickListener(v -> onClickBanner("MAIN_BOTTOM"));

                // Changes to managed Realm objects need an open write transaction; the view
                // counter and the period counts are written in one.
                realm.beginTransaction();


                advBanner.setViewCountLocal(advBanner.getViewCountLocal() + 1);

                // Views inside the same period from Utils.getCurrentTimePeriod share one
                // AdEventPeriod. Two views in the same period leave one entry with count 2; the
                // first view in a new period adds an entry with count 1.
                long eventTime = Utils.getCurrentTimePeriod().getTime();
                boolean found = false;

                RealmList<AdEventPeriod> viewPeriods = advBanner.getViewPeriods();
                if (viewPeriods == null){
                    viewPeriods = new RealmList<>();
                }
                for (AdEventPeriod periods: viewPeriods) {
                    if (periods.getEventTime() == eventTime){
                        periods.setEventCount(periods.getEventCount() + 1);
                        found = true;
                        break;
                    }
                }
                if (!found){
                    AdEventPeriod eventPeriod = realm.createObject(AdEventPeriod.class);
                    eventPeriod.setEventTime(eventTime);
                    eventPeriod.setEventCount(1);

                    viewPeriods.add(eventPeriod);
                }

                // Remembers the banner just shown. The field is shared by both slots, and
                // onClickBanner uses it to find the banner that was clicked.
                activeBannerId = advBanner.getId();


                realm.commitTransaction();

                //start close button animation after 4 seconds delay
                new Handler().postDelayed(()-> startCloseBtnAnimation(close_btn),4000);
            }
        }
    }
    /**
     * Last banner loaded into either slot. onClickBanner looks up by both list type and this id,
     * so a click matches only if the clicked slot holds the most recently loaded banner.
     */
    private String activeBannerId = null;
    /**
     * Player-slot version of loadSmallBanner, using MAIN_PLAYER banners and the player's image and
     * close button. It has no check for a visible video, and it catches its own exceptions.
     */
    private void loadPlayerSmallBanner(){
        try (Realm realm = Realm.getDefaultInstance()) {
            Utils.log("trying to load player banner");
            //check profile type first and if it is premium user don't show it
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            String profileType = prefs.getString("profileType", "STANDARD");
            if (profileType.equalsIgnoreCase("PREMIUM")){
                findViewById(R.id.adv_img_player_parent).setVisibility(View.GONE);
                findViewById(R.id.adv_img_parent).setVisibility(View.GONE);
                return;
            }

            AdvBanner advBanner = realm.where(AdvBanner.class).equalTo("listType", "MAIN_PLAYER").sort("viewCountLocal", Sort.ASCENDING).findFirst();
            findViewById(R.id.adv_img_parent).setVisibility(View.GONE);
            findViewById(R.id.adv_img_player_parent).setVisibility(View.GONE);

            View close_btn = findViewById(R.id.adv_close_btn_player);
            close_btn.setVisibility(View.GONE);
            ImageView img_view = findViewById(R.id.adv_img_player);
            if (advBanner != null) {
                if (advBanner.isGif()){
                    GlideApp.with(this).asGif().load(advBanner.getBannerUrl()).into(img_view);
                }else{
                    GlideApp.with(this).asDrawable().load(advBanner.getBannerUrl()).into(img_view);
                }

                // The player slot is shown as soon as the image request starts, before the view is
                // counted in Realm.
                findViewById(R.id.adv_img_player_parent).setVisibility(View.VISIBLE);

                realm.beginTransaction();
                advBanner.setViewCountLocal(advBanner.getViewCountLocal() + 1);
                long eventTime = Utils.getCurrentTimePeriod().getTime();
                boolean found = false;
                RealmList<AdEventPeriod> viewPeriods = advBanner.getViewPeriods();
                if (viewPeriods == null){
                    viewPeriods = new RealmList<>();
                }
                for (AdEventPeriod periods: viewPeriods) {
                    if (periods.getEventTime() == eventTime){
                        periods.setEventCount(periods.getEventCount() + 1);
                        found = true;
                        break;
                    }
                }
                if (!found){
                    AdEventPeriod eventPeriod = realm.createObject(AdEventPeriod.class);
                    eventPeriod.setEventTime(eventTime);
                    eventPeriod.setEventCount(1);

                    viewPeriods.add(eventPeriod);
                }

                activeBannerId = advBanner.getId();

                realm.commitTransaction();
                img_view.setOnClickListener(v -> onClickBanner("MAIN_PLAYER"));
                //start close button animation after 4 seconds delay
                new Handler().postDelayed(()-> startCloseBtnAnimation(close_btn),4000);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }


    /**
     * Handles a banner tap: records the click in the banner's click periods, using the same
     * per-period counting as the views, then acts on the banner's type. Nothing happens if no
     * banner has been loaded, or if the stored banner has no type.
     */
    private void onClickBanner(String listType){
        if (activeBannerId == null)return;
        try (Realm realm = Realm.getDefaultInstance()) {
            AdvBanner advBanner = realm.where(AdvBanner.class).equalTo("listType",listType).equalTo("id",activeBannerId).findFirst();
            if (advBanner != null && advBanner.getType() != null) {
                // should be saved to local db for timeperiod
                realm.beginTransaction();

                long eventTime = Utils.getCurrentTimePeriod().getTime();
                boolean found = false;
                RealmList<AdEventPeriod> clickPeriods = advBanner.getClickPeriods();
                if (clickPeriods == null){
                    clickPeriods = new RealmList<>();
                }
                for (AdEventPeriod periods: clickPeriods) {
                    if (periods.getEventTime() == eventTime){
                        periods.setEventCount(periods.getEventCount() + 1);
                        found = true;
                        break;
                    }
                }
                if (!found){
                    AdEventPeriod eventPeriod = realm.createObject(AdEventPeriod.class);
                    eventPeriod.setEventTime(eventTime);
                    eventPeriod.setEventCount(1);

                    clickPeriods.add(eventPeriod);
                }

                realm.commitTransaction();

                //open url in webview
                if (advBanner.getType().equalsIgnoreCase("WEBVIEW_DETAIL") && advBanner.getUrl() != null && !advBanner.getUrl().equalsIgnoreCase("null")) {
                    Intent intent = new Intent(HomeActivity.this, WebviewManager.class);
                    intent.putExtra("webUrl", advBanner.getUrl());
                    if (Lingver.getInstance().getLanguage().equalsIgnoreCase("tk")) {
                        intent.putExtra("pageTitle", advBanner.getTitle());
                    } else {
                        intent.putExtra("pageTitle", advBanner.getTitleRu());
                    }
                    startActivity(intent);
                }
                if (advBanner.getType().equalsIgnoreCase("SONG_DETAIL")){
                    onClickSongDetail(advBanner.getItemId());
                }
                if (advBanner.getType().equalsIgnoreCase("ARTIST_DETAIL")){
                    onClickArtistDetail(advBanner.getItemId());
                }
                if (advBanner.getType().equalsIgnoreCase("ALBUM_DETAIL")){
                    onClickAlbumDetail(advBanner.getItemId());
                }
                if (advBanner.getType().equalsIgnoreCase("PLAYLIST_DETAIL")){
                    onClickPlaylistDetail(advBanner.getItemId());
                }
                if (advBanner.getType().equalsIgnoreCase("GENRE_DETAIL")){
                    onClickGenreDetail(advBanner.getItemId());
                }
                if (advBanner.getType().equalsIgnoreCase("WEB_LINK") && advBanner.getUrl() != null && !advBanner.getUrl().equalsIgnoreCase("null")) {
                    try {
                        CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
                        builder.addDefaultShareMenuItem();
                        builder.setShowTitle(true);
                        CustomTabsIntent customTabsIntent = builder.build();
                        customTabsIntent.launchUrl(HomeActivity.this, Uri.parse(advBanner.getUrl()));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // A video banner pauses audio and collapses the player before opening the clip;
                // openKlip also calls pause itself.
                if (advBanner.getType().equalsIgnoreCase("VIDEO_DETAIL")) {
                    try {
                        pause();//pause audio player and open videolayer
                        openKlip(advBanner.getItemId());
                    }catch (Exception ex){
                        ex.printStackTrace();
                    }
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }


    /**
     * Opens a clip in the video fragment. An existing fragment, even a hidden one, is shown again
     * and given the new id, so only one video player instance exists. Otherwise a new one is added
     * under the tag FragmentVideoPlayer, outside the back stack. The bottom banner is hidden
     * first.
     */
    public void openKlip(String videoId) {

        pause();//pause audio player and open videolayer

        //hide small banner
        findViewById(R.id.adv_img_parent).setVisibility(View.GONE);

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        FragmentVideoPlayer playerFragment = (FragmentVideoPlayer) getSupportFragmentManager().findFragmentByTag("FragmentVideoPlayer");
        if (playerFragment != null) {
            transaction.show(playerFragment).commit();
            playerFragment.initNewVideo(videoId);
        } else {
            playerFragment = FragmentVideoPlayer.newInstance(videoId);
            transaction.add(R.id.fragmentContainer,playerFragment,"FragmentVideoPlayer");
            transaction.commit();
        }

    }

    /**
     * Fades the view in from 0 to 1 over 5 s with a bounce interpolator, restarting without end,
     * and makes it visible at the same time.
     */
    private void startCloseBtnAnimation(View view){
        final Animation mDisappearAnimation =  new AlphaAnimation(0,1);
        mDisappearAnimation.setDuration(5000L);
        mDisappearAnimation.setInterpolator( new BounceInterpolator() );
        mDisappearAnimation.setRepeatCount(Animation.INFINITE);
        mDisappearAnimation.setRepeatMode(Animation.RESTART);
        view.startAnimation(mDisappearAnimation);
        view.setVisibility(View.VISIBLE);
    }

    /**
     * Offers premium. Accepting collapses the player and stacks the premium screen over the
     * content so back returns to it. Each showing stores the current time with Date.toString, the
     * text that showPremiumDialogIfNeeded parses back. The view argument is not used, so passing
     * null is allowed.
     */
    public void showPremiumDialog(View view){
        if (!isFinishing()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(HomeActivity.this);
            builder.setTitle(getString(R.string.premium_title));
            builder.setMessage(getString(R.string.closeAdvDescription));
            builder.setPositiveButton(getString(R.string.goPremium), (dialog, which) -> {
                //minimize player if it is expanded
                minimizePlayer();


                //open premium fragment
                ShowPremiumFragment premiumFragment = ShowPremiumFragment.newInstance();
                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                transaction.addToBackStack(null);
                transaction.add(R.id.content_main, premiumFragment);
                transaction.commit();
            });
            builder.setNegativeButton(getString(R.string.later), null);
            builder.show();

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(HomeActivity.this);
            prefs.edit().putString("premiumDialogLastShown",(new Date()).toString()).apply();

        }
    }

    /**
     * Premium profiles never see the dialog. The first check only records the current time. Later
     * checks show the dialog once more than 10000 minutes have passed, about 6.9 days. A stored
     * time that fails to parse is reset to now, which delays the next showing by a full interval.
     */
    private void showPremiumDialogIfNeeded(){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(HomeActivity.this);
        String profileType = prefs.getString("profileType", "STANDARD");
        if (profileType.equalsIgnoreCase("PREMIUM")){
            //show no ads
            return;
        }

        String dialogLastShown = prefs.getString("premiumDialogLastShown",null);
        if (dialogLastShown == null){
            prefs.edit().putString("premiumDialogLastShown",(new Date()).toString()).apply();
        }else{
            try {
                // This pattern with an English locale reads the text written by Date.toString; a
                // stored date in another format throws, which the catch below handles.
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("EEE MMM d HH:mm:ss zz yyyy", Locale.ENGLISH);
                Date oldDate = simpleDateFormat.parse(dialogLastShown);
                long diff = (new Date()).getTime() - oldDate.getTime();
                long elapsedMinutes = diff / (60 * 1000);
                if (elapsedMinutes > 10000){ // 10 000 minutes elapsed
                    showPremiumDialog(null); // settings will be saved anyway
                }
            }catch (Exception e){
                e.printStackTrace();
                //set show time now
                prefs.edit().putString("premiumDialogLastShown",(new Date()).toString()).apply();
            }
        }
    }


    /**
     * Schedules audio stats every 2 hours, only while connected to a network and with the battery
     * not low. The REPLACE policy swaps out any existing schedule with this name, so each launch
     * restarts the period.
     */
    private void startAudioStatWorker() {
        Constraints constraints = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .setRequiresBatteryNotLow(true)
                .build();

        PeriodicWorkRequest periodicAudioStatRequest =
                new PeriodicWorkRequest.Builder(AudioStatsWorker.class, 2, TimeUnit.HOURS)
                        .addTag("AudioStats")
                        .setConstraints(constraints)
                        .build();

        WorkManager.getInstance(this).enqueueUniquePeriodicWork("AudioStats",
                ExistingPeriodicWorkPolicy.REPLACE,
                periodicAudioStatRequest);
    }

    /**
     * Same constraints and policy as the audio worker, under its own unique name and tag, every 2
     * hours.
     */
    private void startVideoStatWorker() {
        Constraints constraints = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .setRequiresBatteryNotLow(true)
                .build();

        PeriodicWorkRequest periodicVideoStatRequest =
                new PeriodicWorkRequest.Builder(VideoStatsWorker.class, 2, TimeUnit.HOURS)
                        .addTag("VideoStats")
                        .setConstraints(constraints)
                        .build();

        WorkManager.getInstance(this).enqueueUniquePeriodicWork("VideoStats",
                ExistingPeriodicWorkPolicy.REPLACE,
                periodicVideoStatRequest);
    }

    /**
     * Same constraints and policy, but the ad statistics run every 6 hours.
     */
    private void startAdvStatWorker() {
        Constraints constraints = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .setRequiresBatteryNotLow(true)
                .build();

        PeriodicWorkRequest periodicAdvStatRequest =
                new PeriodicWorkRequest.Builder(AdvStatsWorker.class, 6, TimeUnit.HOURS)
                        .addTag("AdvStats")
                        .setConstraints(constraints)
                        .build();

        WorkManager.getInstance(this).enqueueUniquePeriodicWork("AdvStats",
                ExistingPeriodicWorkPolicy.REPLACE,
                periodicAdvStatRequest);
    }


    /**
     * Replaces the content with the dashboard only if no fragment with its tag exists yet, so
     * calling it again keeps the existing one; it also resets the two-press exit flag.
     */
    public void displayMainDashboard(){
        shouldCloseApp = false;
        MainDashboardFragment mainDashboardFragment = (MainDashboardFragment) getSupportFragmentManager().findFragmentByTag("MainDashboardFragment");
        if (mainDashboardFragment == null){
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.content_main, new MainDashboardFragment(), "MainDashboardFragment");
            transaction.commit();
        }
    }


    /**
     * Returns early when the bound service already holds a queue. Otherwise it sends the queue,
     * start index and start position as extras and starts the service in the foreground through
     * ExoPlayer's Util, which uses startForegroundService on Android 8 and later. The onClickMusic
     * path passes -1 as the position.
     */
    private void startService(int currentSongNumber, long position){
       if (mBound && mediaPlayerService != null && mediaPlayerService.getSongArrayList() != null && mediaPlayerService.getSongArrayList().size() != 0) {
           return;
        }
        Intent intent = new Intent(HomeActivity.this, MediaPlayerService.class);
        intent.putParcelableArrayListExtra("songs", currentSongs);
        intent.putExtra("currentSong", currentSongNumber);
        intent.putExtra("currentPosition", position);
        Util.startForegroundService(HomeActivity.this, intent);

        changePlayingItem(currentSongNumber);
    }


    /**
     * Locks or unlocks both the panel drag and the pager swipe; used while an ad plays and when
     * the playlist overlay opens or closes.
     */
    public void toggleSlideTouch(boolean enabled){
        if (slidingLayout != null){
            slidingLayout.setTouchEnabled(enabled);
        }
        if (viewPager != null){
            viewPager.setUserInputEnabled(enabled);
        }

    }


    /**
     * Switches the service to the chosen track from its start, then updates the playing flags and
     * the seek bar.
     */
    private void changeMusic(int currentSongNumber){
        Utils.log("change music: " + currentSongNumber);
        if (mBound) {
            mediaPlayerService.changeMusic(currentSongNumber,0L);
            changePlayingItem(currentSongNumber);
            updateSeekBar();
        }
    }

    /**
     * Marks only the song at position as playing and shows its duration. A position outside the
     * list clears every flag, after which the lookup throws and is caught here.
     */
    private void changePlayingItem(int position){
        try {
            Utils.log("change playing item: " + position);

            for (int i = 0; i < currentSongs.size(); i++) {
                if (position != i) {
                    currentSongs.get(i).setPlaying(false);
                } else {
                    currentSongs.get(position).setPlaying(true);
                }
            }
            //update duration
            duration.setText(currentSongs.get(position).getDuration());
        }catch (Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * Keeps the song in local_song so onActivityResult can queue it again after a login result.
     */
    public void getSelectedSong(Song song) {
        local_song = song;
        if (downloadService != null){
            downloadService.addToDownloadList(song);
        }
    }

    public void getSelectedSong(Song song, Playlist playlist) {
        if (downloadService != null){
            downloadService.addToDownloadList(song, playlist);
        }
    }

    //remove selected song
    public void removeFromDownload(Song song){
        if (downloadService != null){
            downloadService.removeFromDownloadList(song);
        }
    }

    /**
     * Keeps the playlist and its songs for the login-result path in onActivityResult, then queues
     * them for download.
     */
    public void getSelectedPlaylist(Playlist playlist, ArrayList<Song> songArrayList) {
        local_playlist = playlist;
        local_songs = songArrayList;
        if (downloadService != null){
            downloadService.addToDownloadList(songArrayList,playlist);
        }
    }

    public void getSelectedAlbum(Album album, ArrayList<Song> songArrayList) {
        local_songs = songArrayList;
        if (downloadService != null){
            downloadService.addToDownloadList(songArrayList,album);
        }
    }

    /**
     * Tells the download service to refresh after 200 ms, and only if it is connected by then.
     */
    public void notifyService(){
        new Handler().postDelayed(()->{
            if (downloadService != null){
                downloadService.notifyService();
            }
        },200);
    }

    /**
     * After a successful login result, queues again what was remembered before it; other request
     * codes and results are ignored.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == download_after_login_request && resultCode == RESULT_OK) {
            if (downloadService != null && local_song != null) {
                downloadService.addToDownloadList(local_song);
            }
        }
        if (requestCode == download_playlist_after_login_request && resultCode == RESULT_OK) {
            if (downloadService != null && local_songs != null && local_playlist != null) {
                downloadService.addToDownloadList(local_songs,local_playlist);
            }
        }
    }

    /**
     * darkModeOn is the current state, and the method switches to the opposite. AppCompat recreates
     * running activities when the default night mode changes.
     */
    public void setDarkMode(boolean darkModeOn){
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        if (darkModeOn){
            preferences.edit().putBoolean("isDarkModeOn",false).apply();
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
        }else{
            //start dark mode
            preferences.edit().putBoolean("isDarkModeOn",true).apply();
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);

        }
    }


    /**
     * Back is handled in order. A video fragment that reports it cannot close gets the default
     * back handling. An expanded player is collapsed. A non-empty back stack is popped. On the
     * root screen the first press only warns and the second press exits.
     */
    @Override
    public void onBackPressed() {
        Utils.log("backpress stackcount: " + getSupportFragmentManager().getBackStackEntryCount());

        if (getSupportFragmentManager().findFragmentByTag("FragmentVideoPlayer") != null) {
            FragmentVideoPlayer fragmentVideoPlayer = (FragmentVideoPlayer) getSupportFragmentManager().findFragmentByTag("FragmentVideoPlayer");
            if (fragmentVideoPlayer != null && !fragmentVideoPlayer.closeable()) {
                Utils.log("closeable fragment found");
                shouldCloseApp = false;
                super.onBackPressed();
                return;
            }
        }
        //close audio player if it is expanded
        if (slidingLayout != null && slidingLayout.getPanelState() == SlidingUpPanelLayout.PanelState.EXPANDED){
            slidingLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
            shouldCloseApp = false;
        } else if (getSupportFragmentManager().getBackStackEntryCount() > 0){
            super.onBackPressed();
            shouldCloseApp = false;
        }
        else{
            if (!shouldCloseApp) {
                Toast.makeText(this, getString(R.string.press_again_to_close), Toast.LENGTH_SHORT).show();
                shouldCloseApp = true;
            } else {
                super.onBackPressed();
            }
        }
    }

    /**
     * Releases the video player and hides, rather than removes, the fragment so openKlip can reuse
     * it. State loss is allowed because this also runs from player callbacks that may arrive after
     * state is saved.
     */
    private void closeVideoFragment(){
        try {
            Utils.log("try to close video fragment");
            FragmentVideoPlayer videoFragment = (FragmentVideoPlayer) getSupportFragmentManager().findFragmentByTag("FragmentVideoPlayer");
            if (videoFragment != null && !videoFragment.isHidden()) {
                videoFragment.releasePlayer();
                getSupportFragmentManager().beginTransaction().hide(videoFragment).commitAllowingStateLoss();
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    //now playing musics
    public void onClickMusic(Song song, ArrayList<Song> songs, String playlistName){
        if (mediaPlayerService != null && mediaPlayerService.isCustomPlayer()){
            return;
        }
        closeVideoFragment();

        PlaylistFragment fragment = (PlaylistFragment) getSupportFragmentManager().findFragmentByTag("PlaylistFragment");
        if (fragment != null){
            getSupportFragmentManager().beginTransaction().remove(fragment).commit();
            toggleSlideTouch(true);

            AppCompatImageButton playlistButton = slidingLayout.findViewById(R.id.playlist_btn);
            playlistButton.setColorFilter(ContextCompat.getColor(HomeActivity.this, R.color.grey_20), PorterDuff.Mode.MULTIPLY);
        }
        // The start index comes from the list as passed in, found with Song.equals.
        int position = songs.indexOf(song);
        currentSongs = new ArrayList<>();
        try (Realm realm = Realm.getDefaultInstance()) {
            for (Song s : songs) {
                if (s != null) {
                    OfflineSong offlineSong = realm.where(OfflineSong.class).equalTo("id", s.getId()).findFirst();
                    if (offlineSong != null) {
                        currentSongs.add(offlineSong.createSong());
                    } else {
                        currentSongs.add(s);
                    }
                }
            }
        }
        Utils.log("clicked music: " + playlistName);
        // The existing-adapter path passes the queue straight to the running service and redraws
        // the pages without a new adapter.
        if (viewPager != null && pagerAdapter != null){
            pagerAdapter.setPlayListName(playlistName);
            mediaPlayerService.setNewSongs(currentSongs,position);
            pagerAdapter.updatePagerItems(currentSongs, playlistName);
            viewPager.setCurrentItem(position,false);
        }else{
            pagerAdapter = new CurrentPlayingPagerAdapter(currentSongs, this, playlistName);
            viewPager.setAdapter(pagerAdapter);
            startService(position, -1);
        }
        if (slidingLayout.getPanelState() == SlidingUpPanelLayout.PanelState.HIDDEN){
            slidingLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
        }
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(HomeActivity.this);
        prefs.edit().putString("playingPlaylistName", playlistName).apply();

        changePlayingItem(position);
    }

    /**
     * Each detail screen is added on top of the content and put on the back stack, so back returns
     * to the previous screen.
     */
    public void onClickArtist(Artist artist){
        if (artist != null){
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            ArtistDetailFragment fragment = ArtistDetailFragment.newInstance(artist);
            transaction.addToBackStack(null);
            transaction.add(R.id.content_main, fragment, "ArtistDetailFragment");
            transaction.commit();
        }
    }
    public void onClickAlbum(Album album){
        if (album != null){
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            AlbumDetailFragment fragment = AlbumDetailFragment.newInstance(album);
            transaction.addToBackStack(null);
            transaction.add(R.id.content_main, fragment, "AlbumDetailFragment");
            transaction.commit();
        }
    }

    /**
     * Collapses the player and hides the keyboard before adding the song screen. This overload
     * commits with state loss allowed; the id overload below uses a normal commit.
     */
    public void onClickSongDetail(Song song){
        if (song != null) {
            hideKeyBoard();
            //close audio player if it is expanded
            if (slidingLayout.getPanelState() == SlidingUpPanelLayout.PanelState.EXPANDED) {
                slidingLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
            }
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            SongDetailFragment fragment = SongDetailFragment.newInstance(song.getId());
            transaction.addToBackStack(null);
            transaction.add(R.id.content_main, fragment, "SongDetailFragment");
            transaction.commitAllowingStateLoss();
        }
    }
    /**
     * Shares the song's share URL as plain text through the system chooser.
     */
    public void onShareSong(Song song){
        if (song != null) {
            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.putExtra(Intent.EXTRA_TEXT, song.getShareUrl());
            sendIntent.setType("text/plain");
            startActivity(Intent.createChooser(sendIntent, getString(R.string.share)));
        }
    }

    public void onShareAlbum(Album album){
        if (album != null) {
            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.putExtra(Intent.EXTRA_TEXT, album.getShareUrl());
            sendIntent.setType("text/plain");
            startActivity(Intent.createChooser(sendIntent, getString(R.string.share)));
        }
    }
    public void onShareArtist(Artist artist){
        if (artist != null) {
            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.putExtra(Intent.EXTRA_TEXT, artist.getShareUrl());
            sendIntent.setType("text/plain");
            startActivity(Intent.createChooser(sendIntent, getString(R.string.share)));
        }
    }
    public void onSharePlaylist(Playlist playlist){
        if (playlist != null) {
            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.putExtra(Intent.EXTRA_TEXT, playlist.getShareUrl());
            sendIntent.setType("text/plain");
            startActivity(Intent.createChooser(sendIntent, getString(R.string.share)));
        }
    }
    public void onClickPlaylist(Playlist playlist){
        if (playlist != null) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            PlaylistDetailFragment fragment = PlaylistDetailFragment.newInstance(playlist);
            transaction.addToBackStack(null);
            transaction.add(R.id.content_main, fragment, "PlaylistDetailFragment");
            transaction.commit();
        }
    }

    public void onClickGenre(Genre genre){
        if (genre != null) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            GenreDetailFragment fragment = GenreDetailFragment.newInstance(genre);
            transaction.addToBackStack(null);
            transaction.add(R.id.content_main, fragment, "GenreDetailFragment");
            transaction.commit();
        }
    }

    /**
     * Opens the song screen by id, as used by the intent extras, deep links and SONG_DETAIL
     * banners.
     */
    public void onClickSongDetail(String songId){
        if (songId != null) {
            hideKeyBoard();
            //close audio player if it is expanded
            if (slidingLayout.getPanelState() == SlidingUpPanelLayout.PanelState.EXPANDED) {
                slidingLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
            }
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            SongDetailFragment fragment = SongDetailFragment.newInstance(songId);
            transaction.addToBackStack(null);
            transaction.add(R.id.content_main, fragment, "SongDetailFragment");
            transaction.commit();
        }
    }
    public void onClickArtistDetail(String artistId){
        if (artistId != null) {
            //close audio player if it is expanded
            if (slidingLayout.getPanelState() == SlidingUpPanelLayout.PanelState.EXPANDED) {
                slidingLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
            }
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            ArtistDetailFragment fragment = ArtistDetailFragment.newInstance(artistId);
            transaction.addToBackStack(null);
            transaction.add(R.id.content_main, fragment, "ArtistDetailFragment");
            transaction.commit();
        }
    }
    public void onClickAlbumDetail(String albumId){
        if (albumId != null) {
            //close audio player if it is expanded
            if (slidingLayout.getPanelState() == SlidingUpPanelLayout.PanelState.EXPANDED) {
                slidingLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
            }
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            AlbumDetailFragment fragment = AlbumDetailFragment.newInstance(albumId);
            transaction.addToBackStack(null);
            transaction.add(R.id.content_main, fragment, "AlbumDetailFragment");
            transaction.commit();
        }
    }
    public void onClickPlaylistDetail(String playlistId){
        if (playlistId != null) {
            //close audio player if it is expanded
            if (slidingLayout.getPanelState() == SlidingUpPanelLayout.PanelState.EXPANDED) {
                slidingLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
            }
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            PlaylistDetailFragment fragment = PlaylistDetailFragment.newInstance(playlistId);
            transaction.addToBackStack(null);
            transaction.add(R.id.content_main, fragment, "PlaylistDetailFragment");
            transaction.commit();
        }
    }
    public void onClickGenreDetail(String genreId){
        if (genreId != null) {
            //close audio player if it is expanded
            if (slidingLayout.getPanelState() == SlidingUpPanelLayout.PanelState.EXPANDED) {
                slidingLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
            }
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            GenreDetailFragment fragment = GenreDetailFragment.newInstance(genreId);
            transaction.addToBackStack(null);
            transaction.add(R.id.content_main, fragment, "GenreDetailFragment");
            transaction.commit();
        }
    }

    /**
     * Collapses the expanded player, pauses audio and opens the clip in the reused video fragment.
     */
    public void onClickVideoDetail(String videoId){
        if (videoId != null){
            //close audio player if it is expanded
            if (slidingLayout.getPanelState() == SlidingUpPanelLayout.PanelState.EXPANDED) {
                slidingLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
            }
            pause();//pause audio player and open videolayer
            openKlip(videoId);
        }
    }


    /**
     * Asks the server whether settings changed, sending the device's ANDROID_ID and the last
     * stored lastChanged value as query parameters after the settings path. On a network error
     * with tryAgain set, it retries once against the next server from Utils.getAvailableServerUrl
     * with tryAgain false, so at most two requests go out.
     */
    private void checkSettingsChanged(String url, boolean tryAgain){
        //user uuid
        String uuid = Settings.Secure.getString(getContentResolver(),
                Settings.Secure.ANDROID_ID);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(HomeActivity.this);
        HashMap<String, String> params = new HashMap<>();
        params.put("devId",uuid);
        if (prefs.getString("lastChanged",null) != null){
            params.put("lastChanged",prefs.getString("lastChanged",null));
        }
        String actualUrl = url + getString(R.string.settingsChangedUrl) ;
        try {
            String paramsString = Utils.getParamsDataString(params);
            Utils.log("params: " + actualUrl +  paramsString);


            StringRequest stringRequest = new StringRequest(
                    Request.Method.GET,
                    actualUrl + paramsString,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            try {
                                JSONObject jsonObject = Utils.getJsonFromString(response);
                                Utils.log("response in che4ck settings: " + response) ;
                                manageResponseCheckSettings(jsonObject);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    },
                    error -> {
                        error.printStackTrace();

                        //try again with another server
                        if (tryAgain) {
                            if (Utils.isNetworkConnected(HomeActivity.this)){
                                checkSettingsChanged(Utils.getAvailableServerUrl(url, HomeActivity.this), false);
                            }
                        }

                    });

            //add this request to requestqueue
            MySingleton.getInstance(HomeActivity.this).addToRequestQueue(stringRequest);
        }catch (Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * Saves the changed flag when the response has one. A missing lastChanged removes the stored
     * value, so the next check is sent without it. apply runs in finally, so values written before
     * a parse error are still saved.
     */
    private void manageResponseCheckSettings(JSONObject response){
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
        try {
            if (response.has("changed")) {
                editor.putBoolean("changed", response.getBoolean("changed"));
            }
            if (response.has("lastChanged")){
                editor.putString("lastChanged", response.getString("lastChanged"));
            }else{
                editor.remove("lastChanged");
            }

        }catch (Exception e){
            e.printStackTrace();
        }finally {
            editor.apply();
        }
    }


    //set value in mainActivity when audio ad played
    public void setAudioAdStarted(boolean started){
        adPlaying = started;
        Utils.log("audio ad started : " + started);
        toggleSlideTouch( ! adPlaying);
        if (pagerAdapter != null){
            pagerAdapter.setAdPlaying(adPlaying);

            if (mBound && mediaPlayerService.getPlayingAdId() != null && started){
                try (Realm realm = Realm.getDefaultInstance()) {
                    ItemAd itemAd = realm.where(ItemAd.class).equalTo("id", mediaPlayerService.getPlayingAdId()).findFirst();
                    if (itemAd != null) {
                        String adImgUrl = itemAd.getImg();
                        String adName = itemAd.getName();
                        setPlayingAd(adImgUrl, adName);
                    } else {
                        setPlayingAd(null, null);
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }
            }else{
                setPlayingAd(null, null);
            }
        }
    }

    //set the playing ad url to pageradapter
    private void setPlayingAd(String imgUrl, String name){
        pagerAdapter.setPlayingAdName(name);
        pagerAdapter.setPlayingAdImgUrl(imgUrl);
        if (viewPager != null){
            int currentADPosition = viewPager.getCurrentItem();
            pagerAdapter.notifyItemChanged(currentADPosition);
        }
    }




    /**
     * Hides the soft keyboard for the focused view; with nothing focused it does nothing.
     */
    public void hideKeyBoard(){
        try {
            InputMethodManager inputManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            if (getCurrentFocus() != null) {
                inputManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
            }
        }catch (Exception ex){
            ex.printStackTrace();
        }
    }



    /**
     * Reads a VIEW deep link by path segments. With three or more, the first is the target type
     * and the third the id, opened after one second; for videoplay the second segment is used as
     * the video id instead. With exactly two, only videoplay is handled, opening the second
     * segment at once. The rating check is scheduled for 5 s later in every case.
     */
    private void handleDeepLink(){
        Intent intent = getIntent();
        String appLinkAction = intent.getAction();
        Uri appLinkData = intent.getData();

        Utils.log("appLinkAction:  " + appLinkAction);
        Utils.log("appLinkData:  " + appLinkData);

        try {
            if (Intent.ACTION_VIEW.equals(appLinkAction) && appLinkData != null) {
                List<String> segments = appLinkData.getPathSegments();

                if (segments.size() >= 3) {
                    String actionType = segments.get(0);
                    final String id = segments.get(2);
                    String actionUrl = segments.get(1);

                    Handler handler = new Handler();

                    if (actionType.equalsIgnoreCase("song")){
                        handler.postDelayed(()-> onClickSongDetail(id),1000);
                    }

                    if (actionType.equalsIgnoreCase("album")){
                        handler.postDelayed(()-> onClickAlbumDetail(id),1000);
                    }

                    if (actionType.equalsIgnoreCase("playlist")){
                        handler.postDelayed(()-> onClickPlaylistDetail(id),1000);
                    }

                    if (actionType.equalsIgnoreCase("artist")){
                        handler.postDelayed(()-> onClickArtistDetail(id),1000);
                    }

                    if (actionType.equalsIgnoreCase("genre")){
                        handler.postDelayed(()-> onClickGenreDetail(id),1000);
                    }

                    if (actionType.equalsIgnoreCase("videoplay")){
                        handler.postDelayed(()-> openKlip(actionUrl),1000);
                    }
                }else if (segments.size() == 2){
                    Utils.log("segments size: " + segments.size());
                    String actionType = segments.get(0);
                    String id = segments.get(1);
                    if (actionType.equalsIgnoreCase("videoplay")){
                        openKlip(id);
                    }
                }
            }
        }catch (Exception ex){
            ex.printStackTrace();
        }
        //show rating dialog if needed after 5 seconds
        new Handler().postDelayed(this::checkRating,5000);
    }
    /**
     * Sets up the RateThisApp prompt texts and thresholds and records this launch through
     * onCreate. Declining stops future prompts. When no dialog is shown, the update check runs
     * instead, so the two prompts never appear in the same start.
     */
    private void checkRating(){
        try {
            RateThisApp.Config config = new RateThisApp.Config(3, 15);
            config.setTitle(R.string.rate_if_liked);
            config.setMessage(R.string.rate_msg);
            config.setYesButtonText(R.string.rate_btn_txt);
            config.setNoButtonText(R.string.cancell);
            config.setCancelButtonText(R.string.later);
            RateThisApp.setCallback(new RateThisApp.Callback() {
                @Override
                public void onYesClicked() {
                }
                @Override
                public void onNoClicked() {
                    RateThisApp.stopRateDialog(HomeActivity.this);
                }
                @Override
                public void onCancelClicked() {
                }
            });
            RateThisApp.init(config);
            RateThisApp.onCreate(HomeActivity.this);
            boolean dialogShowed = RateThisApp.showRateDialogIfNeeded(HomeActivity.this);
            if (!dialogShowed){
                //check update
                checkForUpdate();
            }

        }catch (Exception ex){
            ex.printStackTrace();
        }
    }


    private static final int RC_APP_UPDATE = 105;

    private AppUpdateManager mAppUpdateManager;

    /**
     * Starts a flexible update when one is available and allowed, with no immediate type. The
     * install listener is registered so a finished download offers the restart snackbar.
     */
    private void checkForUpdate() {
        mAppUpdateManager = AppUpdateManagerFactory.create(HomeActivity.this);

        mAppUpdateManager.getAppUpdateInfo().addOnSuccessListener(appUpdateInfo -> {
            if (appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE) {
                try {
                    if (appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.FLEXIBLE)) {
                        mAppUpdateManager.startUpdateFlowForResult(appUpdateInfo, AppUpdateType.FLEXIBLE, HomeActivity.this,RC_APP_UPDATE);
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        });
        mAppUpdateManager.registerListener(installStateUpdatedListener);
    }

    /**
     * A finished flexible download offers installation through the snackbar; all other install
     * states are ignored.
     */
    private final InstallStateUpdatedListener installStateUpdatedListener = new InstallStateUpdatedListener() {
        @Override
        public void onStateUpdate(InstallState state) {
            if (state.installStatus() == InstallStatus.DOWNLOADED ){
                showCompleteUpdate();
            }
        }
    };
    /**
     * The snackbar stays until acted on; its action calls completeUpdate, which installs the
     * downloaded update.
     */
    private void showCompleteUpdate() {
        Snackbar snackbar = Snackbar.make(findViewById(android.R.id.content), getString(R.string.new_app_ready), Snackbar.LENGTH_INDEFINITE);
        snackbar.setAction(getString(R.string.install), view -> mAppUpdateManager.completeUpdate());
        snackbar.show();
    }




    /**
     * Stops banner rotation and the install listener while not visible; onResume re-registers the
     * listener.
     */
    @Override
    protected void onStop() {
        stoptimertask();
        if (mAppUpdateManager != null){
            mAppUpdateManager.unregisterListener(installStateUpdatedListener);
        }
        Utils.log("onStop");
        super.onStop();

    }

    /**
     * Pauses a visible video and stops seek bar polling and banner rotation so no UI work runs
     * while the activity is in the background.
     */
    @Override
    protected void onPause() {

        //stop video
        FragmentVideoPlayer fragment = (FragmentVideoPlayer) getSupportFragmentManager().findFragmentByTag("FragmentVideoPlayer");
        if (fragment != null && !fragment.isHidden()) {
            fragment.pauseVideo();
        }
        stopProgressListen();
        stoptimertask();
        Utils.log("onPause");
        super.onPause();
    }

    /**
     * Resumes seek bar polling only if the track is playing with the player expanded, and restarts
     * banner rotation. It also re-checks for an update that finished downloading while the
     * activity was away, so the install prompt still appears.
     */
    @Override
    protected void onResume() {
        if (mBound && mediaPlayerService.getPlayerInstance() != null){
            if (mediaPlayerService.getPlayerInstance().isPlaying() && slidingLayout != null && slidingLayout.getPanelState() == SlidingUpPanelLayout.PanelState.EXPANDED) {
                startProgressListen();
            }
        }
        startTimer();
        if (mAppUpdateManager != null){
            mAppUpdateManager.registerListener(installStateUpdatedListener);
            mAppUpdateManager.getAppUpdateInfo().addOnSuccessListener(appUpdateInfo -> {
                if (appUpdateInfo.installStatus() == InstallStatus.DOWNLOADED){
                    showCompleteUpdate();
                }
            });
        }
        super.onResume();
    }

    /**
     * Player listeners are removed before unbinding, since onServiceDisconnected is not called for
     * a normal unbind. Unbinding releases both services through the one shared connection.
     */
    @Override
    protected void onDestroy() {
        if (mBound && mediaPlayerService != null){
            mediaPlayerService.getPlayerInstance().removeListener(eventListener);
            mediaPlayerService.getCustom_player().removeListener(customEventListener);
        }
        super.onDestroy();
        unbindService(HomeActivity.this);
    }
}
