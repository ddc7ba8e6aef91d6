/*
 * Plays audio in the background with ExoPlayer and exposes that playback to media controllers
 * through a MediaSessionCompat and a MediaBrowserServiceCompat root. onCreate builds the parts in
 * a fixed order: cache factory, session, player, a connector that binds session and player, then
 * the notification manager, which needs both the session token and the player. songArrayList
 * supplies the title, artist, cover and queue descriptions, looked up by the player's current
 * media item index. The service enters the foreground when an ongoing playback notification is
 * posted and leaves it when playback stops or the notification is cancelled, while an audio focus
 * listener pauses playback on loss and resumes it on gain.
 */
package com.ralderex.aydym.v2.services;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.os.Bundle;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.TaskStackBuilder;
import androidx.core.content.ContextCompat;
import androidx.media.MediaBrowserServiceCompat;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ext.mediasession.MediaSessionConnector;
import com.google.android.exoplayer2.ext.mediasession.TimelineQueueNavigator;
import com.google.android.exoplayer2.ui.PlayerNotificationManager;
import com.ralderex.aydym.R;
import com.ralderex.aydym.v2.activity.HomeActivity;
import com.ralderex.aydym.v2.models.Song;
import com.ralderex.aydym.v2.utils.CacheDataSourceFactory;
import com.ralderex.aydym.v2.utils.Utils;

import org.jetbrains.annotations.NotNull;

import java.util.ArrayList;
import java.util.List;

public class MediaPlayerServiceV2 extends MediaBrowserServiceCompat {


    /**
     * Shared by the player notification and by startForeground, so the foreground notification is
     * the playback notification itself.
     */
    public static final int NOTIFICATION_ID = 1125;
    private MediaSessionCompat mediaSession;
    private AudioManager audioManager;
    private ExoPlayer player;
    private CacheDataSourceFactory cacheDataSourceFactory;
    private MediaSessionConnector mediaSessionConnector;
    /**
     * Stops startForeground from being called again on every ongoing notification update; cleared
     * when playback stops or the notification is cancelled, so the next ongoing post promotes the
     * service again.
     */
    private boolean isForegroundService = false;
    /**
     * Snapshot taken at the last focus loss, so regaining focus resumes playback only if it was
     * playing when focus went away.
     */
    private boolean isPlaying;
    private PlaybackStateCompat.Builder stateBuilder;
    private PlayerNotificationManager playerNotificationManager;
    public static final String CHANNEL_ID = "AUDIO_PLAYER_CHANNEL";
    /**
     * Must match the player's media items index for index, because the notification adapter and
     * the queue navigator read entries by the player's current or window index.
     */
    private ArrayList<Song> songArrayList = new ArrayList<>();

    @Override
    public void onCreate() {
        super.onCreate();

        // Order matters: the connector and the notification manager both call setPlayer(player)
        // and use the session, so initPlayer and initMediaSession must run before them.
        initCacheDatasource();
        initMediaSession();
        initPlayer();
        initMediaSessionConnector();
        initNotificationManager();

        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // Focus is requested once, at creation, for music playback with full gain; the result of
        // the request is not checked.
        audioManager.requestAudioFocus(afListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);

    }

    private void initCacheDatasource() {
        // Built only once per service instance.
        if (cacheDataSourceFactory == null) {
            ActivityManager.MemoryInfo mi = Utils.getAvailableMemory(this);
            long availableMegs = mi.availMem;
            long totalMem = mi.totalMem;

            // Dividing by 1048576 (1024 × 1024) turns bytes into MB for the log only.
            Utils.log("availMem: " + availableMegs / 1048576L + " MB");
            Utils.log("totalMem: " + totalMem / 1048576L + " MB");

            long cacheSize;
            long availableSpace = availableMegs;
            // The cache gets a quarter of the RAM free at creation time, e.g. 2 GiB available
            // gives 512 MiB; totalMem is logged but plays no part in the size.
            cacheSize = availableSpace / 4;
            cacheDataSourceFactory = new CacheDataSourceFactory(this, cacheSize, 3 * 1024 * 1024);
        }
    }

    private void initMediaSession() {

        // Create a MediaSessionCompat
        mediaSession = new MediaSessionCompat(this, getString(R.string.app_name));

        // Set an initial PlaybackState with ACTION_PLAY, so media buttons can start the player
        stateBuilder = new PlaybackStateCompat.Builder()
                        .setActions(
                                PlaybackStateCompat.ACTION_PLAY_PAUSE |
                                        PlaybackStateCompat.ACTION_PLAY |
                                                        PlaybackStateCompat.ACTION_SKIP_TO_NEXT |
                                        PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS
                        );

        mediaSession.setPlaybackState(stateBuilder.build());

        Intent intent = new Intent(this, HomeActivity.class);
        intent.removeExtra("type");
        intent.removeExtra("id");
        // Tapping the session activity opens HomeActivity over its parent stack, carrying
        // expandPlayer set to true.
        intent.putExtra("expandPlayer", true);

        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
        stackBuilder.addNextIntentWithParentStack(intent);

        // The intent has the same component and request code as the notification's content intent,
        // so both resolve to the same PendingIntent; FLAG_IMMUTABLE is needed because Android 12
        // requires every PendingIntent to declare its mutability.
        PendingIntent resultPendingIntent =
                stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);


