package com.ralderex.aydym.v2.services;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.TaskStackBuilder;
import androidx.media.MediaBrowserServiceCompat;
import androidx.media.session.MediaButtonReceiver;
import androidx.preference.PreferenceManager;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.analytics.PlaybackStatsListener;
import com.google.android.exoplayer2.ext.mediasession.MediaSessionConnector;
import com.google.android.exoplayer2.ext.mediasession.TimelineQueueNavigator;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.ui.PlayerNotificationManager;
import com.ralderex.aydym.R;
import com.ralderex.aydym.v2.activity.HomeActivity;
import com.ralderex.aydym.v2.models.Song;
import com.ralderex.aydym.v2.realmModels.AdEventPeriod;
import com.ralderex.aydym.v2.realmModels.AlbumStat;
import com.ralderex.aydym.v2.realmModels.ItemAd;
import com.ralderex.aydym.v2.realmModels.LatestSong;
import com.ralderex.aydym.v2.realmModels.ListenPeriod;
import com.ralderex.aydym.v2.realmModels.ListenStat;
import com.ralderex.aydym.v2.realmModels.OfflineSong;
import com.ralderex.aydym.v2.realmModels.PlaylistStat;
import com.ralderex.aydym.v2.utils.CacheDataSourceFactory;
import com.ralderex.aydym.v2.utils.Utils;

