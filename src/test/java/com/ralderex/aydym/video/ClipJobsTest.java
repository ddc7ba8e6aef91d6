/*
 * Drives the clip features end to end through the launched app. Each test opens Home with
 * Clips.home and reaches a clip through a dashboard card, a banner, the offline tab or an outside
 * link. It then checks the player's media URI, the text on screen, the server's answers and the
 * Realm store. Clips.playing polls until the player's current item URI contains a path and the
 * player is ready with a manifest loaded. The server is started once for the class, and
 * AppRunner.endProcess runs before and after every test.
 */
package com.ralderex.aydym.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.source.hls.HlsManifest;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;
import com.ralderex.aydym.AppRunner;
import com.ralderex.aydym.R;
import com.ralderex.aydym.v2.activity.UserLoginActivity;
import com.ralderex.aydym.v2.activity.VideoPlayerActivity;
import com.ralderex.aydym.v2.fragments.OfflineVideosFragment;
import com.ralderex.aydym.v2.fragments.ShowPremiumFragment;
import com.ralderex.aydym.v2.realmModels.OfflineVideo;
import com.ralderex.aydym.v2.realmModels.UnCompletedVideoFile;
import com.ralderex.aydym.v2.realmModels.VideoWatchPeriod;
import com.ralderex.aydym.v2.realmModels.VideoWatchStat;
import com.ralderex.aydym.v2.utils.Utils;