        mediaSession.setSessionActivity(resultPendingIntent);

        // mediaSessionCallback handles callbacks from a media controller
        mediaSession.setCallback(mediaSessionCallback);

        // Set the session's token so that client activities can communicate with it.
        setSessionToken(mediaSession.getSessionToken());
    }

    private void initNotificationManager() {
        // The builder creates the notification channel itself, using app_name as both its name and
        // its description.
        playerNotificationManager = new PlayerNotificationManager.Builder(
                this,
                NOTIFICATION_ID,
                CHANNEL_ID)
                .setNotificationListener(new PlayerNotificationManager.NotificationListener() {
                    @Override
                    public void onNotificationPosted(int notificationId, @NotNull Notification notification, boolean ongoing) {
                        Utils.log("onNotificationPosted: " + ongoing);

                        // ongoing is true while the notification shows active playback; the flag
                        // makes the promotion happen only once per foreground period.
                        if (ongoing && !isForegroundService) {
                            // Starting itself keeps the service alive after clients unbind, and
                            // startForeground must then follow with the posted notification.
                            ContextCompat.startForegroundService(getApplicationContext(),
                                    new Intent(getApplicationContext(), MediaPlayerServiceV2.this.getClass()));
                            startForeground(notificationId, notification);

                            isForegroundService = true;
                        }

                    }

                    @Override
                    public void onNotificationCancelled(int notificationId, boolean dismissedByUser) {
                        Utils.log("onNotificationCancelled: " + dismissedByUser);

                        // Removes the notification and leaves the foreground; stopSelf then lets
                        // the system destroy the service once no clients remain bound.
                        stopForeground(true);
                        isForegroundService = false;
                        stopSelf();
                    }
                })
                .setMediaDescriptionAdapter(new PlayerNotificationManager.MediaDescriptionAdapter() {
                    @Override
                    public @NotNull
                    String getCurrentContentTitle(@NotNull Player player) {
                        // Returns an empty string instead of null because the title is declared
                        // @NotNull.
                        if (songArrayList != null && songArrayList.size() > 0) {
                            return songArrayList.get(player.getCurrentMediaItemIndex()).getName();
                        } else {
                            return "";
                        }
                    }

                    @Nullable
                    @Override
                    public PendingIntent createCurrentContentIntent(@NotNull Player player) {

                        Intent intent = new Intent(MediaPlayerServiceV2.this, HomeActivity.class);
                        intent.removeExtra("type");
                        intent.removeExtra("id");
                        intent.putExtra("expandPlayer", true);

                        TaskStackBuilder stackBuilder = TaskStackBuilder.create(MediaPlayerServiceV2.this);
                        stackBuilder.addNextIntentWithParentStack(intent);

                        PendingIntent resultPendingIntent =
                                stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

                        return resultPendingIntent;
                    }

                    @Nullable
                    @Override
                    public String getCurrentContentText(@NotNull Player player) {
                        if (songArrayList != null && songArrayList.size() > 0) {
                            return songArrayList.get(player.getCurrentMediaItemIndex()).getArtistName();
                        } else {
                            return null;
                        }
                    }

                    @Nullable
                    @Override
                    public Bitmap getCurrentLargeIcon(@NotNull Player player, @NotNull PlayerNotificationManager.BitmapCallback callback) {
                        // If the song has no cached cover, null is returned now and
                        // Utils.loadBitmap is handed the callback, through which
                        // PlayerNotificationManager receives the bitmap later and refreshes the
                        // notification.
                        if (songArrayList != null && songArrayList.size() != 0) {
                            Bitmap image = songArrayList.get(player.getCurrentMediaItemIndex()).getCoverBitmap();

                            if (image == null) {
                                Utils.loadBitmap(
                                        MediaPlayerServiceV2.this,
                                        songArrayList.get(player.getCurrentMediaItemIndex()),
                                        songArrayList.get(player.getCurrentMediaItemIndex()).getCoverUrl(),
                                        callback);
                            }

                            return image;
                        } else {
                            return null;
                        }
                    }
                })
                .setChannelNameResourceId(R.string.app_name)
                .setChannelDescriptionResourceId(R.string.app_name)
                .build();
        // Linking the session token lets the notification's controls and the system media UI act
        // on this session.
        playerNotificationManager.setMediaSessionToken(mediaSession.getSessionToken());
        playerNotificationManager.setPlayer(player);
    }

    private void initPlayer() {
        DefaultLoadControl.Builder builder = new DefaultLoadControl.Builder();
        // Keeps 30 to 50 seconds buffered ahead, starts playback once 1 second is buffered, and
        // resumes after a stall only once 5 seconds are buffered again.
        builder.setBufferDurationsMs(30000,
                50000, 1000, 5000);

        player = new ExoPlayer.Builder(this)
                .setLoadControl(builder.build())
                .build();


        // Holds a wake lock and a Wi-Fi lock during playback, so streaming continues with the
        // screen off.
        player.setWakeMode(C.WAKE_MODE_NETWORK);

        player.addListener(playerListener);
        // Pauses automatically when the audio output becomes noisy, such as when headphones are
        // unplugged.
        player.setHandleAudioBecomingNoisy(true);
    }

    private void initMediaSessionConnector() {
        mediaSessionConnector = new MediaSessionConnector(mediaSession);
        // Publishes the player's timeline as the session queue; each window's description is built
        // from songArrayList by Utils.getMediaDescription.
        mediaSessionConnector.setQueueNavigator(new TimelineQueueNavigator(mediaSession) {
            @Override
            public MediaDescriptionCompat getMediaDescription(Player player, int windowIndex) {
                return Utils.getMediaDescription(windowIndex, songArrayList);
            }
        });

        // From here on the connector turns controller commands into player calls and keeps the
        // session's playback state in step with the player.
        mediaSessionConnector.setPlayer(player);
    }

    /**
     * Besides the session, the focus listener calls these methods directly; only onStop has an
     * effect beyond logging, which is stopping the service.
     */
    private final MediaSessionCompat.Callback mediaSessionCallback =
            new MediaSessionCompat.Callback() {

                @Override
                public void onPlay() {
                    Utils.log("onPlayV2");
                    super.onPlay();
                }

                @Override
                public void onPause() {
                    super.onPause();

                    Utils.log("onPauseV2");

                }

                @Override
                public void onStop() {
                    super.onStop();

                    Utils.log("onStopV2");
                    stopSelf();
                }

            };


    @Override
    public void onDestroy() {
        // The notification manager and the connector are detached from the player before the
        // session and player are released, so neither touches a released object.
        playerNotificationManager.setPlayer(null);
        mediaSessionConnector.setPlayer(null);
        mediaSession.release();
        player.removeListener(playerListener);
        player.release();
        // Gives back the focus requested in onCreate.
        audioManager.abandonAudioFocus(afListener);
        super.onDestroy();
    }

    @Nullable
    @Override
    public BrowserRoot onGetRoot(@NonNull String clientPackageName, int clientUid, @Nullable Bundle rootHints) {
        // Only this app's own package gets a browse root; returning null to any other package
        // refuses its connection.
        if (TextUtils.equals(clientPackageName, getPackageName())) {
            return new BrowserRoot(getString(R.string.app_name), null);
        }

        return null;
    }

    @Override
    public void onLoadChildren(
            @NotNull final String parentId,
            @NotNull final Result<List<MediaBrowserCompat.MediaItem>> result) {

        // No browsable items are offered; every request is answered at once with null.
        result.sendResult(null);
    }

    private final AudioManager.OnAudioFocusChangeListener afListener = new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int focusChange) {

            // AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK matches neither branch and is only logged.
            if (focusChange == AudioManager.AUDIOFOCUS_LOSS || focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
                // Loss of audio focus
                Utils.log("AUDIOFOCUS_LOSS");
                if (player != null) {
                    // Read before pause(), since pausing makes isPlaying() false and resume on
                    // gain would then never happen.
                    isPlaying = player.isPlaying();
                    player.pause();
                    mediaSessionCallback.onPause();
                }
            }

            if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
                // Gained audio focus after a loss
                Utils.log("AUDIOFOCUS_GAIN");
                if (player != null && isPlaying) {
                    player.play();
                }
                // Called on every focus gain, whether or not playback actually resumed.
                mediaSessionCallback.onPlay();
            } else {
                Utils.log("onAudioFocusChange: " + focusChange);
            }
        }
    };

    private final Player.Listener playerListener = new Player.Listener() {
        @Override
        public void onMediaItemTransition(@Nullable MediaItem mediaItem, int reason) {

        }


        @Override
        public void onIsPlayingChanged(boolean isPlaying) {
            if (!isPlaying) {
                // Passing false leaves the notification showing but lets the system stop the
                // paused service.
                stopForeground(false);
                isForegroundService = false;
            }

        }


    };
}
