/*
 * Covers the edge rules and error paths of clips against the server and Realm. These are a clip
 * sent without a free flag, the percentage shown for a partial download, the offline limit of a
 * standard profile, a watch too short to count, a paid link, and VideoPlayerActivity's own
 * favourite, like, download and watch counting. Some tests seed Realm with storeOffline before
 * opening a clip, so the app meets downloads it did not make itself. watches adds up listen counts
 * across stat rows, so a clip counted twice reads 2.
 */
package com.ralderex.aydym.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;

import com.google.android.exoplayer2.Player;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.preference.PreferenceManager;

import com.ralderex.aydym.AppRunner;
import com.ralderex.aydym.R;
import com.ralderex.aydym.v2.fragments.ShowPremiumFragment;
import com.ralderex.aydym.v2.realmModels.OfflineVideo;
import com.ralderex.aydym.v2.realmModels.UnCompletedVideoFile;
import com.ralderex.aydym.v2.realmModels.VideoWatchPeriod;
import com.ralderex.aydym.v2.realmModels.VideoWatchStat;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import io.realm.Realm;

import java.io.File;

/** The rules and error paths the clip jobs rest on. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ClipRulesTest {

    @BeforeClass
    public static void server() throws Exception {
        AppRunner.startServer();
    }

    /** Services a test before left running would still download into this test's store. */
    @Before
    @After
    public void endProcess() {
        AppRunner.endProcess();
    }

    /** A clip the server sends without its free flag plays as a free one. */
    @Test
    public void clipWithoutFreeFlagPlays() {
        Activity home = Clips.home();
        Clips.tapCard(home, "Klipler", "Bahar owazy");
        View clip = Clips.clipView(home);
        Clips.playing(clip, "/clips/501/");
        clip.findViewById(R.id.play_pause_btn).performClick();
        clip.findViewById(R.id.swipe_area).performClick();
        assertTrue(Clips.inState(home, clip, R.id.expanded));
        // Gijeki owazy (511) comes without the free flag. It must play, and no fragment tagged
        // ShowPremiumFragment may be added.
        Clips.tap(clip, R.id.videos_rv, "Gijeki owazy");
        Clips.playing(clip, "/clips/511/");
        assertNull(((FragmentActivity) home).getSupportFragmentManager().findFragmentByTag("ShowPremiumFragment"));
    }

    /** Download progress of exactly a tenth of the parts reads 10%. */
    @Test
    public void tenthOfPartsShowsTenPercent() {
        Activity home = Clips.home();
        // Ten parts with nine still downloading leaves one done, and 1 of 10 must read exactly
        // 10%.
        storeOffline("501", 10, 9, "DOWNLOADING");
        Clips.tapCard(home, "Klipler", "Bahar owazy");
        View clip = Clips.clipView(home);
        assertTrue("10%", AppRunner.waitFor(() -> "10%".equals(Clips.text(clip, R.id.progress_txt)), 5000));
    }

    /** Three offline clips are the limit of a standard profile; a premium one may download more. */
    @Test
    public void fourthDownloadNeedsPremium() {
        Activity home = Clips.home();
        // Three finished offline clips, each with four parts and none left, fill the standard
        // limit before a fourth download is tried.
        for (String id : new String[]{"502", "503", "504"}) storeOffline(id, 4, 0, null);
        Clips.tapCard(home, "Klipler", "Bahar owazy");
        View clip = Clips.clipView(home);
        Clips.playing(clip, "/clips/501/");
        clip.findViewById(R.id.play_pause_btn).performClick();
        // No download dialog comes here. The premium offer comes instead, and the offline switch
        // stays unchecked.
        clip.findViewById(R.id.switch_parent).performClick();
        assertTrue("premium offered", AppRunner.waitFor(() ->
                Clips.fragment(home, ShowPremiumFragment.class) != null, 3000));
        assertFalse(((SwitchCompat) clip.findViewById(R.id.offline_switch)).isChecked());

        // commit writes synchronously, so the next tap already sees PREMIUM. The mobile-data
        // dialog, the first step of a download, then appears instead of the offer.
        PreferenceManager.getDefaultSharedPreferences(home).edit().putString("profileType", "PREMIUM").commit();
        clip.findViewById(R.id.switch_parent).performClick();
        assertTrue("download offered", AppRunner.waitFor(() ->
                Clips.dialogShows("You are on a mobile data connection. Download anyway?"), 3000));
    }

    /** Closing a clip before a tenth of it played counts no watch. */
    @Test
    public void shortWatchNotCounted() {
        Activity home = Clips.home();
        Clips.tapCard(home, "Klipler", "Bahar owazy");
        View clip = Clips.clipView(home);
        Clips.playing(clip, "/clips/501/");
        // Closed as soon as it plays, well short of a tenth. No VideoWatchPeriod row may exist at
        // all, not even an empty one.
        clip.findViewById(R.id.close_btn).performClick();
        AppRunner.waitFor(() -> Clips.clip(home).isHidden(), 3000);
        try (Realm realm = Realm.getDefaultInstance()) {
            assertEquals(0, realm.where(VideoWatchPeriod.class).count());
        }
    }

    /** A clip that is not free asks a standard user to go premium instead of playing. */
    @Test
    public void paidClipLinkAsksPremium() {
        Clips.home();
        Activity video = AppRunner.start(Clips.link(Clips.SERVER + "/video/512"));
        assertTrue("premium offered", AppRunner.waitFor(() ->
                Clips.fragment(video, ShowPremiumFragment.class) != null, 5000));
        // The clip's name is still shown from the server's data, but the video view has no player
        // attached.
        assertEquals("Säher aýdymy", Clips.text(video.getWindow().getDecorView(), R.id.klip_name));
        assertNull(Clips.player(video.getWindow().getDecorView()));
    }

    /** Leaving the clip activity leaves the parts the download service is fetching as they are. */
    @Test
    public void playerActivityLeavesServicePartsAlone() {
        Activity home = Clips.home();
        // Three parts of another clip are stored as DOWNLOADING. Pausing the activity must leave
        // all three with that status, neither reset nor removed.
        storeOffline("502", 4, 3, "DOWNLOADING");
        Activity video = AppRunner.start(Clips.link(Clips.SERVER + "/video/501"));
        Clips.playing(video.getWindow().getDecorView(), "/clips/501/");
        Clips.pause(video);
        try (Realm realm = Realm.getDefaultInstance()) {
            assertEquals(3, realm.where(UnCompletedVideoFile.class).equalTo("downloadStatus", "DOWNLOADING").count());
        }
    }

    /** The clip activity's own favourite (after sign-in), like and offline download. */
    @Test
    public void playerActivityFavouriteLikeDownload() throws Exception {
        Clips.home();
        Activity video = AppRunner.start(Clips.link(Clips.SERVER + "/video/502"));
        View screen = video.getWindow().getDecorView();
        Clips.playing(screen, "/clips/502/");
        // Paused so the clip does not end and open another while the steps below run.
        screen.findViewById(R.id.exo_pause).performClick();

        // When signed out, the favourite button leads to login. signIn follows it from this
        // activity, and the second tap then saves the favourite.
        screen.findViewById(R.id.favourite).performClick();
        Clips.signIn(video);
        screen.findViewById(R.id.favourite).performClick();
        assertTrue("added", AppRunner.waitFor(() -> ShadowToast.showedToast("Added to liked"), 5000));
        int likes = Integer.parseInt(Clips.text(screen, R.id.likeCount));
        screen.findViewById(R.id.likeBtn).performClick();
        assertTrue("like counted", AppRunner.waitFor(() -> Clips.text(screen, R.id.likeCount).equals(String.valueOf(likes + 1)), 5000));

        screen.findViewById(R.id.switch_parent).performClick();
        // The same steps as in Home: the mobile-data confirmation, 720p chosen from the quality
        // list, then confirm.
        Clips.answer(AlertDialog.BUTTON_POSITIVE);
        Clips.choose("720p");
        Clips.answer(AlertDialog.BUTTON_POSITIVE);
        assertTrue("downloaded", AppRunner.waitFor(() -> "100%".equals(Clips.text(screen, R.id.progress_txt)), 30000));
        assertEquals(4, new File(video.getFilesDir(), "offline_video/502").list().length);
    }

    /** The clip activity counts a clip played through once, and the next clip it opens once too. */
    @Test
    public void playerActivityCountsEachClipOnce() {
        Clips.home();
        Activity video = AppRunner.start(Clips.link(Clips.SERVER + "/video/501"));
        View screen = video.getWindow().getDecorView();
        Player first = Clips.playing(screen, "/clips/501/");
        // Waits up to 20 s for 501 to end. The count is checked only after the end, so a watch
        // stored twice on the way would read 2.
        assertTrue("501 ended", AppRunner.waitFor(() -> first.getPlaybackState() == Player.STATE_ENDED, 20000));
        assertEquals(1, watches("501"));

        Clips.tap(screen, R.id.videos_rv, "Ak arzuwy");
        // the clip that the ended one opened by itself is left aside; the tapped one is opened
        while (!"507".equals(shadowOf(video).peekNextStartedActivity().getStringExtra("videoFileId"))) {
            // Each started intent is removed until the one for 507 is next, so newIntent receives
            // the tapped clip and not the one opened on its own.
            shadowOf(video).getNextStartedActivity();
        }
        // 507 is delivered to the same activity, as a singleTop restart would be, plays to its end
        // and must also be counted exactly once.
        Clips.newIntent(video);
        Player next = Clips.playing(screen, "/clips/507/");
        assertTrue("507 ended", AppRunner.waitFor(() -> next.getPlaybackState() == Player.STATE_ENDED, 20000));
        assertEquals(1, watches("507"));
    }

    /**
     * Adds up getListenCount over every stat row for the clip, in every time period. One row
     * counted twice and two rows counted once both give 2.
     */
    private static long watches(String videoFileId) {
        try (Realm realm = Realm.getDefaultInstance()) {
            long count = 0;
            for (VideoWatchStat stat : realm.where(VideoWatchStat.class).equalTo("videoFileId", videoFileId).findAll()) {
                count += stat.getListenCount();
            }
            return count;
        }
    }

    /** An offline clip as a download leaves it: partCount parts, of which left are still to fetch. */
    private static void storeOffline(String id, int partCount, int left, String status) {
        // Writes the download state in one transaction. It makes left part rows named 360p_000.mp3
        // onward, with sortOrder starting at 1, each with the given status. A left of 0 gives a
        // finished clip with no part rows.
        try (Realm realm = Realm.getDefaultInstance()) {
            realm.beginTransaction();
            OfflineVideo video = realm.createObject(OfflineVideo.class);
            video.setId(id);
            video.setName("Clip " + id);
            video.setStreamUrl(Clips.SERVER + "/media/clips/" + id + "/master.m3u8");
            video.setMediaFileName("360p.m3u8");
            video.setVideoTypeId("1");
            video.setPartCount(partCount);
            for (int i = 0; i < left; i++) {
                UnCompletedVideoFile part = realm.createObject(UnCompletedVideoFile.class);
                part.setVideoFileId(id);
                part.setFileName(String.format("360p_%03d.mp3", i));
                part.setDownloadUrl(Clips.SERVER + "/media/clips/" + id + "/" + part.getFileName());
                part.setDownloadStatus(status);
                part.setSortOrder(i + 1);
                video.getUnCompletedVideoFiles().add(part);
            }
            // Committed before the test opens any clip, so the app reads these rows when it shows
            // one.
            realm.commitTransaction();
        }
    }
}