import io.realm.Realm;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The clip jobs as a user runs them, from the launcher, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ClipJobsTest {

    @BeforeClass
    public static void server() throws Exception {
        // Started once for the whole class. Every test and helper reaches it at Clips.SERVER, a
        // fixed loopback address and port.
        AppRunner.startServer();
    }

    /** Services a test before left running would still download into this test's store. */
    @Before
    @After
    public void endProcess() {
        AppRunner.endProcess();
    }

    @Test
    public void bannerPlaysClipInHome() {
        Activity home = Clips.home();
        Clips.tapCard(home, "Täze aýdymlar", "Gijeki aýdymy");
        // A song card starts music first, so the test can later show that the banner clip pauses
        // it and that closing the clip lets it play again.
        Player music = Clips.music();
        assertTrue("music plays", AppRunner.waitFor(music::getPlayWhenReady, 5000));

        // Banner 6 opens clip 501 inside Home. Once the clip is ready, the music player must no
        // longer be set to play.
        Clips.tapBanner(home, "6");
        View clip = Clips.clipView(home);
        Player player = Clips.playing(clip, "/clips/501/master.m3u8");
        assertFalse("music paused", music.getPlayWhenReady());
        assertEquals("Bahar owazy", Clips.text(clip, R.id.video_name));
        assertEquals("9000", Clips.text(clip, R.id.view_count));
        // The ad tag must be the server's VAST endpoint with this clip's id in its query, for
        // example /api/ads/vast?...videoId=501. The regex escapes the question mark.
        assertTrue(player.getCurrentMediaItem().localConfiguration.adsConfiguration.adTagUri.toString()
                .matches(Clips.SERVER + "/api/ads/vast\\?.*videoId=501.*"));
        // Two variants in the multivariant playlist prove the HLS manifest was really fetched and
        // parsed, not just that the URL was set.
        assertEquals(2, ((HlsManifest) player.getCurrentManifest()).multivariantPlaylist.variants.size());

        assertTrue("expanded", Clips.inState(home, clip, R.id.expanded));
        clip.findViewById(R.id.exo_fullscreen_icon).performClick();
        // Back from fullscreen returns the layout to expanded, not to collapsed. inState draws the
        // screen each tick, so the MotionLayout can finish moving.
        assertTrue("fullscreen", Clips.inState(home, clip, R.id.fullscreen));
        home.onBackPressed();
        assertTrue("expanded again", Clips.inState(home, clip, R.id.expanded));
        clip.findViewById(R.id.exo_settings).performClick();
        assertTrue("quality choice", Clips.dialogShows("Select quality"));
        ShadowDialog.getLatestDialog().dismiss();
        // With the quality dialog closed, a second back collapses the clip to the mini player, and
        // Home stays open.
        home.onBackPressed();
        assertTrue("mini", Clips.inState(home, clip, R.id.collapsed));

        // Tapping a song card while the clip is mini closes the clip. Its player view then holds
        // no player, and music is set to play again.
        Clips.tapCard(home, "Täze aýdymlar", "Gijeki aýdymy");
        assertTrue("clip closes", AppRunner.waitFor(() -> Clips.clip(home).isHidden(), 3000));
        assertNull(Clips.player(clip));
        assertTrue(music.getPlayWhenReady());
    }

    @Test
    public void clipActions() throws Exception {
        Activity home = Clips.home();
        Clips.tapCard(home, "Klipler", "Bahar owazy");
        View clip = Clips.clipView(home);
        Clips.playing(clip, "/clips/501/");
        // Pausing keeps 501 on screen. Left to play, it would end and the next clip would start,
        // as watchedClipCountedAndNextPlays shows. Tapping the swipe area then expands it.
        clip.findViewById(R.id.play_pause_btn).performClick();
        clip.findViewById(R.id.swipe_area).performClick();
        assertTrue(Clips.inState(home, clip, R.id.expanded));

        clip.findViewById(R.id.favourite).performClick();
        // When signed out, the favourite button starts the login screen instead of saving. signIn
        // completes that login and comes back.
        assertEquals(UserLoginActivity.class.getName(), shadowOf(home).peekNextStartedActivity().getComponent().getClassName());
        Clips.signIn(home);
        clip.findViewById(R.id.favourite).performClick();
        assertTrue("added", AppRunner.waitFor(() -> ShadowToast.showedToast("Added to liked"), 5000));
        // The liked list is read from the server with the user's token, so the toast alone cannot
        // make this pass.
        assertTrue(Clips.server(home, "/api/user/liked/videos").contains("\"id\":\"501\""));
        clip.findViewById(R.id.favourite).performClick();
        assertTrue("removed", AppRunner.waitFor(() -> ShadowToast.showedToast("Removed from liked"), 5000));
        assertFalse(Clips.server(home, "/api/user/liked/videos").contains("\"id\":\"501\""));

        // The count shown is read first; the like must raise it by exactly one, for example 12 to
        // 13.
        int likes = Integer.parseInt(Clips.text(clip, R.id.like_count));
        clip.findViewById(R.id.like_btn).performClick();
        assertTrue("like counted", AppRunner.waitFor(() -> Clips.text(clip, R.id.like_count).equals(String.valueOf(likes + 1)), 5000));

        clip.findViewById(R.id.share_btn).performClick();
        Intent share = shadowOf(home).getNextStartedActivity();
        // The share intent is wrapped in EXTRA_INTENT, as a chooser intent does. Its text is the
        // clip's /videoplay/ link on the server.
        assertEquals(Clips.SERVER + "/videoplay/501", share.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT));

        // Säher aýdymy is a paid clip. Tapping it brings up the premium fragment, drawn above the
        // clip, instead of playing it.
        Clips.tap(clip, R.id.videos_rv, "Säher aýdymy");
        View premium = Clips.fragment(home, ShowPremiumFragment.class).getView();
        assertTrue("premium over the clip", Clips.covers(premium, clip));
        premium.findViewById(R.id.close_btn).performClick();
        // After the offer is closed, a free clip from the same list plays in place, which shows
        // the player is still usable.
        Clips.tap(clip, R.id.videos_rv, "Ak arzuwy");
        Clips.playing(clip, "/clips/507/");
        assertEquals("Ak arzuwy", Clips.text(clip, R.id.video_name));
    }

    @Test
    public void offlineClip() {
        Activity home = Clips.home();
        Clips.tapCard(home, "Klipler", "Bahar owazy");
        View clip = Clips.clipView(home);
        Clips.playing(clip, "/clips/501/");
        clip.findViewById(R.id.play_pause_btn).performClick();
        clip.findViewById(R.id.swipe_area).performClick();
        assertTrue(Clips.inState(home, clip, R.id.expanded));

        // Switching offline on asks for the mobile-data confirmation first, then shows a quality
        // list. 360p is chosen and confirmed, and the test waits until the progress text reads
        // 100%.
        clip.findViewById(R.id.switch_parent).performClick();
        Clips.answer(AlertDialog.BUTTON_POSITIVE);
        Clips.choose("360p");
        Clips.answer(AlertDialog.BUTTON_POSITIVE);
        assertTrue("downloaded", AppRunner.waitFor(() -> "100%".equals(Clips.text(clip, R.id.progress_txt)), 30000));
        File folder = new File(home.getFilesDir(), "offline_video/501");
        // The folder holds four files, the record counts four parts and no unfinished part rows
        // remain, which is what a finished download looks like.
        assertEquals(4, folder.list().length);
        try (Realm realm = Realm.getDefaultInstance()) {
            OfflineVideo video = realm.where(OfflineVideo.class).equalTo("id", "501").findFirst();
            assertEquals("360p.m3u8", video.getMediaFileName());
            assertEquals(4, video.getPartCount());
            assertEquals(0, realm.where(UnCompletedVideoFile.class).count());
        }

        home.onBackPressed();
        assertTrue(Clips.inState(home, clip, R.id.collapsed));
        NavigationView nav = home.findViewById(R.id.nav_view);
        // With the clip collapsed, the offline screen is opened from the navigation drawer. Its
        // tabs appear only once that screen is built, so the test waits for them before choosing
        // the fourth tab.
        nav.getMenu().performIdentifierAction(R.id.nav_offline, 0);
        AppRunner.waitFor(() -> home.findViewById(R.id.tabs) != null, 3000);
        ((TabLayout) home.findViewById(R.id.tabs)).getTabAt(3).select();
        Clips.tap(Clips.fragment(home, OfflineVideosFragment.class).getView(), R.id.recyclerView, "Bahar owazy");
        // A clip chosen from the offline list plays the local 360p playlist file, not the server
        // URL.
        Clips.playing(clip, new File(folder, "360p.m3u8").getAbsolutePath());

        clip.findViewById(R.id.swipe_area).performClick();
        assertTrue(Clips.inState(home, clip, R.id.expanded));
        // Switching offline off on a downloaded clip and confirming removes both its folder and
        // its Realm record.
        clip.findViewById(R.id.switch_parent).performClick();
        Clips.answer(AlertDialog.BUTTON_POSITIVE);
        assertFalse(folder.exists());
        try (Realm realm = Realm.getDefaultInstance()) {
            assertEquals(0, realm.where(OfflineVideo.class).count());
        }
    }

    @Test
    public void watchedClipCountedAndNextPlays() {
        Activity home = Clips.home();
        Clips.tapCard(home, "Klipler", "Bahar owazy");
        View clip = Clips.clipView(home);
        Clips.playing(clip, "/clips/501/");
        // Nothing happens in between: 501 plays to its end and the player moves on to 507 by
        // itself.
        Clips.playing(clip, "/clips/507/");
        assertEquals("Ak arzuwy", Clips.text(clip, R.id.video_name));

        try (Realm realm = Realm.getDefaultInstance()) {
            // Watches are grouped under the period that Utils.getCurrentTimePeriod gives. The one
            // clip played through gives one stat with a count of one, and 507, only just started,
            // adds none.
            VideoWatchPeriod period = realm.where(VideoWatchPeriod.class)
                    .equalTo("listenTime", Utils.getCurrentTimePeriod().getTime()).findFirst();
            assertEquals(1, period.getVideWatchStats().size());
            assertEquals("501", period.getVideWatchStats().get(0).getVideoFileId());
            assertEquals(1, period.getVideWatchStats().get(0).getListenCount());
        }
    }

    @Test
    public void videoLinkOpensPlayerActivity() {
        Clips.home();
        // The package manager resolves the link, so this checks that the app's intent filter sends
        // /video/ links to VideoPlayerActivity.
        Activity video = AppRunner.start(Clips.link(Clips.SERVER + "/video/501"));
        assertEquals(VideoPlayerActivity.class, video.getClass());
        Clips.playing(video.getWindow().getDecorView(), "/clips/501/");
        assertEquals("Bahar owazy", Clips.text(video.getWindow().getDecorView(), R.id.klip_name));
        assertEquals("2024-06-28", Clips.text(video.getWindow().getDecorView(), R.id.date));
        // The watch count is written asynchronously, so Realm is polled. Each poll opens its own
        // instance and closes it through try-with-resources.
        assertTrue("watch counted", AppRunner.waitFor(() -> {
            try (Realm realm = Realm.getDefaultInstance()) {
                return realm.where(VideoWatchStat.class).equalTo("videoFileId", "501").count() == 1;
            }
        }, 10000));

        Clips.tap(video.getWindow().getDecorView(), R.id.videos_rv, "Ak arzuwy");
        // Tapping another clip starts VideoPlayerActivity again. newIntent takes that intent and
        // plays the system's part for the activity on top, so the same activity switches to 507.
        Clips.newIntent(video);
        Clips.playing(video.getWindow().getDecorView(), "/clips/507/");
        assertEquals("Ak arzuwy", Clips.text(video.getWindow().getDecorView(), R.id.klip_name));
    }
}
