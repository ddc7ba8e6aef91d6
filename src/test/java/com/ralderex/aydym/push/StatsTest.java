/*
 * Checks that Home schedules three periodic WorkManager jobs for audio, video and ad statistics.
 * It also checks that running them uploads the counts kept in Realm and removes from the device
 * only what was sent. Tests open Home under a label, then either let the app record periods and
 * stats or write them into the default Realm themselves. They run the workers through Jobs.runWork
 * with a chosen context and read what the server received through upload. upload picks, from
 * StandInServer.uploadedStats, the last body of the label carrying a given stat type. The Realm
 * helpers create managed objects and must be called inside a write transaction.
 */
package com.ralderex.aydym.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.ContextWrapper;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.work.ListenableWorker;
import androidx.work.NetworkType;

import com.google.android.exoplayer2.ui.PlayerView;
import com.google.gson.JsonObject;
import com.ralderex.aydym.AppRunner;
import com.ralderex.aydym.R;
import com.ralderex.aydym.server.StandInServer;
import com.ralderex.aydym.v2.realmModels.AdEventPeriod;
import com.ralderex.aydym.v2.realmModels.AlbumStat;
import com.ralderex.aydym.v2.realmModels.BannerAd;
import com.ralderex.aydym.v2.realmModels.ListenPeriod;
import com.ralderex.aydym.v2.realmModels.ListenStat;
import com.ralderex.aydym.v2.realmModels.PlaylistStat;
import com.ralderex.aydym.v2.realmModels.VideoWatchPeriod;
import com.ralderex.aydym.v2.realmModels.VideoWatchStat;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.concurrent.TimeUnit;

import io.realm.Realm;