import io.realm.Realm;
import io.realm.RealmList;
import io.realm.RealmResults;
import io.realm.Sort;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class MediaPlayerService extends MediaBrowserServiceCompat {
    /**
     * Read by the notification title, text and icon adapters and by the queue navigator, each
     * indexing it with the player's current media item index or window index.
     */
    private ArrayList<Song> songArrayList = new ArrayList<>();
    /**
     * player holds the song queue and carries the stats and position listeners; custom_player only
     * plays ads and is given eventListener when an ad starts.
     */
    private ExoPlayer player, custom_player;
    public static final int NOTIFICATION_ID = 202;
    public static final String CHANNEL_ID = "PLAYER_CHANNEL";
    private Context context;
    /**
     * Records whether playback was running when audio focus was lost (the ad player during an ad,
     * otherwise the main player), so regaining focus resumes only playback that was interrupted.
     */
    private boolean isPlaying;
    private MediaSessionCompat mediaSession;
    private MediaSessionCompat.Callback mediaSessionCallback;
    private PlayerNotificationManager playerNotificationManager;
    private MediaSessionConnector mediaSessionConnector;
    /**
     * Counted listens since the last ad, stored in preferences under "mediaCount" and set back to
     * 0 when an ad ends.
     */
    private int mediaCount = 0;
    /**
     * Listens between ads; starts at 5 and is replaced in onCreate by the "audioFreq" preference
     * when that key exists.
     */
    private int MEDIA_MAX_BTW_ITEMS = 5;
    private CacheDataSourceFactory cacheDataSourceFactory;
    private AudioManager audioManager;
    /**
     * Id of the ad now playing, set in playCustomPlayer and cleared when the ad ends; while
     * non-null, skip commands are ignored and onPlay resumes the ad instead of the queue.
     */
    private String playingAdId;
    /**
     * True while an ad plays. playPause only plays the ad on then, changeMusic does nothing, and
     * regaining focus does not resume the queue.
     */
    private boolean customPlayer;

    public MediaSessionCompat.Callback getMediaSessionCallback() {
        return mediaSessionCallback;
    }

    public String getPlayingAdId() {
        return playingAdId;
    }

    public boolean isCustomPlayer() {
        return customPlayer;
    }

    public void setCustomPlayer(boolean customPlayer) {
        this.customPlayer = customPlayer;
    }

    public ExoPlayer getPlayerInstance()
    {
       return player;
    }

    public ExoPlayer getCustom_player() {
        return custom_player;
    }

    /**
     * Returned from onBind so clients in the same process can call the service's public methods
     * directly through getService.
     */
    private final IBinder mLocalbinder=new MyBinder();

    public ArrayList<Song> getSongArrayList() {
        return songArrayList;
    }
    public class MyBinder extends Binder{
        public MediaPlayerService getService()
        {
            return  MediaPlayerService.this;
        }
    }
    @SuppressLint("UnsafeOptInUsageError")
    private void initPlayer() {
        Utils.log("initplayer");
        DefaultLoadControl.Builder builder= new DefaultLoadControl.Builder();
        // Buffers at least 30000 ms and at most 40000 ms of audio, needs 2000 ms before playback
        // starts, and keeps the library default for resuming after a rebuffer.
        builder.setBufferDurationsMs(30000,40000,2000,DefaultLoadControl.DEFAULT_BUFFER_FOR_PLAYBACK_AFTER_REBUFFER_MS);
        player = new ExoPlayer.Builder(this).setLoadControl(builder.build())
                .build();
        custom_player = new ExoPlayer.Builder(this).build();
        // Only the main player gets the stats listener, so ad playback never counts as a song
        // listen.
        player.addAnalyticsListener(playbackStatsListener);
        player.addListener(playerListener);
        // Network wake mode keeps the CPU and Wi-Fi awake while streamed songs play in the
        // background.
        player.setWakeMode(C.WAKE_MODE_NETWORK);

        playerNotificationManager = new PlayerNotificationManager.Builder(this, NOTIFICATION_ID, CHANNEL_ID)
                .setNotificationListener(new PlayerNotificationManager.NotificationListener() {
                    @Override
                    public void onNotificationCancelled(int notificationId, boolean dismissedByUser) {
                        Utils.log("onNotificationCancelled: " + dismissedByUser);
                        // Only a user dismissal takes the service out of the foreground; a cancel
                        // from the system leaves it as it is.
                        if (dismissedByUser)
                            stopForeground(true);
                    }

                    @Override
                    public void onNotificationPosted(int notificationId, Notification notification, boolean ongoing) {

                        Utils.log("onNotificationPosted: " + ongoing);
                        // An ongoing notification means playback is active, so the service is
                        // promoted to the foreground with that notification.
                        if (ongoing) startForeground(notificationId, notification);
                        else {
                            Utils.log("sdk int: " + Build.VERSION.SDK_INT);
                            // Below Android 12 the service leaves the foreground but keeps the
                            // notification, with the detach flag on Android 7 and above and
                            // stopForeground(false) before that; on 12 and above the foreground
                            // state is left unchanged.
                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                    stopForeground(STOP_FOREGROUND_DETACH);
                                } else stopForeground(false);
                            }
                        }
                    }


                })
                .setChannelNameResourceId(R.string.app_name)
                .setChannelDescriptionResourceId(R.string.app_name)
                .setMediaDescriptionAdapter(new PlayerNotificationManager.MediaDescriptionAdapter() {

                    @Override
                    public String getCurrentContentTitle(Player player) {
                        // Falls back to an empty title when no songs are loaded, avoiding an index
                        // into an empty list.
                        return songArrayList != null && songArrayList.size() > 0 ? songArrayList.get(player.getCurrentMediaItemIndex()).getName() : "";
                    }

                    @Nullable
                    @Override
                    public PendingIntent createCurrentContentIntent(Player player) {
                        // Tapping the notification opens HomeActivity with "expandPlayer" set,
                        // inside its parent stack, so back navigation works.
                        Intent resultIntent = new Intent(MediaPlayerService.this, HomeActivity.class);
                        resultIntent.removeExtra("type");
                        resultIntent.removeExtra("id");
                        resultIntent.putExtra("expandPlayer",true);
                        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
                        stackBuilder.addNextIntentWithParentStack(resultIntent);
                        return stackBuilder.getPendingIntent(0,
                                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                    }

                    @Nullable
                    @Override
                    public String getCurrentContentText(Player player) {
                        return songArrayList != null && songArrayList.size() > 0 ? songArrayList.get(player.getCurrentMediaItemIndex()).getArtistName() : null;
                    }

                    @Nullable
                    @Override
                    public Bitmap getCurrentLargeIcon(Player player, PlayerNotificationManager.BitmapCallback callback) {
                        if(songArrayList==null || songArrayList.size()==0) return null;
                        // A cached cover is returned at once; otherwise Utils.loadBitmap gets the
                        // callback to deliver the image later, and null is returned for now.
                        Bitmap currentIcon = songArrayList.get(player.getCurrentMediaItemIndex()).getCoverBitmap();
                        if (currentIcon == null) {
                         Utils.loadBitmap(context,songArrayList.get(player.getCurrentMediaItemIndex()), songArrayList.get(player.getCurrentMediaItemIndex()).getCoverUrl(), callback);
                        }

                        return currentIcon;
                    }
                })
                .build();

        mediaSession = new MediaSessionCompat(this, getString(R.string.app_name));

        Intent resultIntent1 = new Intent(this, HomeActivity.class);
        resultIntent1.removeExtra("type");
        resultIntent1.removeExtra("id");
        resultIntent1.putExtra("expandPlayer",true);
        TaskStackBuilder stackBuilder1 = TaskStackBuilder.create(context);
        stackBuilder1.addNextIntentWithParentStack(resultIntent1);
        // Request code 1 differs from the notification's 0, so the two PendingIntents for the same
        // intent stay separate under FLAG_UPDATE_CURRENT.
        PendingIntent sessionActivityPendingIntent =
                stackBuilder1.getPendingIntent(1, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        mediaSession.setSessionActivity(sessionActivityPendingIntent);

        mediaSessionConnector = new MediaSessionConnector(mediaSession);
        // Builds the session queue from the timeline, asking Utils.getMediaDescription for each
        // window's entry in songArrayList.
        mediaSessionConnector.setQueueNavigator(new TimelineQueueNavigator(mediaSession) {

            @Override
            public MediaDescriptionCompat getMediaDescription(Player player, int windowIndex) {
                return Utils.getMediaDescription(windowIndex, songArrayList);
            }
        });
       mediaSessionConnector.setPlayer(player);
       audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
       // Focus is requested once here; every later change reaches afListener, and onDestroy
       // abandons it.
       audioManager.requestAudioFocus( afListener,  AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        custom_player.setWakeMode(C.WAKE_MODE_LOCAL);
        // Both players pause themselves when audio becomes noisy, such as when headphones are
        // unplugged.
        player.setHandleAudioBecomingNoisy(true);
        custom_player.setHandleAudioBecomingNoisy(true);
        // Advertises play/pause, next and previous as the session's supported actions.
        PlaybackStateCompat.Builder playbackState = new PlaybackStateCompat.Builder()
                .setActions(
                        PlaybackStateCompat.ACTION_PLAY_PAUSE
                                | PlaybackStateCompat.ACTION_SKIP_TO_NEXT
                                | PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS
                );

        mediaSession.setPlaybackState(playbackState.build());
         // Kept in a field because afListener calls onPause and onPlay on it directly when focus
         // changes.
         mediaSessionCallback = new MediaSessionCompat.Callback() {
            @Override
            public void onPlay() {

                Utils.log("on play called: " + player.getMediaItemCount());
                if(player!=null) {
                    // While an ad is on, the main player stays paused and the ad goes on, as after
                    // headphones were unplugged.
                    if(playingAdId!=null) {
                        player.pause();
                        custom_player.play();
                    }
                    else {
                        // With no next item and the queue ended, seeking to the current item's
                        // default position restarts it; a plain play would have nothing to play.
                        if (!player.hasNextMediaItem() && (player.getPlaybackState() == Player.STATE_ENDED)) {
                            player.seekToDefaultPosition();
                            player.play();

                        } else {
                            player.play();

                            Utils.log("starting to play");
                        }
                    }
                    mediaSession.setActive(true);
                }
            }

            @Override
            public void onStop() {
                Utils.log("onStop called");
                // Stop only pauses, so the queue and position survive for a later play.
                if(player!=null) player.pause();


            }

            @Override
            public void onPause() {
                Utils.log("onPause called");
                if(player!=null) player.pause();

            }

            @Override
            public void onSkipToNext() {
                Utils.log("onSkipToNext");
                // Skips are ignored while an ad plays, so the ad cannot be jumped over.
                if(player!=null && playingAdId==null){
                    player.seekToNextMediaItem();
                }
            }

            @Override
            public void onSkipToPrevious() {
                Utils.log("onSkipToPrevious");
                if(player!=null && playingAdId==null){
                    player.seekToPreviousMediaItem();
                }
            }

            @Override
            public void onSetRepeatMode(int repeatMode) {
                Utils.log("onSetRepeatMode: "  + repeatMode);

                if(player!=null){
                    player.setRepeatMode(repeatMode);
                }
            }

            @Override
            public void onSetShuffleMode(int shuffleMode) {
                Utils.log("onSetShuffleMode: " + shuffleMode);
                if(player!=null){
                    // Any mode other than SHUFFLE_MODE_NONE, such as ALL or GROUP, turns shuffle
                    // on.
                    player.setShuffleModeEnabled(shuffleMode != PlaybackStateCompat.SHUFFLE_MODE_NONE);
                }
            }

            @Override
            public void onSeekTo(long pos) {
                super.onSeekTo(pos);
                // The session's seek position goes straight to the main player within its current
                // item.
                if(player!=null) player.seekTo(pos);
            }

        };
        mediaSession.setCallback(mediaSessionCallback);



        playerNotificationManager.setMediaSessionToken(mediaSession.getSessionToken());
        playerNotificationManager.setPlayer(player);
        setSessionToken(mediaSession.getSessionToken());
        mediaSession.setActive(true);
        mediaSession.setFlags(MediaSessionCompat.FLAG_HANDLES_QUEUE_COMMANDS);

    }

    /**
     * Keeps no history (false); the callback gets each finished playback session's event time and
     * stats, such as when an item ends or is replaced.
     */
    private final  PlaybackStatsListener playbackStatsListener=new PlaybackStatsListener(false, (time, stats) -> {
        try {
            long playAndWaitTime=stats.getTotalPlayAndWaitTimeMs();
            long playTime=stats.getTotalPlayTimeMs();
            // Sessions with 10000 ms or less of play and wait time are ignored; a quick skip never
            // reaches the duration test below.
            if(playAndWaitTime>10000){
                Utils.log("play and wait times: " + playAndWaitTime);
                com.google.android.exoplayer2.Timeline.Window window=new com.google.android.exoplayer2.Timeline.Window();
                // Reads the session's MediaItem from the event timeline; its tag is the Song set
                // when the queue was built.
                MediaItem mediaItem=time.timeline.getWindow(time.windowIndex,time.currentTimeline.getWindow(time.windowIndex,window)).mediaItem;
                Song song=null;
                if( mediaItem.localConfiguration!=null)
                {
                    song=(Song)mediaItem.localConfiguration.tag;
                    if(song!=null) Utils.log("media item is: " + song.getName());
                }
                // Count a listen only after a tenth of the song was played
                if(song!=null && playTime>(song.getDurationInMs()/10)) {

                    // Example: a 200000 ms song needs more than 20000 ms of play time, so 25
                    // seconds counts and 15 seconds does not.
                    saveStat(song);
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

    });
    /**
     * Adds one listen for the song in a single Realm transaction, then advances the ad counter;
     * exceptions are printed and the rest skipped.
     */
    private void  saveStat(Song song)
    {

        try(Realm realm=Realm.getDefaultInstance()) {
            // All listens that get the same value from Utils.getCurrentTimePeriod share one
            // ListenPeriod row, found by exact listenTime.
            long timemillis = Utils.getCurrentTimePeriod().getTime();

            realm.beginTransaction();
            ListenPeriod listenPeriod = realm.where(ListenPeriod.class).equalTo("listenTime",timemillis).findFirst();
            if(listenPeriod==null)
            {
                listenPeriod = realm.createObject(ListenPeriod.class);
                listenPeriod.setListenTime(timemillis);
            }
            RealmList<ListenStat> listenStats = listenPeriod.getListenStats();
            if(listenStats==null)
            {
                listenStats = new RealmList<>();
                listenPeriod.setListenStats(listenStats);
            }
            ListenStat listenStat=null;
            for (ListenStat s:listenStats
            ) {
                // Songs match by exact id, while playlist and album ids below match
                // case-insensitively.
                if(s.getSongId().equals(song.getId()))
                {
                    listenStat = s;
                    break;
                }
            }
            if(listenStat==null)
            {
           listenStat = realm.createObject(ListenStat.class);
           listenStat.setListenCount(1);
           listenStat.setSongId(song.getId());
            listenStats.add(listenStat);
            }
            else {
                listenStat.setListenCount(listenStat.getListenCount() + 1);
            }
            // Per-playlist and per-album counters exist under the song's stat only when the song
            // carries those ids.
            if(song.getPlaylistId()!=null)
            {
                RealmList<PlaylistStat> playlistStats = listenStat.getPlaylistStats();
                if(playlistStats==null)
                {
                    playlistStats = new RealmList<>();
                    listenStat.setPlaylistStats(playlistStats);
                }
                boolean foundExist = false;
                for (PlaylistStat playlistStat:playlistStats
                     ) {
                    if(playlistStat.getPlaylistId().equalsIgnoreCase(song.getPlaylistId()))
                    {
                        playlistStat.setListenCount(playlistStat.getListenCount() + 1);
                        foundExist = true;
                        break;
                    }
                }
                if(!foundExist)
                {
                    PlaylistStat playlistStat = realm.createObject(PlaylistStat.class);
                    playlistStat.setListenCount(1);
                    playlistStat.setPlaylistId(song.getPlaylistId());
                    playlistStats.add(playlistStat);
                }
            }
            if(song.getAlbumId()!=null)
            {
                RealmList<AlbumStat> albumStats = listenStat.getAlbumStats();
                if(albumStats==null)
                {
                    albumStats = new RealmList<>();
                    listenStat.setAlbumStats(albumStats);
                }
                boolean foundExist = false;
                for (AlbumStat albumStat: albumStats
                     ) {
                    if(albumStat.getAlbumId().equalsIgnoreCase(song.getAlbumId()))
                    {
                        albumStat.setListenCount(albumStat.getListenCount() + 1);
                        foundExist = true;
                        break;
                    }

                }
                if(!foundExist)
                {
                    AlbumStat albumStat = realm.createObject(AlbumStat.class);
                    albumStat.setListenCount(1);
                    albumStat.setAlbumId(song.getAlbumId());
                    albumStats.add(albumStat);
                }
            }
            // Committing before the ad check keeps the counts stored even if starting an ad
            // throws.
            realm.commitTransaction();
            Utils.log("saved song is: " + song.getName());

            // With a limit of 5, listens one to four only store the count; the fifth starts an ad
            // and is not stored, and eventListener sets the count back to 0 when the ad ends.
            mediaCount++;
            SharedPreferences sharedPreferences=PreferenceManager.getDefaultSharedPreferences(context);
            // A missing profile type reads as "STANDARD", so ads are on unless "PREMIUM" is
            // stored.
            String profileType=sharedPreferences.getString("profileType","STANDARD");

            // Non-premium users get an ad after every MEDIA_MAX_BTW_ITEMS counted listens
            if(mediaCount>=MEDIA_MAX_BTW_ITEMS && !profileType.equalsIgnoreCase("PREMIUM"))
            {
                playCustomPlayer();
            }
            else sharedPreferences.edit().putInt("mediaCount",mediaCount).apply();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

    }
    /**
     * Records one play of the ad held in playingAdId and does nothing when none is set.
     */
    private void saveItemAd()
    {
        if(playingAdId==null) return;
        try(Realm realm=Realm.getDefaultInstance())
        {
            ItemAd ad=realm.where(ItemAd.class).equalTo("id",playingAdId).findFirst();
            if(ad!=null)
            {
                realm.beginTransaction();
                // Each play adds 1/adCount to sortCount: with adCount 4 it grows by 0.25 and with
                // 1 by 1.0, so ads with a higher adCount stay near the front of getItemFromQueue's
                // ascending order.
                double sortCount= ad.getSortCount() + (1.0 / ad.getAdCount());
                Utils.log("sortCount: " + sortCount);
                ad.setSortCount(sortCount);
                // Ad plays are counted per time period, with the same period key as saveStat.
                long timemillis = Utils.getCurrentTimePeriod().getTime();
                RealmList<AdEventPeriod>listenPeriods=ad.getListenPeriods();
                if(listenPeriods==null) listenPeriods=new RealmList<>();
               boolean foundExist=false;

                for (AdEventPeriod listenPeriod:listenPeriods
                     ) {
                    if(listenPeriod.getEventTime()==timemillis)
                    {
                        listenPeriod.setEventCount(listenPeriod.getEventCount()+1);
                        foundExist=true;
                        break;
                    }
                }
                if(!foundExist)
                {

                    AdEventPeriod listenPeriod=realm.createObject(AdEventPeriod.class);
                    listenPeriod.setEventTime(timemillis);
                    listenPeriod.setEventCount(1);
                    listenPeriods.add(listenPeriod);
                }
                realm.commitTransaction();

            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

    }
    /**
     * Attached only to custom_player; when the ad ends it records the play, resets the ad counter,
     * brings back the notification controls and resumes the queue.
     */
    private final Player.Listener eventListener = new Player.Listener() {
        @Override
        public void onPlaybackStateChanged(@Player.State int playbackState) {

            if(playbackState==Player.STATE_ENDED)
            {
                // Must run before playingAdId is cleared, since saveItemAd looks the ad up by that
                // id.
                saveItemAd();
                if(custom_player!=null)custom_player.pause();
                mediaCount=0;
                customPlayer=false;
                if(playerNotificationManager!=null){
                    playerNotificationManager.setUseNextAction(true);
                    playerNotificationManager.setUsePreviousAction(true);
                    playerNotificationManager.setUsePlayPauseActions(true);
                }
                if(player!=null) player.play();
                playingAdId=null;

            }
        }
    };

    /**
     * Saves the current index and position when playback starts or stops and on automatic or seek
     * transitions, so the queue can be resumed later.
     */
    private final Player.Listener playerListener = new Player.Listener() {
        @Override
        public void onIsPlayingChanged(boolean isPlaying) {

            Utils.log("onIsPlayingChanged: " + isPlaying);
            refreshIndexAndTime();
        }

        @Override
        public void onMediaItemTransition(@Nullable MediaItem mediaItem, int reason) {
            Utils.log("onMediaItemTransition: " + (mediaItem == null ? " " : mediaItem.mediaId) + " " + reason);
            if (reason == Player.MEDIA_ITEM_TRANSITION_REASON_AUTO || reason == Player.MEDIA_ITEM_TRANSITION_REASON_SEEK) {
                refreshIndexAndTime();
            }
        }
    };
    /**
     * Stores the main player's index and position and the id of the songArrayList entry at that
     * index.
     */
    private void refreshIndexAndTime()
    {
        SharedPreferences sharedPreferences=PreferenceManager.getDefaultSharedPreferences(context);
        int latestSongIndex=player.getCurrentMediaItemIndex();
        long latestSongTime=player.getCurrentPosition();
        String latestSongId=songArrayList.get(latestSongIndex).getId();
        sharedPreferences.edit().putInt("latestSongIndex",latestSongIndex).putLong("latestSongTime",latestSongTime).putString("latestSongId",latestSongId).apply();
        Utils.log("index and time refreshed: " + latestSongIndex + "  " + latestSongTime);
    }
    /**
     * On loss or transient loss, remembers whether the queue (or the ad, when one is on) was playing
     * and then pauses the queue; an ad is paused only on a transient loss, such as a call, which
     * focus comes back from. On regaining focus, resumes the queue, or the ad when one is on, only
     * if it was playing. Other changes, such as ducking, are only logged.
     */
    private final AudioManager.OnAudioFocusChangeListener afListener = new AudioManager.OnAudioFocusChangeListener() {
        public void onAudioFocusChange(int focusChange) {
            if (focusChange == AudioManager.AUDIOFOCUS_LOSS
                   || focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
                Utils.log("AUDIOFOCUS_LOSS");
                if (player != null) {
                    // Reads the ad player during an ad and the main player otherwise, matching
                    // what a gain of focus will resume.
                    isPlaying = customPlayer ? custom_player.isPlaying() : player.isPlaying();
                mediaSessionCallback.onPause();
                    if (customPlayer && focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) custom_player.pause();
                }
            }
            if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
               Utils.log("AUDIOFOCUS_GAIN");
                if (player != null) {
                    if (isPlaying && !customPlayer) {
                        mediaSessionCallback.onPlay();
                    }
                    else if (isPlaying) custom_player.play();
                }
            }
            else {
               Utils.log("onAudioFocusChange: "  + focusChange);
            }
        }
    };
    /**
     * Plays the next downloaded ad; when none exists nothing changes and the queue keeps playing.
     */
    private void playCustomPlayer() {
        try(Realm realm=Realm.getDefaultInstance()){

            ItemAd latestItem=getItemFromQueue(realm);
            if(latestItem!=null){
                if(custom_player!=null){
                    // The queue is paused before the ad file is checked, so both fallback branches
                    // must resume it.
                    player.pause();
                    custom_player.clearMediaItems();
                    String path=latestItem.getFilePath();
                    if(path!=null){
                       File file=new File(path);
                       boolean isExist=file.exists();
                       if(isExist){
                           MediaItem mediaItem = new MediaItem.Builder()
                                   .setMediaId(latestItem.getId())
                                    .setUri(Uri.parse(path))
                                   .build();

                           custom_player.addMediaItem(mediaItem);
                           custom_player.prepare();
                           // Starts the ad from its beginning even if the player kept an earlier
                           // position.
                           custom_player.seekTo(0);
                           custom_player.play();
                           customPlayer=true;
                           custom_player.addListener(eventListener);
                            // Hides next, previous and play/pause in the notification during the
                            // ad; eventListener restores them.
                            playerNotificationManager.setUseNextAction(false);
                            playerNotificationManager.setUsePreviousAction(false);
                            playerNotificationManager.setUsePlayPauseActions(false);
                           playingAdId=latestItem.getId();
                       }
                       else
                       {
                           player.play();
                       }

                    }
                    else {
                        player.play();
                    }
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

    }
    /**
     * Returns the downloaded ad with the lowest sortCount, or null when no ad is downloaded.
     */
    private  ItemAd getItemFromQueue(Realm realm)
    {
        return  realm.where(ItemAd.class).equalTo("downloadStatus", "DOWNLOADED").sort("sortCount", Sort.ASCENDING).findFirst();
    }
 /**
  * Order matters: context is set first, then the cache factory and preferences, and initPlayer
  * last because it uses all three.
  */
 @Override
 public void onCreate() {
  super.onCreate();
     context = this;
     if(cacheDataSourceFactory==null )
     {
         ActivityManager.MemoryInfo memoryInfo = getAvailableMemory();
         long availableMegs  = memoryInfo.availMem;
         long totalMem=memoryInfo.totalMem;
         // Dividing by 0x100000 (1048576) shows the byte counts in megabytes; 2147483648 bytes
         // logs as 2048 MB.
         Utils.log("availMem: " + (availableMegs / 0x100000L) + " MB");
         Utils.log("totalMem: " + (totalMem / 0x100000L) + " MB");
         // The first size is a quarter of the available memory in bytes; 2 GiB available gives
         // 536870912.
         cacheDataSourceFactory = new CacheDataSourceFactory(this, availableMegs/4, 3*1024*1024);
     }
     SharedPreferences sharedPreferences=PreferenceManager.getDefaultSharedPreferences(context);
     if(sharedPreferences.contains("audioFreq"))
     {
         MEDIA_MAX_BTW_ITEMS=sharedPreferences.getInt("audioFreq",5);
     }
    mediaCount=sharedPreferences.getInt("mediaCount",0);
       // With a limit of 5, a stored count of 4 becomes 3, so two more listens are needed before
       // an ad; a stored 3 stays 3.
       if(mediaCount>MEDIA_MAX_BTW_ITEMS-2 && mediaCount>0) mediaCount-=1;
   initPlayer();
     Utils.log("service created");
 }

 /**
  * Rebuilds the last saved queue from LatestSong rows in sortOrder, using OfflineSong copies where
  * they exist, restores shuffle, repeat and the saved song, then starts playback.
  */
 private void startLatestSongs(){
     try(Realm realm=Realm.getDefaultInstance()){
        Utils.log("startLatestSongs service");
         RealmResults<LatestSong> latestSongs= realm.where(LatestSong.class).sort("sortOrder", Sort.ASCENDING).findAll();
         if(latestSongs!=null && latestSongs.size()>0){
             ArrayList<Song>songArrayList=new ArrayList<>();
             for(LatestSong s:latestSongs){
                 songArrayList.add(s.createSong());
             }
             SharedPreferences sharedPreferences=PreferenceManager.getDefaultSharedPreferences(this);
            int  latestSongIndex=sharedPreferences.getInt("latestSongIndex",0);
            // -1 means no saved position, which startCurrentService turns into the start of the
            // song.
            long latestSongTime=sharedPreferences.getLong("latestSongTime",-1);
            String playingPlaylistName=sharedPreferences.getString("playingPlaylistName",null);
            int index=0;
            String latestSongId=sharedPreferences.getString("latestSongId",null);
            Utils.log("playingPlaylistName : " + playingPlaylistName);

             ArrayList<Song> audios=new ArrayList<>();
             for(Song song:songArrayList)
             {
                 if(song!=null){
                     int count=index;
                     OfflineSong audio=realm.where(OfflineSong.class).equalTo("id",song.getId()).findFirst();
                     if(audio!=null)  audios.add(audio.createSong());
                     else audios.add(song);
                     // A match on the saved song id replaces the saved index, so the song is found
                     // by id rather than by its old slot.
                     if(latestSongId!=null && latestSongId.equalsIgnoreCase(song.getId())) latestSongIndex=count;
                 }
                 index++;
             }

             // Starts playback only when the chosen index falls inside the rebuilt list.
             if(latestSongIndex<audios.size())
             {
                 if(sharedPreferences.contains("shuffleEnabled"))
                 {
                     if(player!=null)  player.setShuffleModeEnabled(sharedPreferences.getBoolean("shuffleEnabled",false));
                 }
                 if(sharedPreferences.contains("repeatMode"))
                 {
                     if(player!=null) player.setRepeatMode(sharedPreferences.getInt("repeatMode", Player.REPEAT_MODE_OFF));
                 }
                 this.songArrayList=audios;
                 startCurrentService(latestSongIndex,latestSongTime);
             }

         }
     }
     catch (Exception e)
     {
         e.printStackTrace();
     }

 }
    /**
     * Appends the songArrayList songs to the player without clearing it, using a local file when
     * one exists and a cached stream otherwise; songs with neither path nor URL are left out.
     */
    public void startCurrentService(int currentSong, long currentPosition) {
        Utils.log("startCurrentService: " + new Date());
        for (Song song : songArrayList) {
            if (song.getFilePath() != null) {
                File file = new File(song.getFilePath());
                boolean isExist = file.exists();
                if (isExist) {
                    MediaItem mediaItem = new MediaItem.Builder()
                            .setMediaId(song.getId())
                            .setUri(Uri.parse(song.getFilePath()))
                            .setTag(song)
                            .build();
                    player.addMediaItem(mediaItem);

                } else {
                    MediaItem mediaItem = new MediaItem.Builder()
                            .setMediaId(song.getId())
                            .setUri(song.getSongUrl())
                            .setTag(song)
                            .build();
                    ProgressiveMediaSource mediaSource = new ProgressiveMediaSource.Factory(cacheDataSourceFactory)
                            .createMediaSource(mediaItem);
                    player.addMediaSource(mediaSource);
                }


            } else if (song.getSongUrl() != null) {
                MediaItem mediaItem = new MediaItem.Builder()
                        .setMediaId(song.getId())
                        .setUri(song.getSongUrl())
                        .setTag(song)
                        .build();
                ProgressiveMediaSource mediaSource = new ProgressiveMediaSource.Factory(cacheDataSourceFactory)
                        .createMediaSource(mediaItem);
                player.addMediaSource(mediaSource);
            }
        }
        // -1 adds the items only, without preparing or playing; a position of -1 starts the song
        // from 0.
        if(currentSong!=-1)
        {
            if(currentPosition!=-1) player.seekTo(currentSong,currentPosition);
            else  player.seekTo(currentSong,0);
            player.prepare();
            player.play();
        }
    }
    private ActivityManager.MemoryInfo getAvailableMemory() {
        ActivityManager activityManager = (ActivityManager) this.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        activityManager.getMemoryInfo(memoryInfo);
        return memoryInfo;
    }

    /**
     * While an ad is on, it only plays the ad on, if something paused it. prepare before play brings
     * the player out of the idle state after a stop or error, so play takes effect.
     */
    public void playPause(){
        if(customPlayer) {
            custom_player.play();
            return;
        }
        try{
            if(player.isPlaying()){
                player.pause();
            }
            else{
                // At the end of the queue, replay starts again from the current item's default
                // position.
                if(!player.hasNextMediaItem() && (player.getPlaybackState() == Player.STATE_ENDED)) {
                    player.seekToDefaultPosition();
                }
                player.prepare();
                player.play();
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Seeks the queue to an item and time; does nothing during an ad.
     */
    public void changeMusic(int  currentIndex, long time) {
        try{
            if(customPlayer) return;
            Utils.log("change music in service: "+currentIndex +" " + time);
            if(songArrayList!=null && currentIndex<songArrayList.size()){
                player.seekTo(currentIndex, time);
                player.prepare();
                // A playing player keeps playing after the seek, while a paused one stays paused
                // at the new spot.
                if (player.isPlaying()) {
                    player.play();


                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
    @Override
    public IBinder onBind(Intent intent) {
        Utils.log("on binded");
        return mLocalbinder;
    }

    @Nullable
    @Override
    public BrowserRoot onGetRoot(@NonNull String clientPackageName, int clientUid, @Nullable Bundle rootHints) {

        // Only this app's own package gets a browse root; null for any other client refuses its
        // connection.
        if (TextUtils.equals(clientPackageName, getPackageName())) {


            return new BrowserRoot(getString(R.string.app_name), null);
        }

        return null;
    }

    @Override
    public void onLoadChildren(@NonNull String parentId, @NonNull Result<List<MediaBrowserCompat.MediaItem>> result) {
        // No browsable children are offered, so the result is always null.
        result.sendResult(null);
    }

    /**
     * A null intent is only logged. Otherwise media button intents go to the session first.
     * Only a non-empty "songs" extra replaces songArrayList and rebuilds the queue.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Utils.log("onStartCommand");
        if (intent == null) {
            Utils.log("intent is null");
            return super.onStartCommand(intent, flags, startId);
        }
        // Lets the session handle a media button intent before the song extras are checked.
        MediaButtonReceiver.handleIntent(mediaSession, intent);
        ArrayList<Song> songs = intent.getParcelableArrayListExtra("songs");
        if (songs != null && songs.size() > 0) {
            songArrayList = songs;
            Utils.log("songs count: " + songArrayList.size());
            player.clearMediaItems();
            for (Song song : songArrayList) {
                if (song.getFilePath() != null) {
                    File file = new File(song.getFilePath());
                    boolean isExist = file.exists();
                    if (isExist) {
                        MediaItem mediaItem = new MediaItem.Builder()
                                .setMediaId(song.getId())
                                .setUri(Uri.parse(song.getFilePath()))
                                .setTag(song)
                                .build();
                        player.addMediaItem(mediaItem);

                    } else {
                        MediaItem mediaItem = new MediaItem.Builder()
                                .setMediaId(song.getId())
                                .setUri(song.getSongUrl())
                                .setTag(song)
                                .build();
                        ProgressiveMediaSource mediaSource = new ProgressiveMediaSource.Factory(cacheDataSourceFactory)
                                .createMediaSource(mediaItem);
                        player.addMediaSource(mediaSource);
                    }


                } else if (song.getSongUrl() != null) {
                    MediaItem mediaItem = new MediaItem.Builder()
                            .setMediaId(song.getId())
                            .setUri(song.getSongUrl())
                            .setTag(song)
                            .build();
                    ProgressiveMediaSource mediaSource = new ProgressiveMediaSource.Factory(cacheDataSourceFactory)
                            .createMediaSource(mediaItem);
                    player.addMediaSource(mediaSource);
                }
            }
            // -1 for either extra means it is absent.
            int currentSong = intent.getIntExtra("currentSong", -1);
            long currentPosition = intent.getLongExtra("currentPosition", -1);


            if (currentSong != -1) {

                if(currentPosition!=-1) player.seekTo(currentSong,currentPosition);
                else  player.seekTo(currentSong,0);

                // The saved queue is rewritten only when a starting song is given.
                refreshLatestSongs(songArrayList,currentSong);
            }
            Utils.log("currentPosition: " + currentPosition);
            boolean playOnStart = intent.getBooleanExtra("playOnStart", false);
            Utils.log("playOnStart: " + playOnStart);
            // No position, or playOnStart, means play right away. Otherwise a given position means
            // prepare only and stay paused there.
            player.prepare();
            if(currentPosition==-1 || playOnStart) player.play();
        }

        // The system does not recreate the service after killing it; a new start command is
        // needed.
        return START_NOT_STICKY;
    }
    /**
     * Replaces every LatestSong row with the given queue, one row per song id, and resets the
     * saved index to index with a position of 0.
     */
    private void  refreshLatestSongs( ArrayList<Song> songArrayList,int index)
    {
        try(Realm realm=Realm.getDefaultInstance()){
            realm.beginTransaction();
            realm.where(LatestSong.class).findAll().deleteAllFromRealm();
            // Reading songArrayList at index throws when index is out of range, which rolls
            // nothing back but skips the commit.
            PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("latestSongIndex",index).putLong("latestSongTime",0).putString("latestSongId",songArrayList.get(index).getId()).apply();
            for (Song song:songArrayList
            ) {
                 LatestSong latestSong=realm.createObject(LatestSong.class,song.getId());
                 latestSong.setArtistId(song.getArtistId());
                 latestSong.setName(song.getName());
                 latestSong.setArtistName(song.getArtistName());
                 latestSong.setShareUrl(song.getShareUrl());
                 latestSong.setCoverUrl(song.getCoverUrl());
                 latestSong.setDuration(song.getDuration());
                 latestSong.setdUrl(song.getdUrl());
                 latestSong.setVideoFileId(song.getVideoFileId());
                 latestSong.setArtistCode(song.getArtistCode());
                 latestSong.setDinlemeSany(song.getDinlemeSany());
                 latestSong.setGocurmeSany(song.getGocurmeSany());
                 latestSong.setPlaylistId(song.getPlaylistId());
                 latestSong.setAlbumId(song.getAlbumId());
                 latestSong.setSongUrl(song.getSongUrl());
                 latestSong.setSortOrder(song.getSortOrder());
             }
            realm.commitTransaction();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

    }
    /**
     * Replaces the queue with audio and starts playing at currentSong unless an ad is on.
     */
    public void setNewSongs(ArrayList<Song> audio, int currentSong) {
        Utils.log("setnew songs");
        // The stats listener is detached during stop and clear, so ending the old session cannot
        // count a listen, and is added back once the new queue is set.
        player.removeAnalyticsListener(playbackStatsListener);
        player.stop();
        player.clearMediaItems();
        if (songArrayList == null) songArrayList = new ArrayList<>();
        else songArrayList.clear();
        songArrayList = audio;
        for (Song song : songArrayList) {
            try {
                if (song.getFilePath() != null) {
                    File file = new File(song.getFilePath());
                    boolean isExist = file.exists();
                    if(isExist){
                        MediaItem mediaItem = new MediaItem.Builder()
                                .setMediaId(song.getId())
                                .setUri(Uri.parse(song.getFilePath()))
                                .setTag(song)
                                .build();
                        player.addMediaItem(mediaItem);
                    }
                    else{
                        MediaItem mediaItem = new MediaItem.Builder()
                                .setMediaId(song.getId())
                                .setUri(song.getSongUrl())
                                .setTag(song)
                                .build();
                        ProgressiveMediaSource mediaSource = new ProgressiveMediaSource.Factory(cacheDataSourceFactory)
                                .createMediaSource(mediaItem);
                        player.addMediaSource(mediaSource);
                    }
                }
                else if (song.getSongUrl() != null) {
                    MediaItem mediaItem = new MediaItem.Builder()
                            .setMediaId(song.getId())
                            .setUri(song.getSongUrl())
                            .setTag(song)
                            .build();
                    ProgressiveMediaSource mediaSource = new ProgressiveMediaSource.Factory(cacheDataSourceFactory)
                            .createMediaSource(mediaItem);
                    player.addMediaSource(mediaSource);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        player.prepare();
        // Moves to the chosen song's default position after prepare; an index outside the queue
        // throws.
        player.seekToDefaultPosition(currentSong);
        player.addAnalyticsListener(playbackStatsListener);
        // During an ad the main player stays paused and is not started, leaving eventListener to
        // resume it when the ad ends.
        if(customPlayer) player.pause();
        refreshLatestSongs(songArrayList,currentSong);
        if(!customPlayer) player.play();
        Utils.log("playing song is: " + songArrayList.get(currentSong).getName());

    }

    /**
     * Releases the session, notification, both players and audio focus; the players are nulled so
     * the null checks in the callbacks skip them afterwards.
     */
    @Override
    public void onDestroy() {
       try{
           mediaSession.setActive(false);
           mediaSession.release();
           // The connector and notification manager are detached from the player before it is
           // released, so neither uses it afterwards.
           mediaSessionConnector.setPlayer(null);
           NotificationManager notificationManager=(NotificationManager)getSystemService(NOTIFICATION_SERVICE);
           notificationManager.cancel(NOTIFICATION_ID);
           playerNotificationManager.setPlayer(null);
           player.removeAnalyticsListener(playbackStatsListener);
           player.removeListener(playerListener);
           player.release();
           player=null;
           custom_player.removeListener(eventListener);
           custom_player.release();
           custom_player=null;
           audioManager.abandonAudioFocus(afListener);
           audioManager =null;
           if(songArrayList!=null) songArrayList.clear();

       }
       catch (Exception e)
       {
           e.printStackTrace();
       }
       super.onDestroy();
        Utils.log("on destroy service");
    }
}
