/*
 * Keeps a download queue for songs, item ads and video files in Realm, using status strings as the
 * queue state, and hands the actual transfers to the Fetch library. Bound clients add or remove
 * songs through the binder. A timer tick every three seconds picks rows marked IN_QUEUE or
 * FAILURE, marks them DOWNLOADING and enqueues a request whose extras name the row. Fetch's
 * completion and error callbacks find the row again from those extras and record the outcome, so
 * failed rows come back on later ticks. One notification shows progress and a pause or resume
 * button whose intent returns to this service.
 */
package com.ralderex.aydym.v2.services;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;
import androidx.preference.PreferenceManager;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.ralderex.aydym.R;
import com.ralderex.aydym.v2.activity.SettingActivity;
import com.ralderex.aydym.v2.models.Album;
import com.ralderex.aydym.v2.models.Playlist;
import com.ralderex.aydym.v2.models.Song;
import com.ralderex.aydym.v2.realmModels.ItemAd;
import com.ralderex.aydym.v2.realmModels.LatestSong;
import com.ralderex.aydym.v2.realmModels.OfflineAlbum;
import com.ralderex.aydym.v2.realmModels.OfflinePlaylist;
import com.ralderex.aydym.v2.realmModels.OfflineSong;
import com.ralderex.aydym.v2.realmModels.UnCompletedVideoFile;
import com.ralderex.aydym.v2.utils.Utils;
import com.tonyodev.fetch2.Download;
import com.tonyodev.fetch2.Fetch;
import com.tonyodev.fetch2.FetchConfiguration;
import com.tonyodev.fetch2.FetchListener;
import com.tonyodev.fetch2.NetworkType;
import com.tonyodev.fetch2.Request;
import com.tonyodev.fetch2core.DownloadBlock;
import com.tonyodev.fetch2core.MutableExtras;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import io.realm.Realm;
import io.realm.RealmList;
import io.realm.RealmResults;
import io.realm.Sort;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class DownloadService extends IntentService {
    /**
     * Fetch group id for song requests. stopAllSongDownloads cancels by this group, so video
     * transfers (group 107) and item ad transfers (group 101) keep running when songs are paused.
     */
    private static final int SONG_GROUP_ID = 105;
    /**
     * Shared by the progress notification and the download status notification, so whichever is
     * posted last replaces the other. onDestroy and an empty song queue cancel it.
     */
    private static final int NOTIFICATION_ID = 525;
    /**
     * Handed to clients that bind, so code in the same process can call the public queue methods
     * directly on this instance.
     */
    public class MyBinder extends Binder {
        public DownloadService getService(){
            return DownloadService.this;
        }
    }
    private Context context;
    private NotificationManager notificationManager;
    private final IBinder mLocalbinder = new MyBinder();
    /**
     * Created lazily by createFetch on the first download and closed in onDestroy. While it is
     * null, stopAllSongDownloads and removeFromDownloadList skip their Fetch steps, and
     * createCustomNotification shows no song rows.
     */
    private Fetch mainFetch;
    /**
     * Built once and reused if createFetch runs again, so onDestroy removes the same listener
     * instance that was added.
     */
    private FetchListener fetchListener;
    /**
     * stoptimertask sets this to null, and each tick checks it under the service lock so that no
     * work runs after onDestroy.
     */
    private Timer timer;
    private TimerTask timerTask;
    /**
     * Running total of songs queued since the last reset; it is the denominator of the
     * notification counter. It grows when a new OfflineSong row is created and drops when a
     * still-unfinished song is removed. It is reset to zero once no unfinished songs remain.
     */
    private long queue_count=0;
    /**
     * Lets the downloaded-songs toast appear only once each time the queue empties. downloadSong
     * sets it back to false whenever a new song starts.
     */
    private boolean downloaded_hint_shown=false;

    /**
     * Android instantiates a manifest-declared service through a public no-argument constructor.
     * The name passed to IntentService only labels its worker thread.
     */
    public DownloadService() {
        super(null);
    }

    public DownloadService(String name) {
        super(name);
    }

    /**
     * The recovery pass runs before scheduling, so the first tick, one second later, already sees
     * interrupted downloads as IN_QUEUE. Later ticks follow every three seconds on the Timer's own
     * thread.
     */
    private void startTimer(){
        timer = new Timer();
        // clear db first
        firstRun();
        initializeTimerTask();
        timer.schedule(timerTask, 1000,3000);
    }

    /**
     * Recovers from a previous run that ended mid-download. Without it, two rows left DOWNLOADING
     * would make getSongFromQueue return null on every tick, and no song would start again.
     */
    private void firstRun(){
        try(Realm realm = Realm.getDefaultInstance()){
            // One transaction covers songs, video files and item ads, so all status resets are
            // committed together or not at all.
            realm.beginTransaction();
            RealmResults<OfflineSong> downloadingSongs = realm.where(OfflineSong.class).equalTo("downloadStatus","DOWNLOADING").findAll();
            int songCount = downloadingSongs.size();
            if (songCount > 0) {
                // set all to in queue. download canceled if service killed.
                for(OfflineSong offlineSong: downloadingSongs){
                    offlineSong.setDownloadStatus("IN_QUEUE");
                    // Every row marked DOWNLOADING got its path in the same transaction in
                    // downloadSong, so a path is present here. The partial file is deleted so the
                    // retry writes from an empty file.
                    File file = new File(offlineSong.getSongPath());
                    if(file.exists()){
                        file.delete();
                    }
                }

                // Counts the unfinished songs, which become the notification's total. Example:
                // three songs reset from DOWNLOADING plus two in FAILURE give queue_count 5.
                queue_count = realm.where(OfflineSong.class).equalTo("downloadStatus","DOWNLOADING").or().equalTo("downloadStatus","FAILURE").or().equalTo("downloadStatus","IN_QUEUE").count();
                if(queue_count==0){
                    SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
                    sharedPreferences.edit().remove("download_paused").apply();
                }
            }
            // put video file downloads back in queue too
            RealmResults<UnCompletedVideoFile> videoFiles = realm.where(UnCompletedVideoFile.class).equalTo("downloadStatus","DOWNLOADING").or().equalTo("downloadStatus","FAILURE").findAll();
            for(UnCompletedVideoFile videoFile : videoFiles){
                videoFile.setDownloadStatus("IN_QUEUE");
            }
            // item ads left downloading go back in queue as well
            for(ItemAd itemAd : realm.where(ItemAd.class).equalTo("downloadStatus","DOWNLOADING").findAll()){
                // Only DOWNLOADING item ads are reset; getItemFromQueue already picks up FAILURE
                // items as they are.
                itemAd.setDownloadStatus("IN_QUEUE");
            }
            realm.commitTransaction();
            // Draws or cancels the notification right away instead of waiting for the first tick.
            createCustomNotification();
        }catch(Exception e){e.printStackTrace();}
    }



    private void initializeTimerTask() {
        // Each tick runs on the Timer thread while holding the service lock, so it never overlaps
        // onDestroy tearing down Fetch. Per tick it starts at most one song (queued songs first,
        // then failed ones), refreshes the notification, starts at most one item ad and then at
        // most one video file. Each start marks its row DOWNLOADING before the next tick, so the
        // concurrency limits count it.
        timerTask = new TimerTask() {
            @Override
            public void run() {
                synchronized (DownloadService.this) {
                // A tick that was already waiting for the lock when onDestroy ran returns here
                // without touching Realm or Fetch.
                if(timer==null) return;
                try(Realm realm = Realm.getDefaultInstance()){
                    // Returns null when two songs are already downloading or none is queued.
                    OfflineSong offlineSong = getSongFromQueue(realm);
                    if(offlineSong!=null){
                        // download offlineSong
                        downloadSong(offlineSong,realm);
                    }else{
                        // Failed songs are retried only when no IN_QUEUE song is waiting, and
                        // under the same two-download cap.
                        OfflineSong failedSong = getFailedSongsFromQueue(realm);
                        if(failedSong!=null){
                            Utils.log("next failed song in queue: "+failedSong.getName());
                            downloadSong(failedSong,realm);
                        }
                    }
                    // update the download notification
                    createCustomNotification();

                    // get queued item ads
                    ItemAd itemAd = getItemFromQueue(realm);
                    if(itemAd!=null){
                        // download item
                        downloadItemAd(itemAd,realm);
                    }
                    // take care of video files
                    checkDownloadFiles();

                }catch(Exception e){
                    // The catch matters here: an exception escaping a TimerTask would end the
                    // Timer's thread and stop all later ticks.
                    e.printStackTrace();
                }
                }
            }
        };
    }

    @Override
    public void onCreate() {
        super.onCreate();
        context = this;
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        startTimer();

        Utils.log("download service created");
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mLocalbinder;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if(intent!=null && intent.getAction()!=null){
            Utils.log("download service action: "+intent.getAction());
            switch (intent.getAction()){
                case "Resume":
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            Utils.log("clicked resume btn");
                            pauseResumeDownloads(false);
                        }
                    });
                    break;
                case "Pause":
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            Utils.log("clicked pause btn");
                            pauseResumeDownloads(true);
                        }
                    });
                    break;
            }
        }
    }

    /**
     * Stores the new flag first, since downloadSong and showNotification both read it. Pausing
     * cancels song transfers and returns their rows to IN_QUEUE. Resuming does nothing more here:
     * the next tick sees the flag cleared and starts songs again. The notification is then redrawn
     * without song rows to show the new button label and the counts.
     */
    private void pauseResumeDownloads(boolean pause) {

        // store the paused state
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        sharedPreferences.edit().putBoolean("download_paused",pause).apply();

        if(pause){
            // turn all DOWNLOADING status to IN_QUEUE
            stopAllSongDownloads();
        }
        try(Realm realm = Realm.getDefaultInstance()){
            // The service keeps no in-memory count of unfinished songs, so each redraw counts them
            // from Realm.
            long songQueueCount = realm.where(OfflineSong.class).equalTo("downloadStatus","DOWNLOADING").or().equalTo("downloadStatus","FAILURE").or().equalTo("downloadStatus","IN_QUEUE").count();
            showNotification(null,0,null,0, songQueueCount);
        }
    }

    /**
     * Timer.cancel lets a running tick finish but blocks later ones. Setting the field to null is
     * what the tick itself checks.
     */
    public void stoptimertask() {
        //stop the timer, if it's not already null
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    @Override
    public void onDestroy() {
        // Holds the same lock as the tick, so Fetch is not closed while a tick is using it.
        synchronized (this) {
        try{
            stoptimertask();
            notificationManager.cancel(NOTIFICATION_ID);
            if(mainFetch!=null){
                // cancelAll covers every group, so item ads and video files stop as well. Their
                // rows stay DOWNLOADING until firstRun resets them on the next start.
                mainFetch.cancelAll();
                if(fetchListener!=null){
                    mainFetch.removeListener(fetchListener);
                }
                // The listener is detached before close, so no callback reaches a service that is
                // being destroyed.
                mainFetch.close();
            }
            mainFetch = null;
        }catch(Exception e){
            e.printStackTrace();
        }
        }
        Utils.log("on destroy  download service");
        super.onDestroy();
    }

    /**
     * Queues a single song only if no row with its id exists. An existing row, in any status, is
     * left untouched and the total does not change. A new row starts IN_QUEUE and is picked up by
     * a later tick.
     */
    public void addToDownloadList(Song song) {

        try(Realm realm = Realm.getDefaultInstance()){
            // The lookup runs outside a transaction; a write transaction opens only when a row has
            // to be created.
            OfflineSong offlineSong = realm.where(OfflineSong.class).equalTo("id",song.getId()).findFirst();
            if(offlineSong==null){
                realm.beginTransaction();
                // song doesn't exist. Create new OfflineSong
                offlineSong = realm.createObject(OfflineSong.class,song.getId());
                offlineSong.setDownloadStatus("IN_QUEUE");
                offlineSong.setArtistId(song.getArtistId());
                offlineSong.setdUrl(song.getdUrl());
                offlineSong.setDuration(song.getDuration());
                offlineSong.setArtistName(song.getArtistName());
                offlineSong.setCoverUrl(song.getCoverUrl());
                offlineSong.setName(song.getName());
                offlineSong.setShareUrl(song.getShareUrl());
                offlineSong.setVideoFileId(song.getVideoFileId());
                offlineSong.setArtistId(song.getArtistId());
                offlineSong.setGocurmeSany(song.getGocurmeSany());
                offlineSong.setDinlemeSany(song.getDinlemeSany());
                offlineSong.setArtistCode(song.getArtistCode());
                offlineSong.setBitRate(song.getBitRate());
                offlineSong.setFileSize(song.getFileSize());
                offlineSong.setDate(song.getDate());
                offlineSong.setPlaylistId(song.getPlaylistId());
                offlineSong.setAlbumId(song.getAlbumId());
                offlineSong.setSongUrl(song.getSongUrl());
                // Of the add methods, only this single-song one records a creation time.
                offlineSong.setCreatedAt(new Date());
                offlineSong.setSortOrder(song.getSortOrder());

                realm.commitTransaction();
                // The total grows only after the commit, so a write that throws does not inflate
                // it.
                queue_count=queue_count+1;
                Utils.log("song added to queue: "+song.getName());
            }
        }catch(Exception e){e.printStackTrace();}

    }

    /**
     * Adds one song to a playlist that is already stored, matching the playlist by id or by
     * playlistId. If no such playlist exists, nothing happens, and the song is not queued either.
     * An existing song row is reused rather than replaced.
     */
    public void addToDownloadList(Song new_song,Playlist playlist) {

        try(Realm realm = Realm.getDefaultInstance()){
            OfflinePlaylist offlinePlaylist = realm.where(OfflinePlaylist.class).equalTo("id",playlist.getId()).or().equalTo("playlistId",playlist.getPlaylistId()).findFirst();
            if(offlinePlaylist!=null){
                realm.beginTransaction();
                // check if song exists. Create one if not
                OfflineSong offlineSong = realm.where(OfflineSong.class).equalTo("id",new_song.getId()).findFirst();
                if(offlineSong==null){
                    // song doesn't exist. Create new OfflineSong
                    offlineSong = realm.createObject(OfflineSong.class,new_song.getId());
                    offlineSong.setDownloadStatus("IN_QUEUE");
                    offlineSong.setArtistId(new_song.getArtistId());
                    offlineSong.setdUrl(new_song.getdUrl());
                    offlineSong.setDuration(new_song.getDuration());
                    offlineSong.setArtistName(new_song.getArtistName());
                    offlineSong.setCoverUrl(new_song.getCoverUrl());
                    offlineSong.setName(new_song.getName());
                    offlineSong.setShareUrl(new_song.getShareUrl());
                    offlineSong.setVideoFileId(new_song.getVideoFileId());
                    offlineSong.setArtistId(new_song.getArtistId());
                    offlineSong.setGocurmeSany(new_song.getGocurmeSany());
                    offlineSong.setDinlemeSany(new_song.getDinlemeSany());
                    offlineSong.setArtistCode(new_song.getArtistCode());
                    offlineSong.setBitRate(new_song.getBitRate());
                    offlineSong.setFileSize(new_song.getFileSize());
                    offlineSong.setDate(new_song.getDate());
                    offlineSong.setPlaylistId(new_song.getPlaylistId());
                    offlineSong.setAlbumId(new_song.getAlbumId());
                    offlineSong.setSongUrl(new_song.getSongUrl());
                    queue_count+=1;
                    Utils.log("song added to queue: "+ new_song.getName());
                }
                // Guards against a stored playlist that has no list yet.
                if(offlinePlaylist.getOfflineSongs()==null){
                    offlinePlaylist.setOfflineSongs(new RealmList<OfflineSong>());
                }

                // set song sort order for playlist sorting
                if(new_song.getSortOrder()!=0){
                    offlineSong.setSortOrder(new_song.getSortOrder());
                }

                // The contains check keeps a song from appearing twice in the playlist when it is
                // added again.
                if(!offlinePlaylist.getOfflineSongs().contains(offlineSong)){
                    offlinePlaylist.getOfflineSongs().add(offlineSong);
                }
                realm.commitTransaction();
            }

        }catch(Exception e){e.printStackTrace();}
    }

    /**
     * Starts at most one video file per tick, lowest sortOrder first, and retries FAILURE rows
     * only when none is IN_QUEUE. The guard returns only above three, so a fourth transfer can
     * start while three are running. That matches the Fetch limit of four concurrent downloads.
     */
    private void checkDownloadFiles(){
        try(Realm realm = Realm.getDefaultInstance()){
            long downloading_count = realm.where(UnCompletedVideoFile.class).equalTo("downloadStatus","DOWNLOADING").count();
            if(downloading_count>3){
                return;
            }
            UnCompletedVideoFile uncompletedVideoFile = realm.where(UnCompletedVideoFile.class).equalTo("downloadStatus","IN_QUEUE").sort("sortOrder", Sort.ASCENDING).findFirst();
            if(uncompletedVideoFile!=null){
                realm.beginTransaction();
                // Marked DOWNLOADING before the request is enqueued, so the next tick's count
                // includes it even if Fetch has not started the transfer yet.
                uncompletedVideoFile.setDownloadStatus("DOWNLOADING");
                realm.commitTransaction();

                String videoFileId = uncompletedVideoFile.getVideoFileId();
                // start to download
                downloadVideo(uncompletedVideoFile.getDownloadUrl(),videoFileId,uncompletedVideoFile.getFileName());

            }else{
                UnCompletedVideoFile failedVideoFile = realm.where(UnCompletedVideoFile.class).equalTo("downloadStatus","FAILURE").sort("sortOrder", Sort.ASCENDING).findFirst();
                if(failedVideoFile!=null){
                    realm.beginTransaction();
                    failedVideoFile.setDownloadStatus("DOWNLOADING");
                    realm.commitTransaction();
                    // start to download
                    String videoFileId = failedVideoFile.getVideoFileId();
                    downloadVideo(failedVideoFile.getDownloadUrl(),videoFileId,failedVideoFile.getFileName());
                }
            }
        }catch(Exception e){e.printStackTrace();}
    }

    /**
     * Saves to offline_video/<videoFileId>/<file_name> under the app files dir, creating the
     * folder if needed. Group 107 and the file_name and videoFileId extras are what endOfDownload
     * and downloadFailed use to tell this transfer apart and find its row.
     */
    private void downloadVideo(String downloadUrl, String videoFileId, String file_name){
        if(mainFetch==null){
            createFetch();
        }
        // create folder with videoFileId under offline_video folder

        File videoFolder = new File(getFilesDir(),"offline_video/" + videoFileId);
        if (!videoFolder.exists()) {
            videoFolder.mkdirs();
        }

        final File newFile = new File(videoFolder,file_name);
        Utils.log("video file path is: "+newFile.getAbsolutePath());

        final Request request = new Request(downloadUrl,newFile.getAbsolutePath());
        request.setPriority(com.tonyodev.fetch2.Priority.HIGH);
        request.setGroupId(107);
        request.setNetworkType(NetworkType.ALL);

        MutableExtras mutableExtras = new MutableExtras();
        mutableExtras.putString("file_name",file_name);
        mutableExtras.putString("videoFileId",videoFileId);

        request.setExtras(mutableExtras);

        // The success callback does nothing. An enqueue error marks the row FAILURE, so
        // checkDownloadFiles retries it on a later tick.
        mainFetch.enqueue(request, updatedRequest -> {
        }, error -> {
            // An error occurred enqueuing the request.
            try(Realm errorRealm = Realm.getDefaultInstance()){
                // A video row is identified by the pair of file name and video file id, the same
                // key the completion and error paths use.
                UnCompletedVideoFile failedFile = errorRealm.where(UnCompletedVideoFile.class).equalTo("fileName",file_name).equalTo("videoFileId",videoFileId).findFirst();
                if(failedFile!=null){
                    errorRealm.beginTransaction();
                    failedFile.setDownloadStatus("FAILURE");
                    errorRealm.commitTransaction();
                }
            }
            Utils.log("http response is: "+error.getHttpResponse());
            // The HTTP response can be null, for example when the failure happened before any
            // response.
            if(error.getHttpResponse()!=null) {
                Utils.log("not started to download: " + error.getHttpResponse().getCode());
            }
            if(error.getThrowable()!=null){
                error.getThrowable().printStackTrace();
            }
        });

    }

    /**
     * Cancels the Fetch transfer, deletes the row, then deletes the file. The transfer is found by
     * its tag, the song id; Fetch's download id is its own.
     */
    public void removeFromDownloadList(Song song) {
        try(Realm realm = Realm.getDefaultInstance()){
            // check if song exist in list and unlink it
            OfflineSong offlineSong = realm.where(OfflineSong.class).equalTo("id",song.getId()).findFirst();
            if(offlineSong!=null){
                // delete from fetch list
                if(mainFetch!=null){
                    // The Fetch lookup answers through a callback, so the cancel and remove may
                    // run after the row below has already been deleted.
                    mainFetch.getDownloadsByTag(offlineSong.getId(), downloads -> {
                        for(Download download : downloads){
                            mainFetch.cancel(download.getId());
                            mainFetch.remove(download.getId());
                        }
                    });
                }
                // Path and status are read before deleteFromRealm, because a deleted Realm object
                // can no longer be read.
                String songPath = offlineSong.getSongPath();
                boolean wasQueued = !"DOWNLOADED".equals(offlineSong.getDownloadStatus());
                realm.beginTransaction();
                offlineSong.deleteFromRealm();
                realm.commitTransaction();
                if(songPath!=null){
                    File file = new File(songPath);
                    if(file.exists()){
                        Utils.log("file found and deleting");
                        file.delete();
                    }else{
                        Utils.log("file not found");
                    }
                }

                // decrease queue count
                if(wasQueued) queue_count=queue_count-1;
            }

        }catch(Exception e){e.printStackTrace();}
    }

    /**
     * Queues a batch of songs for a playlist in one transaction, creating the playlist row if its
     * id is new. Unlike the single-song playlist method, the playlist is matched by id only.
     */
    public void addToDownloadList(ArrayList<Song> dSongs, Playlist playlist) {
        try(Realm realm = Realm.getDefaultInstance()){
            realm.beginTransaction();

            OfflinePlaylist offlinePlaylist = realm.where(OfflinePlaylist.class).equalTo("id",playlist.getId()).findFirst();
            if(offlinePlaylist==null){
                // new playlist
                offlinePlaylist = realm.createObject(OfflinePlaylist.class,playlist.getId());
                offlinePlaylist.setCode(playlist.getCode());
                offlinePlaylist.setPlaylistId(playlist.getPlaylistId());
                offlinePlaylist.setImageUrl(playlist.getImageUrl());
                offlinePlaylist.setType(playlist.getType());
                offlinePlaylist.setDuration(playlist.getDuration());
                offlinePlaylist.setSongCount(playlist.getSongCount());
                offlinePlaylist.setName(playlist.getName());
                offlinePlaylist.setShareUrl(playlist.getShareUrl());
                offlinePlaylist.setOfflineSongs(new RealmList<OfflineSong>());
                // A new playlist gets a sortOrder one above the highest stored one. Example: if
                // the highest is 4, the new playlist gets 5.
                OfflinePlaylist lastPlaylist = realm.where(OfflinePlaylist.class).sort("sortOrder", Sort.DESCENDING).findFirst();
                if(lastPlaylist!=null){
                    offlinePlaylist.setSortOrder(lastPlaylist.getSortOrder()+1);
                }
            }

            // Songs already stored, in any status, are linked to the playlist but not queued
            // again, and they do not change the total.
            for (Song song : dSongs){
                // check if song is exist
                OfflineSong offlineSong = realm.where(OfflineSong.class).equalTo("id",song.getId()).findFirst();
                if(offlineSong==null){
                    // song doesn't exist. Create new OfflineSong
                    offlineSong = realm.createObject(OfflineSong.class,song.getId());
                    offlineSong.setDownloadStatus("IN_QUEUE");
                    offlineSong.setArtistId(song.getArtistId());
                    offlineSong.setdUrl(song.getdUrl());
                    offlineSong.setDuration(song.getDuration());
                    offlineSong.setArtistName(song.getArtistName());
                    offlineSong.setCoverUrl(song.getCoverUrl());
                    offlineSong.setName(song.getName());
                    offlineSong.setShareUrl(song.getShareUrl());
                    offlineSong.setVideoFileId(song.getVideoFileId());
                    offlineSong.setArtistId(song.getArtistId());
                    offlineSong.setGocurmeSany(song.getGocurmeSany());
                    offlineSong.setDinlemeSany(song.getDinlemeSany());
                    offlineSong.setArtistCode(song.getArtistCode());
                    offlineSong.setBitRate(song.getBitRate());
                    offlineSong.setFileSize(song.getFileSize());
                    offlineSong.setDate(song.getDate());
                    offlineSong.setPlaylistId(song.getPlaylistId());
                    offlineSong.setAlbumId(song.getAlbumId());
                    offlineSong.setSongUrl(song.getSongUrl());
                    // Marks new rows as playlist songs, which makes downloadSong append
                    // isPlaylist=true to the URL. Existing rows keep their flag.
                    offlineSong.setInPlaylist(true);
                    queue_count+=1;
                    Utils.log("song added to queue: "+song.getName());
                }



                // Guards against a stored playlist that has no list yet.
                if(offlinePlaylist.getOfflineSongs()==null){
                    offlinePlaylist.setOfflineSongs(new RealmList<OfflineSong>());
                }

                // set song sort order for playlist sorting

                offlineSong.setSortOrder(song.getSortOrder());
                if(!offlinePlaylist.getOfflineSongs().contains(offlineSong)){
                    offlinePlaylist.getOfflineSongs().add(offlineSong);
                }
            }

            // Nothing is committed until the whole batch has been processed, so an exception
            // partway through leaves no part of the batch stored.
            realm.commitTransaction();


        }catch(Exception e){e.printStackTrace();}
    }

    /**
     * Same flow as the playlist batch, but for albums. New songs are also flagged inPlaylist, so
     * album downloads send isPlaylist=true as well.
     */
    public void addToDownloadList(ArrayList<Song> dSongs, Album album) {
        try(Realm realm = Realm.getDefaultInstance()){
            realm.beginTransaction();

            OfflineAlbum offlineAlbum = realm.where(OfflineAlbum.class).equalTo("id",album.getId()).findFirst();
            if(offlineAlbum==null){
                // new album
                offlineAlbum = realm.createObject(OfflineAlbum.class,album.getId());

                offlineAlbum.setImageUrl(album.getImageUrl());
                offlineAlbum.setName(album.getName());
                offlineAlbum.setShareUrl(album.getShareUrl());
                offlineAlbum.setArtistName(album.getArtistName());
                offlineAlbum.setArtistId(album.getArtistId());
                offlineAlbum.setOfflineSongs(new RealmList<OfflineSong>());
                // Example: if the highest stored album sortOrder is 2, the new album gets 3.
                OfflineAlbum lastAlbum = realm.where(OfflineAlbum.class).sort("sortOrder", Sort.DESCENDING).findFirst();
                if(lastAlbum!=null){
                    offlineAlbum.setSortOrder(lastAlbum.getSortOrder()+1);
                }
            }

            for (Song song : dSongs){
                // check if song is exist
                OfflineSong offlineSong = realm.where(OfflineSong.class).equalTo("id",song.getId()).findFirst();
                if(offlineSong==null){
                    // song doesn't exist. Create new OfflineSong
                    offlineSong = realm.createObject(OfflineSong.class,song.getId());
                    offlineSong.setDownloadStatus("IN_QUEUE");
                    offlineSong.setArtistId(song.getArtistId());
                    offlineSong.setdUrl(song.getdUrl());
                    offlineSong.setDuration(song.getDuration());
                    offlineSong.setArtistName(song.getArtistName());
                    offlineSong.setCoverUrl(song.getCoverUrl());
                    offlineSong.setName(song.getName());
                    offlineSong.setShareUrl(song.getShareUrl());
                    offlineSong.setVideoFileId(song.getVideoFileId());
                    offlineSong.setArtistId(song.getArtistId());
                    offlineSong.setGocurmeSany(song.getGocurmeSany());
                    offlineSong.setDinlemeSany(song.getDinlemeSany());
                    offlineSong.setArtistCode(song.getArtistCode());
                    offlineSong.setBitRate(song.getBitRate());
                    offlineSong.setFileSize(song.getFileSize());
                    offlineSong.setDate(song.getDate());
                    offlineSong.setPlaylistId(song.getPlaylistId());
                    offlineSong.setAlbumId(song.getAlbumId());
                    offlineSong.setSongUrl(song.getSongUrl());
                    offlineSong.setInPlaylist(true);
                    queue_count+=1;
                    Utils.log("song added to queue: "+song.getName());
                }

                // set song sort order for playlist sorting

                offlineSong.setSortOrder(song.getSortOrder());
                // A new album gets an empty list above, but an existing album must already hold
                // one, because this branch has no null guard.
                if(!offlineAlbum.getOfflineSongs().contains(offlineSong)){
                    offlineAlbum.getOfflineSongs().add(offlineSong);
                }
            }

            realm.commitTransaction();


        }catch(Exception e){e.printStackTrace();}
    }

    /**
     * Caps song downloads at two in flight. No sort is applied, so which queued song comes first
     * depends on Realm's result order.
     */
    private OfflineSong getSongFromQueue(Realm realm){
        // count downloading songs. Download only 2 songs at a time
        long downloading_count = realm.where(OfflineSong.class).equalTo("downloadStatus","DOWNLOADING").count();
        if(downloading_count>=2){
            return null;
        }

       return realm.where(OfflineSong.class).equalTo("downloadStatus","IN_QUEUE").findFirst();
    }

    /**
     * Same two-download cap; the tick calls this only after getSongFromQueue found no queued song.
     */
    private OfflineSong getFailedSongsFromQueue(Realm realm){
        // count downloading songs. Download only 2 songs at a time
        long downloading_count = realm.where(OfflineSong.class).equalTo("downloadStatus","DOWNLOADING").count();
        if(downloading_count>=2){
            return null;
        }

        return realm.where(OfflineSong.class).equalTo("downloadStatus","FAILURE").findFirst();
    }

    /**
     * Queued and failed items are not ranked: whichever matching row Realm returns first is taken.
     */
    private ItemAd getItemFromQueue(Realm realm){
        return realm.where(ItemAd.class).equalTo("downloadStatus","IN_QUEUE").or().equalTo("downloadStatus","FAILURE").findFirst();
    }

    /**
     * Builds the progress notification from up to two song rows; a null title hides that row's
     * name, percentage and bar. The pause state from preferences picks both the status word and
     * the button label.
     */
    private void showNotification(String downloading_title1, int progress1, String downloading_title2, int progress2, long songQueueCount) {

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        boolean download_paused = sharedPreferences.getBoolean("download_paused",false);

        RemoteViews notificationLayout = new RemoteViews(getPackageName(), R.layout.custom_download_notification);
        // The counter reads finished over total. With queue_count 10 and 7 unfinished songs it
        // shows "3 / 10". When queue_count is below the unfinished count, as after a restart with
        // queue_count 0 and 5 unfinished songs, it shows "5 / 5".
        String download_text = (download_paused?getString(R.string.download_paused):getString(R.string.downloading))+"... "+(queue_count>=songQueueCount?(queue_count-songQueueCount):songQueueCount)+" / "+(Math.max(queue_count,songQueueCount));
        notificationLayout.setTextViewText(R.id.download_text,download_text);
        notificationLayout.setTextViewText(R.id.pause_resume_btn, (download_paused?getString(R.string.resume_downloads):getString(R.string.pause_downloads)));
        // The button's intent targets this service, and its action is the opposite of the current
        // state, so one tap toggles downloading.
        Intent intent = new Intent(DownloadService.this,DownloadService.class);
        intent.setAction((download_paused?"Resume":"Pause"));

        // With a fixed request code of 0, FLAG_UPDATE_CURRENT makes each rebuild replace the
        // stored intent's action, so the button does not send a stale Pause or Resume.
        notificationLayout.setOnClickPendingIntent(R.id.pause_resume_btn,PendingIntent.getService(this, 0, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
        if(downloading_title1 ==null){
            notificationLayout.setViewVisibility(R.id.downloading_song1, View.GONE);
            notificationLayout.setViewVisibility(R.id.pr_txt1, View.GONE);
            notificationLayout.setViewVisibility(R.id.progress_song1, View.GONE);
        }else{
            notificationLayout.setTextViewText(R.id.downloading_song1, downloading_title1);
            notificationLayout.setTextViewText(R.id.pr_txt1, progress1+"%");
            notificationLayout.setProgressBar(R.id.progress_song1, 100, progress1,false);
        }
        if(downloading_title2 ==null){
            notificationLayout.setViewVisibility(R.id.downloading_song2, View.GONE);
            notificationLayout.setViewVisibility(R.id.pr_txt2, View.GONE);
            notificationLayout.setViewVisibility(R.id.progress_song2, View.GONE);
        }else{
            notificationLayout.setTextViewText(R.id.downloading_song2, downloading_title2);
            notificationLayout.setTextViewText(R.id.pr_txt2, progress2+"%");
            notificationLayout.setProgressBar(R.id.progress_song2, 100, progress2,false);
        }

        String channelId = "105";
        // Runs on every call. Creating a channel whose id already exists does not add a second
        // channel.
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O){
            NotificationChannel notificationChannel = new NotificationChannel(channelId,"Notification", NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setDescription("Download song notification");
            if(notificationManager!=null){
                notificationManager.createNotificationChannel(notificationChannel);
            }
        }

        // Auto-cancel lets a tap dismiss it, but the next tick posts it again while songs remain.
        Notification notification = new NotificationCompat.Builder(context, channelId)
                .setSmallIcon(R.mipmap.app_icon)
                .setAutoCancel(true)
                .setWhen(System.currentTimeMillis())
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setStyle(new NotificationCompat.DecoratedCustomViewStyle())
                .setCustomContentView(notificationLayout)
                .build();

        if(notificationManager!=null){
            notificationManager.notify(NOTIFICATION_ID, notification);
            Utils.log("showing notification");
        }
    }

    /**
     * Shown instead of progress when songs may not download on the current connection. It reuses
     * NOTIFICATION_ID, so it replaces the progress notification until the next one is posted. It
     * does not auto-cancel, and its button opens the settings screen.
     */
    private void showDownloadStatusNotification() {
        Utils.log("showDownloadStatusNotification");
        RemoteViews notificationLayout = new RemoteViews(getPackageName(), R.layout.layout_download_status);
        notificationLayout.setTextViewText(R.id.download_status_text,getString(R.string.download_pending));
        notificationLayout.setTextViewText(R.id.download_status_msg_txt,getString(R.string.download_pending_msg));

        Intent intent = new Intent(this, SettingActivity.class);
        intent.setAction(getString(R.string.change_media_download_settings));
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
        // Adds the Intent that starts the Activity to the top of the stack
        stackBuilder.addNextIntentWithParentStack(intent);

        notificationLayout.setOnClickPendingIntent(R.id.settings_btn,stackBuilder.getPendingIntent(0, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));


        // Uses its own channel id "106", separate from the progress channel "105".
        String channelId = "106";
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O){
            NotificationChannel notificationChannel = new NotificationChannel(channelId,"Notification", NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setDescription("Download status notification");
            if(notificationManager!=null){
                notificationManager.createNotificationChannel(notificationChannel);
            }
        }

        Notification notification = new NotificationCompat.Builder(context, channelId)
                .setSmallIcon(R.mipmap.app_icon)
                .setAutoCancel(false)
                .setWhen(System.currentTimeMillis())
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setStyle(new NotificationCompat.DecoratedCustomViewStyle())
                .setCustomContentView(notificationLayout)
                .build();

        if(notificationManager!=null){
            Utils.log("noti manager is not null");
            notificationManager.notify(NOTIFICATION_ID, notification);
        }
    }

    /**
     * Refreshes the progress notification from Realm and Fetch. With no unfinished songs it
     * cancels the notification, resets the total and, if Fetch has been used, shows the downloaded
     * hint once. Otherwise it asks Fetch, by tag, for the progress of the first one or two
     * DOWNLOADING songs and posts from the callback. When no song is DOWNLOADING, nothing is
     * posted.
     */
    private void createCustomNotification(){
        try(Realm realm = Realm.getDefaultInstance()){
            long songQueueCount = realm.where(OfflineSong.class).equalTo("downloadStatus","DOWNLOADING").or().equalTo("downloadStatus","FAILURE").or().equalTo("downloadStatus","IN_QUEUE").count();
            if(songQueueCount==0){
                notificationManager.cancel(NOTIFICATION_ID);
                queue_count=0;
                if(mainFetch!=null && !downloaded_hint_shown){
                    // A toast needs a Looper thread, and this method also runs on the Timer
                    // thread, so the toast is posted to the main thread.
                    new Handler(Looper.getMainLooper()).postDelayed(()-> Toast.makeText(context,getString(R.string.downloaded_songs_hint),Toast.LENGTH_LONG).show(),100);
                    downloaded_hint_shown=true;
                }
                return;
            }
            // Only DOWNLOADING songs get a progress row; queued and failed songs count only in the
            // numbers.
            RealmResults<OfflineSong> songQueue = realm.where(OfflineSong.class).equalTo("downloadStatus","DOWNLOADING").findAll();

            // With more than two downloading songs, only the first two are shown.
            if(songQueue.size()>1){
                OfflineSong offlineSong1 = songQueue.get(0);
                OfflineSong offlineSong2 = songQueue.get(1);

                String song_title1="";

                // One-element arrays let the Fetch lambdas write the progress back, since captured
                // locals must be effectively final.
                int[] song1_p = new int[1];
                int[] song2_p = new int[1];

                if(offlineSong1!=null){
                    song_title1 = offlineSong1.getName();
                    // check it's status
                    if(mainFetch!=null){
                        mainFetch.getDownloadsByTag(offlineSong1.getId(), downloads -> {
                            if(downloads.size()>0){
                                Download download = downloads.get(0);
                                if(download!=null && download.getProgress()>-1){
                                    Utils.log("download percentage: "+download.getProgress());
                                    song1_p[0] =download.getProgress();
                                }
                            }
                        });
                    }
                }
                // Copied into a final local for the same capture rule.
                String title1 = song_title1;
                if(offlineSong2!=null){
                    String song_title2 = offlineSong2.getName();
                    // check it's status
                    if(mainFetch!=null){
                        mainFetch.getDownloadsByTag(offlineSong2.getId(), downloads -> {
                            if(downloads.size()>0){
                                Download download = downloads.get(0);
                                if(download!=null && download.getProgress()>-1){
                                    Utils.log("download percentage2: "+download.getProgress());
                                    song2_p[0] =download.getProgress();
                                    // The notification is posted only from the second song's
                                    // callback, using whatever progress the first callback has
                                    // stored by then, or 0 if it has not run. Nothing is posted
                                    // when Fetch reports no download or a progress below zero.
                                    showNotification(title1,song1_p[0],song_title2,song2_p[0],songQueueCount);
                                }
                            }
                        });

                    }
                }
            }else if(songQueue.size()==1){
                OfflineSong offlineSong1 = songQueue.get(0);
                int[] song1_p = new int[1];
                if(offlineSong1!=null){
                    String song_title1 = offlineSong1.getName();
                    // check it's status
                    if(mainFetch!=null){
                        mainFetch.getDownloadsByTag(offlineSong1.getId(), downloads -> {
                            if(downloads.size()>0){
                                Download download = downloads.get(0);
                                if(download!=null && download.getProgress()>-1){
                                    Utils.log("download percentage: "+download.getProgress());
                                    song1_p[0] =download.getProgress();
                                    // With one downloading song, the notification shows a single
                                    // row and hides the second.
                                    showNotification(song_title1,song1_p[0],null,0,songQueueCount);
                                }
                            }
                        });
                    }

                }
            }

        }catch(Exception e){ e.printStackTrace(); }
    }

    private void createFetch() {
        // Allows four concurrent transfers across all groups and does not preallocate files.
        // Automatic retries are off, so retries happen only through the service's FAILURE rows on
        // later ticks.
        final FetchConfiguration fetchConfiguration = new FetchConfiguration.Builder(context)
                .setDownloadConcurrentLimit(4)
                .preAllocateFileOnCreation(false)
                .setNamespace("FetchNameSpace")
                .enableRetryOnNetworkGain(false)
                .setAutoRetryMaxAttempts(0)
                .build();
        // Also makes this configuration the default for Fetch.Impl.getDefaultInstance in this
        // process.
        Fetch.Impl.setDefaultInstanceConfiguration(fetchConfiguration);
        mainFetch = Fetch.Impl.getInstance(fetchConfiguration);

        // Reused rather than rebuilt, so one listener instance serves every Fetch created here.
        if(fetchListener==null){
            fetchListener = new FetchListener() {
                @Override
                public void onQueued(@NotNull Download download, boolean b) {
                    Utils.log("onQueued: "+b);
                }

                @Override
                public void onWaitingNetwork(@NotNull Download download) {
                    Utils.log("onWaitingNetwork");
                }

                @Override
                public void onCompleted(@NotNull Download download) {
                    Utils.log("onCompleted service: "+download.getFile());
                    try {
                        // Completion callbacks come for every group, so endOfDownload tells songs,
                        // item ads and videos apart by their extras.
                        endOfDownload(download);
                    }catch (Exception e){
                        Utils.log("exception after download");
                        e.printStackTrace();}
                }

                @Override
                public void onError(@NotNull Download download, @NotNull com.tonyodev.fetch2.Error error, @Nullable Throwable throwable) {
                    Utils.log("onError download: ");
                    try {
                        if (throwable != null) {
                            throwable.printStackTrace();
                            if(error.getHttpResponse()!=null){
                                Utils.log("error: "+error.getHttpResponse().getCode());
                                FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(context);
                                Bundle bundle = new Bundle();
                                bundle.putString("error_code",String.valueOf(error.getHttpResponse().getCode()));
                                // Item ad requests set no file_name extra, so they report the
                                // default string.
                                bundle.putString("name", download.getRequest().getExtras().getString("file_name","Aydym.com"));
                                firebaseAnalytics.logEvent("DOWNLOAD_ERROR",bundle);
                            }
                        }
                        // Called for every error, whether or not the analytics step ran.
                        downloadFailed(download);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onDownloadBlockUpdated(@NotNull Download download, @NotNull DownloadBlock downloadBlock, int i) {
                    Utils.log("onDownloadBlockUpdated: "+i);
                }

                @Override
                public void onStarted(@NotNull Download download, @NotNull List<? extends DownloadBlock> list, int i) {
                    Utils.log("onStarted: "+i);
                }

                @Override
                public void onProgress(@NotNull Download download, long l, long l1) {
                    Utils.log("onProgress: "+l);
                }

                @Override
                public void onPaused(@NotNull Download download) {
                    Utils.log("onPaused");
                }

                @Override
                public void onResumed(@NotNull Download download) {
                    Utils.log("onResumed");
                }

                @Override
                public void onCancelled(@NotNull Download download) {
                    Utils.log("onCancelled");
                }

                @Override
                public void onRemoved(@NotNull Download download) {
                    Utils.log("onRemoved");
                }

                @Override
                public void onDeleted(@NotNull Download download) {
                    Utils.log("onDeleted");
                }

                @Override
                public void onAdded(@NotNull Download download) {
                    Utils.log("onAdded");
                }
            };
        }

        // Callbacks for every group, including item ads and video files, arrive through this one
        // listener.
        mainFetch.addListener(fetchListener);
        Utils.log("fetch created");
    }

    /**
     * Dispatches a finished transfer by its extras. A song_id extra means a song, set to
     * DOWNLOADED. Otherwise an item_id extra means an item ad, also set to DOWNLOADED. Otherwise
     * file_name and videoFileId name a video file, whose queue row is deleted. The Fetch record is
     * then removed; Fetch's remove leaves the downloaded file on disk.
     */
    private void endOfDownload(Download download) {
        String filename = download.getRequest().getExtras().getString("file_name","");
        try(Realm realm = Realm.getDefaultInstance()){
            // Only song requests set song_id; other requests look up the id "0".
            OfflineSong offlineSong = realm.where(OfflineSong.class).equalTo("id", download.getRequest().getExtras().getString("song_id","0")).findFirst();
            if(offlineSong!=null){
                realm.beginTransaction();
                offlineSong.setDownloadStatus("DOWNLOADED");
                // keep the latest song entry's order in sync
                LatestSong latestHistorySong = realm.where(LatestSong.class).equalTo("id",offlineSong.getId()).findFirst();
                if(latestHistorySong!=null){
                    latestHistorySong.setSortOrder(offlineSong.getSortOrder());
                }
                realm.commitTransaction();
                // Redraws at once so the finished song leaves the progress rows; the call at the
                // end redraws again after the Fetch record is gone.
                createCustomNotification();
            }else{
                File fail_file = new File(download.getRequest().getExtras().getString("file_path","file_path"));
                if(fail_file.exists()) fail_file.delete();
                ItemAd itemAd = realm.where(ItemAd.class).equalTo("id", download.getRequest().getExtras().getString("item_id","0")).findFirst();
                if(itemAd!=null){
                    realm.beginTransaction();
                    itemAd.setDownloadStatus("DOWNLOADED");
                    realm.commitTransaction();
                    Utils.log("item downloaded");
                }else{
                    // try to delete this fail file if exists
                    File fail_file2 = new File(download.getRequest().getExtras().getString("custom_path","file_path"));
                    if(fail_file2.exists()) Utils.log("file2 deleted: "+fail_file2.delete());

                    String videoFileId2 = download.getRequest().getExtras().getString("videoFileId","");
                    Utils.log("filename: "+filename+"  videoFileId: "+videoFileId2);
                    // Without both keys the video row cannot be identified, so the method returns
                    // before removing the Fetch record and refreshing the notification.
                    if(filename.isEmpty()||videoFileId2.isEmpty()){
                        // something went wrong
                        return;
                    }

                    UnCompletedVideoFile uncompletedVideoFile = realm.where(UnCompletedVideoFile.class).equalTo("fileName",filename).equalTo("videoFileId",videoFileId2).findFirst();
                    if(uncompletedVideoFile!=null){
                        realm.beginTransaction();
                        // For a video file, completion is recorded by deleting the
                        // UnCompletedVideoFile row rather than by setting a status.
                        uncompletedVideoFile.deleteFromRealm();

                        realm.commitTransaction();
                        Utils.log("video file found and deleted");
                    }else{
                        Utils.log("video file not found");
                    }


                }
            }

            // delete from fetch
            if(mainFetch!=null){
                // Clears the finished entry from Fetch's own records; the file itself stays.
                mainFetch.remove(download.getId());
            }
            // Also refreshes after item ad and video completions, which can leave the song count
            // unchanged.
            createCustomNotification();

        }catch(Exception e){e.printStackTrace();}
    }

    /**
     * Mirrors endOfDownload for errors. The song, the item ad or the video row is set to FAILURE,
     * so later ticks retry it. Only the song branch removes the Fetch record and refreshes the
     * notification. This method has no catch of its own; exceptions reach the listener's catch.
     */
    private void downloadFailed(Download download) {
        try(Realm realm = Realm.getDefaultInstance()){
            OfflineSong offlineSong = realm.where(OfflineSong.class).equalTo("id", download.getRequest().getExtras().getString("song_id","0")).findFirst();
            if(offlineSong!=null){
                // delete file if exists
                File fail_file = new File(download.getRequest().getExtras().getString("file_path","file_path"));
                if(fail_file.exists()) fail_file.delete();

                realm.beginTransaction();
                offlineSong.setDownloadStatus("FAILURE");
                realm.commitTransaction();

                // delete from fetch
                if(mainFetch!=null){
                    mainFetch.remove(download.getId());
                }

                createCustomNotification();
            }else{
                // check is it item
                File fail_file = new File(download.getRequest().getExtras().getString("file_path","file_path"));
                if(fail_file.exists()) fail_file.delete();
                ItemAd itemAd = realm.where(ItemAd.class).equalTo("id", download.getRequest().getExtras().getString("item_id","0")).findFirst();
                if(itemAd!=null){
                    realm.beginTransaction();
                    itemAd.setDownloadStatus("FAILURE");
                    realm.commitTransaction();
                    Utils.log("item failed to download");
                }else{
                    // try to delete this fail file if exists
                    File fail_file2 = new File(download.getRequest().getExtras().getString("custom_path","file_path"));
                    if(fail_file2.exists()) fail_file2.delete();

                    String filename = download.getRequest().getExtras().getString("file_name","");
                    String videoFileId = download.getRequest().getExtras().getString("videoFileId","");

                    // Without both keys the video row cannot be found, so its status is left as it
                    // is.
                    if(filename.isEmpty()||videoFileId.isEmpty()){
                        // something went wrong
                        return;
                    }

                    UnCompletedVideoFile uncompletedVideoFile = realm.where(UnCompletedVideoFile.class).equalTo("fileName",filename).equalTo("videoFileId",videoFileId).findFirst();
                    if(uncompletedVideoFile!=null){
                        realm.beginTransaction();

                        uncompletedVideoFile.setDownloadStatus("FAILURE");

                        realm.commitTransaction();
                    }

                }
            }
        }

    }

    /**
     * Checks, in order, the connection type, the pause flag and connectivity. If the connection
     * type is not allowed, all song transfers stop, their rows go back to IN_QUEUE and the status
     * notice is shown. If downloads are paused, the same stop happens and only the counter is
     * shown. If there is no network, nothing changes and the row is tried on the next tick.
     */
    private void downloadSong(OfflineSong offlineSong,Realm realm){
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        String access_token = sharedPreferences.getString("access_token", null);

        // Unless "any_network" is true, songs download on Wi-Fi only.
        boolean downloadAllowed = sharedPreferences.getBoolean("any_network", false) || Utils.isConnectionWiFi(this);
        Utils.log("shouldStartDownload: "+downloadAllowed);
        if(!downloadAllowed){
            stopAllSongDownloads();
            showDownloadStatusNotification();
            return;
        }
        boolean download_paused = sharedPreferences.getBoolean("download_paused",false);
        // change all downloading tasks to inqueue
        if(download_paused){
            stopAllSongDownloads();
            long songQueueCount = realm.where(OfflineSong.class).equalTo("downloadStatus","DOWNLOADING").or().equalTo("downloadStatus","FAILURE").or().equalTo("downloadStatus","IN_QUEUE").count();
            showNotification(null,0,null,0,songQueueCount);
            return;
        }
        if(Utils.isNetworkConnected(context)){
            if(offlineSong!=null){
                if(mainFetch==null){
                    createFetch();
                }
                // create song folder
                File rFolder = new File(context.getFilesDir(),"offline_media");
                if(!rFolder.exists()){
                    rFolder.mkdirs();
                }
                // The file goes to offline_media/<artistName>/<id>.mp3 under the app files dir;
                // only the offline_media folder is created here.
                final File newFile = new File(rFolder,offlineSong.getArtistName()+"/"+offlineSong.getId()+".mp3");
                realm.beginTransaction();
                // Path and DOWNLOADING status are committed together before the enqueue. That is
                // what lets firstRun and stopAllSongDownloads find and delete the partial file
                // later.
                offlineSong.setSongPath(newFile.getAbsolutePath());
                offlineSong.setDownloadStatus("DOWNLOADING");
                realm.commitTransaction();
                Utils.log("file path is: "+newFile.getAbsolutePath());

                // The URL is the dUrlFormat2 resource filled with the song id and device id. The
                // access token and the playlist flag are appended as query parameters when
                // present.
                String dUrl = String.format(context.getString(R.string.dUrlFormat2),offlineSong.getId(), Utils.getDeviceId(context));
                if (access_token != null) {
                    dUrl = dUrl + "&access_token=" + access_token;
                }
                // mark songs that belong to a playlist
                if(offlineSong.isInPlaylist()){
                    dUrl = dUrl +"&isPlaylist=true";
                }

                final Request request = new Request(dUrl,newFile.getAbsolutePath());
                request.setPriority(com.tonyodev.fetch2.Priority.HIGH);
                request.setGroupId(SONG_GROUP_ID);
                request.setNetworkType(NetworkType.ALL);
                // The song id must parse as a long for the request identifier; otherwise
                // Long.parseLong throws and the tick's catch ends the attempt.
                request.setIdentifier(Long.parseLong(offlineSong.getId()));
                // The tag, the song id, is how removeFromDownloadList and createCustomNotification
                // find this transfer; the listener callbacks read the extras.
                request.setTag(offlineSong.getId());
                MutableExtras mutableExtras = new MutableExtras();
                mutableExtras.putString("song_id",offlineSong.getId());
                mutableExtras.putString("file_name",offlineSong.getId());
                mutableExtras.putString("file_path",newFile.getAbsolutePath());
                request.setExtras(mutableExtras);

                if(mainFetch==null) return;
                mainFetch.enqueue(request, updatedRequest -> {
                    Utils.log("enqueued for download");
                }, error -> {
                    // An error occurred enqueuing the request.
                    try(Realm errorRealm = Realm.getDefaultInstance()){
                        // The failed row is found by the request's tag, which is the song id.
                        OfflineSong failedSong = errorRealm.where(OfflineSong.class).equalTo("id",request.getTag()).findFirst();
                        if(failedSong!=null){
                            errorRealm.beginTransaction();
                            failedSong.setDownloadStatus("FAILURE");
                            errorRealm.commitTransaction();
                        }
                    }
                    Utils.log("An error occurred enqueuing the request: "+error.getHttpResponse());
                    if(error.getHttpResponse()!=null) {
                        Utils.log("not started to download: " + error.getHttpResponse().getCode());
                    }
                    if(error.getThrowable()!=null){
                        error.getThrowable().printStackTrace();
                    }
                });
                // create notification
                createCustomNotification();
                // A new start re-arms the once-per-empty-queue toast.
                downloaded_hint_shown=false;
            }
        }
    }

    /**
     * Item ads skip the pause, connection-type and connectivity checks that songs go through. Each
     * is saved as custom_folder/<id>.mp3 in group 101, and the item_id and custom_path extras let
     * the callbacks find its row and file.
     */
    private void downloadItemAd(ItemAd itemAd, Realm realm) {
        if(itemAd==null) return;

        if(mainFetch==null){
            createFetch();
        }

        // download external stream item
        File rFolder = new File(context.getFilesDir(),"custom_folder");
        if(!rFolder.exists()){
            rFolder.mkdirs();
        }
        final File newFile = new File(rFolder,itemAd.getId()+".mp3");
        realm.beginTransaction();
        itemAd.setFilePath(newFile.getAbsolutePath());
        itemAd.setDownloadStatus("DOWNLOADING");
        realm.commitTransaction();

        final Request request = new Request(itemAd.getUrl(),newFile.getAbsolutePath());
        request.setPriority(com.tonyodev.fetch2.Priority.HIGH);
        request.setGroupId(101);
        request.setNetworkType(NetworkType.ALL);

        MutableExtras mutableExtras = new MutableExtras();
        mutableExtras.putString("item_id",itemAd.getId());
        mutableExtras.putString("custom_path",newFile.getAbsolutePath());

        request.setExtras(mutableExtras);
        mainFetch.enqueue(request, updatedRequest -> {
            Utils.log("started to download");
        }, error -> {
            // An error occurred enqueuing the request.
            try(Realm errorRealm = Realm.getDefaultInstance()){
                // The failed row is found through the item_id extra of the same request.
                ItemAd failedItem = errorRealm.where(ItemAd.class).equalTo("id",request.getExtras().getString("item_id","0")).findFirst();
                if(failedItem!=null){
                    errorRealm.beginTransaction();
                    failedItem.setDownloadStatus("FAILURE");
                    errorRealm.commitTransaction();
                }
            }
            Utils.log("http response is: "+error.getHttpResponse());
            if(error.getHttpResponse()!=null) {
                Utils.log("not started to download: " + error.getHttpResponse().getCode());
            }
            if(error.getThrowable()!=null){
                error.getThrowable().printStackTrace();
            }
        });
        Utils.log("item download started");
    }

    /**
     * Lets bound clients redraw the notification immediately instead of waiting up to three
     * seconds for the next tick.
     */
    public void notifyService() {
        createCustomNotification();
    }

    /**
     * Does nothing until Fetch has been created. It cancels and removes every transfer in the song
     * group, then returns each DOWNLOADING song to IN_QUEUE and deletes its partial file. The
     * Fetch step runs in a callback, so the Realm reset may finish first.
     */
    private void stopAllSongDownloads(){
        if(mainFetch!=null){
            try(Realm realm =Realm.getDefaultInstance()){
                mainFetch.getDownloadsInGroup(SONG_GROUP_ID, downloads -> {
                    for(Download download : downloads){
                        Utils.log("canceled downloads: "+download.getRequest().getExtras().getString("file_name","Aydym"));
                        mainFetch.cancel(download.getRequest().getId());
                        mainFetch.remove(download.getId());
                    }
                });
                // Rows are reset whatever Fetch reports, so a song counts as downloading again
                // only after the next tick starts it.
                RealmResults<OfflineSong> offlineSongs = realm.where(OfflineSong.class).equalTo("downloadStatus","DOWNLOADING").findAll();
                for(OfflineSong offlineSong : offlineSongs){
                    // get downloading songs files and delete them
                    if(offlineSong!=null){
                        // found downloading song. Delete its file and put it back in queue
                        File file = new File(offlineSong.getSongPath());
                        if(file.exists()){
                            // song file has created before. Delete it
                            Utils.log("file found: "+file.getAbsolutePath());
                            file.delete();
                        }
                        // Each song is committed in its own transaction, so a failure on one
                        // leaves the earlier ones reset.
                        realm.beginTransaction();
                        offlineSong.setDownloadStatus("IN_QUEUE");
                        realm.commitTransaction();
                    }
                }
            }catch(Exception e){
                e.printStackTrace();
            }
        }
    }

}