/** Listening, viewing and ad statistics: scheduled from Home, uploaded, then taken off the device. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StatsTest {

    /**
     * Runs once, before the first test opens Home.
     */
    @BeforeClass
    public static void server() throws Exception {
        AppRunner.startServer();
    }

    @Test
    public void homeSchedulesTheStatisticsAndTheyReachTheServer() throws Exception {
        Activity home = Jobs.home("stats-job");
        // Audio and video statistics repeat every 2 hours and ads every 6 hours. Only the ad job
        // is checked for a connected-network constraint.
        assertEquals(TimeUnit.HOURS.toMillis(2), Jobs.enqueued("AudioStats").intervalDuration);
        assertEquals(TimeUnit.HOURS.toMillis(2), Jobs.enqueued("VideoStats").intervalDuration);
        assertEquals(TimeUnit.HOURS.toMillis(6), Jobs.enqueued("AdvStats").intervalDuration);
        assertEquals(NetworkType.CONNECTED, Jobs.enqueued("AdvStats").constraints.getRequiredNetworkType());

        Realm realm = Realm.getDefaultInstance();
        // Home records banner views as AdEventPeriod objects; waiting for one gives the ad job
        // something to send.
        assertTrue("banner views", AppRunner.waitFor(() -> realm.where(AdEventPeriod.class).count() > 0, 10000));
        Jobs.tapCard(home, 5, "Bahar owazy");
        View clip = waitClip(home);
        // Waits until playback is past 1500 ms before closing the player; the next assert then
        // expects exactly one watch period to have been recorded on close.
        assertTrue("clip plays", AppRunner.waitFor(() -> ((PlayerView) clip.findViewById(R.id.video_view)).getPlayer() != null
                && ((PlayerView) clip.findViewById(R.id.video_view)).getPlayer().getCurrentPosition() > 1500, 15000));
        clip.findViewById(R.id.close_btn).performClick();
        assertEquals(1, realm.where(VideoWatchPeriod.class).count());

        for (String work : new String[]{"AudioStats", "VideoStats", "AdvStats"}) {
            // Each worker runs at once on the test thread and must report success.
            assertEquals(ListenableWorker.Result.success(), Jobs.runWork(work, Jobs.app()));
        }
        // Uploads are answered asynchronously, so the test polls until both the video and the
        // banner body for this label are present.
        assertTrue("uploads", AppRunner.waitFor(() -> upload("stats-job", "videoFile") != null
                && upload("stats-job", "banner") != null, 10000));
        // The video body holds clip 501 with a count of 1, written as the compact object shown.
        assertTrue(upload("stats-job", "videoFile").toString().contains("{\"501\":{\"c\":1}}"));
        assertTrue(upload("stats-job", "banner").toString().contains("\"bannerId\":\"1\""));
        // After the server answers, the sent watch period is deleted from Realm.
        assertTrue("sent counts taken off", AppRunner.waitFor(() -> realm.where(VideoWatchPeriod.class).count() == 0, 5000));
        // The Realm instance opened on the test thread has to be closed here.
        realm.close();
    }

    @Test
    public void listenAndWatchUploadsTakeOffOnlyTheCountsTheySent() throws Exception {
        Jobs.home("stats-counts");
        Realm realm = Realm.getDefaultInstance();
        // Seeds one listen period at time 1000. It holds song 101 with count 2 (playlist 1 count
        // 2, album 1 count 2) and song 102 with count 1 (album 2 count 1). It also seeds clip 501
        // with count 2 in a watch period at 1000.
        realm.beginTransaction();
        ListenPeriod morning = period(realm, 1000L);
        ListenStat song = listen(realm, morning, "101", 2);
        song.getPlaylistStats().add(count(realm.createObject(PlaylistStat.class), "1", 2));
        song.getAlbumStats().add(count(realm.createObject(AlbumStat.class), "1", 2));
        listen(realm, morning, "102", 1).getAlbumStats().add(count(realm.createObject(AlbumStat.class), "2", 1));
        watch(realm, 1000L, "501", 2);
        realm.commitTransaction();

        // The workers read and send the seeded counts now; the server's answer arrives later.
        Jobs.runWork("AudioStats", Jobs.app());
        Jobs.runWork("VideoStats", Jobs.app());
        // the user goes on listening and watching before the server answers
        realm.beginTransaction();
        // Song 101 rises from 2 to 3 and its playlist from 2 to 3 after being sent; only the sent
        // 2 may be taken off.
        song.setListenCount(3);
        song.getPlaylistStats().get(0).setListenCount(3);
        // Song 103 is new in a second period at 2000 and was never sent.
        listen(realm, period(realm, 2000L), "103", 1);
        realm.where(VideoWatchStat.class).findFirst().setListenCount(3);
        watch(realm, 2000L, "502", 1);
        realm.commitTransaction();

        // Both answers have been handled once song 102 is gone, leaving 2 listen stats, and clip
        // 501 has dropped back to 1.
        assertTrue("answers", AppRunner.waitFor(() -> realm.where(ListenStat.class).count() == 2
                && realm.where(VideoWatchStat.class).findFirst().getListenCount() == 1, 10000));
        // 3 counted minus 2 sent leaves 1.
        assertEquals(1, realm.where(ListenStat.class).equalTo("songId", "101").findFirst().getListenCount());
        // The playlist count likewise goes from 3 to 1.
        assertEquals(1, realm.where(PlaylistStat.class).findFirst().getListenCount());
        // Both albums were sent in full and never grew, so both are removed.
        assertEquals(0, realm.where(AlbumStat.class).count());
        // Song 103 was not in the upload, so its count of 1 is untouched.
        assertEquals(1, realm.where(ListenStat.class).equalTo("songId", "103").findFirst().getListenCount());
        // Each listen period still holds an unsent remainder, so both are kept.
        assertEquals(2, realm.where(ListenPeriod.class).count());
        // Clip 501: 3 counted minus 2 sent leaves 1.
        assertEquals(1, realm.where(VideoWatchStat.class).equalTo("videoFileId", "501").findFirst().getListenCount());
        assertEquals(1, realm.where(VideoWatchStat.class).equalTo("videoFileId", "502").findFirst().getListenCount());
        // Both watch periods still hold counts, so both remain.
        assertEquals(2, realm.where(VideoWatchPeriod.class).count());
        realm.close();
    }

    @Test
    public void adUploadWhosePayloadFailsSendsNothingAndKeepsTheCounts() throws Exception {
        Jobs.home("stats-ads");
        Realm realm = Realm.getDefaultInstance();
        assertTrue("banner views", AppRunner.waitFor(() -> realm.where(AdEventPeriod.class).count() > 0, 10000));
        // Uploads already received, so that any new one can be detected.
        int uploads = StandInServer.uploadedStats().size();
        // the device refuses its ANDROID_ID to the worker while it builds the payload
        Context refusing = new ContextWrapper(Jobs.app()) {
            @Override
            public ContentResolver getContentResolver() {
                throw new SecurityException("ANDROID_ID not readable");
            }
        };
        // The worker still reports success; the failed read is not returned as a retry or a
        // failure.
        assertEquals(ListenableWorker.Result.success(), Jobs.runWork("AdvStats", refusing));
        // A condition that never holds simply lets 2 s pass, so a late upload would have time to
        // arrive.
        AppRunner.waitFor(() -> false, 2000);
        // Nothing new reached the server.
        assertEquals(uploads, StandInServer.uploadedStats().size());
        // The banner's view periods are still stored on the device, ready for a later run.
        assertTrue(realm.where(BannerAd.class).findFirst().getViewPeriods().size() > 0);
        realm.close();
    }

    /**
     * Creates a managed listen period with the given time; the caller must hold an open
     * transaction.
     */
    private static ListenPeriod period(Realm realm, long time) {
        ListenPeriod period = realm.createObject(ListenPeriod.class);
        period.setListenTime(time);
        return period;
    }

    /**
     * Creates the stat and appends it to the period's list, returning it so playlist or album
     * counts can be attached.
     */
    private static ListenStat listen(Realm realm, ListenPeriod period, String songId, int count) {
        ListenStat stat = realm.createObject(ListenStat.class);
        stat.setSongId(songId);
        stat.setListenCount(count);
        period.getListenStats().add(stat);
        return stat;
    }

    /**
     * Serves both stat kinds: anything that is not a PlaylistStat is cast to AlbumStat, so only
     * those two types may be passed.
     */
    private static <T> T count(T stat, String id, int count) {
        if (stat instanceof PlaylistStat) {
            ((PlaylistStat) stat).setPlaylistId(id);
            ((PlaylistStat) stat).setListenCount(count);
        } else {
            ((AlbumStat) stat).setAlbumId(id);
            ((AlbumStat) stat).setListenCount(count);
        }
        return stat;
    }

    /**
     * Creates one watch period per call, holding the single video stat.
     */
    private static void watch(Realm realm, long time, String videoFileId, int count) {
        VideoWatchPeriod period = realm.createObject(VideoWatchPeriod.class);
        period.setListenTime(time);
        VideoWatchStat stat = realm.createObject(VideoWatchStat.class);
        stat.setVideoFileId(videoFileId);
        stat.setListenCount(count);
        period.getVideWatchStats().add(stat);
    }

    /** The last statistics upload of devId whose stats carry type. */
    static JsonObject upload(String devId, String type) {
        // Later bodies replace earlier matches, so the last matching upload in list order wins;
        // null when none matches.
        JsonObject found = null;
        for (JsonObject body : StandInServer.uploadedStats()) {
            // The devId check sits in the loop condition, so bodies of other labels skip the scan
            // of their stats.
            for (int i = 0; devId.equals(body.get("devId").getAsString()) && i < body.getAsJsonArray("stats").size(); i++) {
                if (type.equals(body.getAsJsonArray("stats").get(i).getAsJsonObject().get("type").getAsString())) found = body;
            }
        }
        return found;
    }

    private static View waitClip(Activity home) {
        Fragment[] clip = new Fragment[1];
        // Waits up to 5 s for the player fragment to be added and to have a view.
        assertTrue("clip player", AppRunner.waitFor(() -> (clip[0] = ((FragmentActivity) home).getSupportFragmentManager()
                .findFragmentByTag("FragmentVideoPlayer")) != null && clip[0].getView() != null, 5000));
        return clip[0].getView();
    }
}
