/*
 * Runs the player's jobs through the app's own screens against StandInServer. The tests cover
 * streaming a tapped song and showing it in the mini player, notification and session; the
 * expanded player's controls; restoring the queue in a new process and resuming it from a media
 * button; counting listens into six‑hour periods; playing an ad after the fifth listen; and the
 * song detail page reached from a row's menu. Waits go through PlayerApp.await, which also
 * advances view scrolling so that the panel and pager animations progress. Audio output is
 * measured by a static ShadowAudioTrack listener that adds bytes to a per‑test counter.
 */
package com.ralderex.aydym.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.Player;
import com.ralderex.aydym.AppRunner;
import com.ralderex.aydym.R;
import com.ralderex.aydym.v2.activity.HomeActivity;
import com.ralderex.aydym.v2.realmModels.ItemAd;
import com.ralderex.aydym.v2.realmModels.ListenPeriod;
import com.ralderex.aydym.v2.realmModels.ListenStat;
import com.ralderex.aydym.v2.realmModels.OfflineSong;
import com.ralderex.aydym.v2.services.MediaPlayerService;
import com.ralderex.utils.MediaButtonIntentReceiver;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import io.realm.Realm;

import org.json.JSONObject;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAudioTrack;

/** The player's jobs as a user runs them, from the launcher against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = RealtimeAudioTrack.class)
public class PlayerJobsTest {

    /**
     * A one‑element array lets the listener lambda add to a count it cannot reassign.
     */
    private final int[] audioBytes = new int[1];
    /**
     * Adds the length of each buffer written to any audio track while the listener is registered.
     */
    private final ShadowAudioTrack.OnAudioDataWrittenListener audioCounter = (track, data, format) -> audioBytes[0] += data.length;

    @BeforeClass
    public static void server() throws Exception {
        AppRunner.startServer();
    }

    /** The app's process ends with the test: its player lets go of the media cache it shares. */
    @After
    public void endProcess() {
        // Audio listeners are registered statically on ShadowAudioTrack, so removing this one
        // stops later tests' audio from adding to this counter.
        ShadowAudioTrack.removeAudioDataListener(audioCounter);
        AppRunner.endProcess();
    }

    @Test
    public void tappedSongStreamsAndShowsInMiniPlayerNotificationAndSession() {
        Activity home = PlayerApp.home();
        // The listener is registered only after Home is up, so the count covers this song's audio.
        ShadowAudioTrack.addAudioDataListener(audioCounter);
        // Scrolls the list showing "Bahar owazy" to position 9 so that "Bahar ýyldyzy" is laid out
        // and can be tapped.
        PlayerApp.scrollList(home, "Bahar owazy", 9);
        PlayerApp.tap(home, R.id.content_main, "Bahar ýyldyzy");

        // Requires both song 110 and some written audio, proving the song is decoded and not
        // merely selected.
        assertTrue(PlayerApp.await(home, () -> "110".equals(PlayerApp.playing(home)) && audioBytes[0] > 0, 10000));
        ExoPlayer player = PlayerApp.player(home);
        // The tap queues 10 items, not just the tapped song.
        assertEquals(10, player.getMediaItemCount());
        assertEquals("http://127.0.0.1:18080/media/songs/110.wav", player.getCurrentMediaItem().localConfiguration.uri.toString());
        assertTrue(PlayerApp.await(home, () -> "Bahar ýyldyzy".equals(PlayerApp.pageText(home, R.id.name)), 10000));
        assertEquals(View.VISIBLE, PlayerApp.page(home).findViewById(R.id.mini_player).getVisibility());
        SlidingUpPanelLayout panel = home.findViewById(R.id.sliding_layout);
        assertTrue(PlayerApp.await(home, () -> panel.getPanelState() == SlidingUpPanelLayout.PanelState.COLLAPSED, 10000));

        NotificationManager notifications = (NotificationManager) home.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification's title and the session's active queue item must both name the current
        // song.
        Notification notification = shadowOf(notifications).getNotification(MediaPlayerService.NOTIFICATION_ID);
        assertEquals("Bahar ýyldyzy", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Bahar ýyldyzy", PlayerApp.sessionItem(home).getDescription().getTitle().toString());
        assertTrue(PlayerApp.await(home, () -> player.getPlaybackState() == Player.STATE_ENDED, 5000));
        // Playback must have reached the end and written at least 16000 bytes of audio.
        assertTrue(audioBytes[0] >= 16000);
    }

    @Test
    public void playerControlsDriveThePlayerAndKeepRepeatAndShuffle() {
        Activity home = PlayerApp.home();
        // The 12‑second song 132 is long enough to pause, seek and resume.
        PlayerApp.playLongSong(home);
        ExoPlayer player = PlayerApp.player(home);
        ViewPager2 pager = home.findViewById(R.id.viewPagerCurrentSong);
        PlayerApp.expand(home);
        home.findViewById(R.id.play_pause_btn).performClick();
        assertTrue(PlayerApp.await(home, () -> !player.isPlaying(), 10000));

        // Drags from 10% to 60% of the bar. For 12000 ms, 0.6 gives 7200 ms, and the 6000 ms
        // threshold leaves slack; the drag must also restart playback.
        drag(home.findViewById(R.id.seek_bar), 0.1f, 0.6f);
        assertTrue(PlayerApp.await(home, () -> player.isPlaying() && player.getCurrentPosition() >= 6000, 10000));
        home.findViewById(R.id.play_pause_btn).performClick();
        assertTrue(PlayerApp.await(home, () -> !player.isPlaying(), 10000));
        assertEquals("132", PlayerApp.playing(home));

        // Next moves the pager from page 1 to page 2 and the song from 132 to 133; previous
        // returns both.
        home.findViewById(R.id.next_btn).performClick();
        assertTrue(PlayerApp.await(home, () -> pager.getCurrentItem() == 2, 10000));
        assertEquals("133", PlayerApp.playing(home));
        home.findViewById(R.id.previous_btn).performClick();
        assertTrue(PlayerApp.await(home, () -> pager.getCurrentItem() == 1, 10000));
        assertEquals("132", PlayerApp.playing(home));

        View repeat = home.findViewById(R.id.repeat_btn);
        // From its starting mode, one tap gives REPEAT_MODE_ALL and a second gives
        // REPEAT_MODE_ONE.
        repeat.performClick();
        assertEquals(Player.REPEAT_MODE_ALL, player.getRepeatMode());
        repeat.performClick();
        assertEquals(Player.REPEAT_MODE_ONE, player.getRepeatMode());
        home.findViewById(R.id.shuffle_btn).performClick();
        assertTrue(player.getShuffleModeEnabled());
        // Repeat and shuffle reach the preferences later than the player, hence the wait.
        assertTrue(PlayerApp.await(home, () -> PlayerApp.prefs(home).getInt("repeatMode", -1) == Player.REPEAT_MODE_ONE
                && PlayerApp.prefs(home).getBoolean("shuffleEnabled", false), 10000));

        // A fake drag of 60% of the width to the left swipes to the next page, which must switch
        // the player to 133.
        pager.beginFakeDrag();
        pager.fakeDragBy(-pager.getWidth() * 0.6f);
        pager.endFakeDrag();
        assertTrue(PlayerApp.await(home, () -> "133".equals(PlayerApp.playing(home)), 10000));

        // Opens the queue fragment, tagged PlaylistFragment, in playlist_frame; tapping an entry
        // there jumps to 134 and keeps both modes.
        PlayerApp.page(home).findViewById(R.id.playlist_btn).performClick();
        assertTrue(PlayerApp.await(home, () -> ((FragmentActivity) home).getSupportFragmentManager().findFragmentByTag("PlaylistFragment") != null, 10000));
        PlayerApp.tap(home, R.id.playlist_frame, "Ak ýoly");
        assertTrue(PlayerApp.await(home, () -> "134".equals(PlayerApp.playing(home)) && player.isPlaying(), 10000));
        assertEquals(Player.REPEAT_MODE_ONE, player.getRepeatMode());
        assertTrue(player.getShuffleModeEnabled());

        SlidingUpPanelLayout panel = home.findViewById(R.id.sliding_layout);
        // The minimize button on the page must collapse the sliding panel.
        PlayerApp.page(home).findViewById(R.id.mini_player_minimize).performClick();
        assertTrue(PlayerApp.await(home, () -> panel.getPanelState() == SlidingUpPanelLayout.PanelState.COLLAPSED, 10000));
    }

    @Test
    public void nextStartRestoresTheLastQueueAndTheMediaButtonResumesIt() {
        Activity home = PlayerApp.home();
        PlayerApp.playLongSong(home);
        // One second of play makes the saved position positive.
        AppRunner.waitFor(() -> false, 1000);
        PlayerApp.expand(home);
        // A single repeat tap gives REPEAT_MODE_ALL, the mode expected after the restart.
        home.findViewById(R.id.repeat_btn).performClick();
        home.findViewById(R.id.shuffle_btn).performClick();
        home.findViewById(R.id.play_pause_btn).performClick();
        assertTrue(PlayerApp.await(home, () -> !PlayerApp.player(home).isPlaying(), 10000));
        // A short idle lets the pause write latestSongTime before it is read.
        AppRunner.waitFor(() -> false, 300);
        long position = PlayerApp.prefs(home).getLong("latestSongTime", -1);
        assertTrue(position > 0);

        AppRunner.endProcess();
        Activity again = PlayerApp.home();
        // The new process must restore all 15 items, song 132, the position within 30 ms, the
        // paused state and both modes, and it must run in the foreground.
        assertTrue(PlayerApp.await(again, () -> PlayerApp.player(again).getPlaybackState() == Player.STATE_READY, 10000));
        ExoPlayer player = PlayerApp.player(again);
        assertEquals(15, player.getMediaItemCount());
        assertEquals("132", PlayerApp.playing(again));
        assertEquals(position, player.getCurrentPosition(), 30);
        assertFalse(player.getPlayWhenReady());
        assertEquals(Player.REPEAT_MODE_ALL, player.getRepeatMode());
        assertTrue(player.getShuffleModeEnabled());
        assertTrue(PlayerApp.await(again, () -> "Altyn aýdymy".equals(PlayerApp.pageText(again, R.id.name)), 5000));
        assertNotNull("in the foreground", shadowOf(PlayerApp.service(again)).getLastForegroundNotification());

        // With no activity running, the receiver gets a play key's down and up events directly,
        // which must start the service and resume 132 with the full queue.
        AppRunner.endProcess();
        Context app = again.getApplicationContext();
        MediaButtonIntentReceiver receiver = new MediaButtonIntentReceiver();
        for (int action : new int[]{KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
            receiver.onReceive(app, new Intent(Intent.ACTION_MEDIA_BUTTON)
                    .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(action, KeyEvent.KEYCODE_MEDIA_PLAY)));
        }
        assertTrue(AppRunner.waitFor(() -> PlayerApp.player(app).isPlaying(), 10000));
        assertEquals("132", PlayerApp.playing(app));
        assertEquals(15, PlayerApp.player(app).getMediaItemCount());
        assertNotNull("in the foreground", shadowOf(PlayerApp.service(app)).getLastForegroundNotification());
    }

    @Test
    public void listenPastTheThresholdsIsCountedInItsPeriodWithPlaylistAndAlbum() {
        Activity home = PlayerApp.home();
        PlayerApp.playLongSong(home);
        // Waits up to 40 s for the looping 12‑second song to be counted in a ListenPeriod.
        assertTrue(PlayerApp.await(home, () -> PlayerApp.listenPeriods() > 0, 40000));

        try (Realm realm = Realm.getDefaultInstance()) {
            ListenPeriod period = realm.where(ListenPeriod.class).findFirst();
            assertNotNull(period);
            // The period starts at the six‑hour boundary: a listen at 14:35 falls into the period
            // that starts at 12:00, since 14 / 6 * 6 = 12.
            assertEquals(PlayerApp.periodStart(), period.getListenTime());
            assertEquals(1, period.getListenStats().size());
            ListenStat stat = period.getListenStats().get(0);
            assertEquals("132", stat.getSongId());
            assertEquals(1, stat.getListenCount());
            // The single listen is attributed once to playlist "3" and once to album "2".
            assertEquals("3", stat.getPlaylistStats().get(0).getPlaylistId());
            assertEquals(1, stat.getPlaylistStats().get(0).getListenCount());
            assertEquals("2", stat.getAlbumStats().get(0).getAlbumId());
            assertEquals(1, stat.getAlbumStats().get(0).getListenCount());
        }
    }

    @Test
    public void everyFifthListenPlaysTheNextAdWithThePlayerLockedThenTheSongGoesOn() {
        Activity home = PlayerApp.home();
        PlayerApp.playLongSong(home);
        PlayerApp.expand(home);
        // Two repeat taps give REPEAT_MODE_ONE, so song 132 loops until the ad is due.
        home.findViewById(R.id.repeat_btn).performClick();
        home.findViewById(R.id.repeat_btn).performClick();
        MediaPlayerService service = PlayerApp.service(home);
        assertTrue(PlayerApp.await(home, () -> service.getPlayingAdId() != null, 120000));

        String adId = service.getPlayingAdId();
        String name;
        String img;
        try (Realm realm = Realm.getDefaultInstance()) {
            // When the ad starts, the song's ListenStat holds five listens.
            assertEquals(5, realm.where(ListenStat.class).findFirst().getListenCount());
            ItemAd ad = realm.where(ItemAd.class).equalTo("id", adId).findFirst();
            name = ad.getName();
            img = ad.getImg();
        }
        // During the ad, the expanded page shows the ad's name, the pager adapter reports its
        // image, and swiping is disabled.
        assertTrue(PlayerApp.await(home, () -> name.equals(PlayerApp.pageText(home, R.id.nameExp)), 5000));
        assertEquals(img, ((HomeActivity) home).getPagerAdapter().getPlayingAdImgUrl());
        assertFalse(((ViewPager2) home.findViewById(R.id.viewPagerCurrentSong)).isUserInputEnabled());
        // Taps on play/pause and next during the ad must leave the main player stopped on 132; the
        // ad runs on the service's separate custom player.
        home.findViewById(R.id.play_pause_btn).performClick();
        home.findViewById(R.id.next_btn).performClick();
        assertFalse(PlayerApp.player(home).isPlaying());
        assertEquals("132", PlayerApp.playing(home));
        // unplugged headphones pause the ad, and play goes on with it
        home.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        assertTrue(PlayerApp.await(home, () -> !service.getCustom_player().isPlaying(), 5000));
        home.findViewById(R.id.play_pause_btn).performClick();
        assertTrue(PlayerApp.await(home, () -> service.getCustom_player().isPlaying(), 5000));

        // When the ad ends, its id clears and the main player resumes.
        assertTrue(PlayerApp.await(home, () -> service.getPlayingAdId() == null, 10000));
        assertTrue(PlayerApp.await(home, () -> PlayerApp.player(home).isPlaying(), 5000));
        try (Realm realm = Realm.getDefaultInstance()) {
            ItemAd heard = realm.where(ItemAd.class).equalTo("id", adId).findFirst();
            // sortCount must equal 1 / adCount, for example 0.5 when adCount is 2; one event is
            // logged in the current period.
            assertEquals(1.0 / heard.getAdCount(), heard.getSortCount(), 1e-9);
            assertEquals(PlayerApp.periodStart(), heard.getListenPeriods().get(0).getEventTime());
            assertEquals(1, heard.getListenPeriods().get(0).getEventCount());
        }
        assertTrue(PlayerApp.await(home, () -> "Altyn aýdymy".equals(PlayerApp.pageText(home, R.id.nameExp)), 5000));
        // After the ad, the song's name returns and swiping is enabled again.
        assertTrue(((ViewPager2) home.findViewById(R.id.viewPagerCurrentSong)).isUserInputEnabled());
    }

    @Test
    public void songDetailFromASongsMenuShowsItsCountsAndOffersItsActions() throws Exception {
        Activity home = PlayerApp.home();
        PlayerApp.openPlaylist(home, "Hepdäniň iň gowulary");
        assertTrue(PlayerApp.await(home, () -> PlayerApp.find(PlayerApp.screen(home), "Bahar owazy") != null, 10000));
        View row = PlayerApp.find(PlayerApp.screen(home), "Bahar owazy");
        while (row.findViewById(R.id.more) == null) row = (View) row.getParent();
        row.findViewById(R.id.more).performClick();
        PlayerApp.choose(R.id.action_about_song);

        // The same song fetched from the server supplies the values the detail page must show.
        JSONObject song = PlayerApp.server("/api/songs/101");
        assertTrue(PlayerApp.await(home, () -> PlayerApp.find(PlayerApp.screen(home), song.optString("dinlemeSany")) != null, 10000));
        View detail = PlayerApp.screen(home);
        assertNotNull(PlayerApp.find(detail, "Bahar owazy"));
        assertNotNull(PlayerApp.find(detail, song.getString("gocurmeSany")));
        assertNotNull(PlayerApp.find(detail, song.getString("duration")));

        detail.findViewById(R.id.play_btn).performClick();
        assertTrue(PlayerApp.await(home, () -> "101".equals(PlayerApp.playing(home))
                && PlayerApp.player(home).getPlaybackState() >= Player.STATE_READY, 10000));
        // Play on the detail page queues only this one song.
        assertEquals(1, PlayerApp.player(home).getMediaItemCount());

        Toolbar toolbar = detail.findViewById(R.id.toolbar);
        toolbar.getMenu().performIdentifierAction(R.id.action_share_song, 0);
        Intent chooser = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser's text must be the server's shareUrl for the song.
        assertEquals(song.getString("shareUrl"), ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));

        // This toolbar action creates the OfflineSong record for 101 before the next line checks
        // it.
        toolbar.getMenu().performIdentifierAction(R.id.action_gocur, 0);
        try (Realm realm = Realm.getDefaultInstance()) {
            assertEquals(1, realm.where(OfflineSong.class).equalTo("id", "101").count());
        }

        View clip = detail.findViewById(R.id.video_icon);
        assertEquals(View.VISIBLE, clip.getVisibility());
        // Opening the clip shows the video fragment and must stop the audio player from resuming.
        clip.performClick();
        assertTrue(PlayerApp.await(home, () -> ((FragmentActivity) home).getSupportFragmentManager().findFragmentByTag("FragmentVideoPlayer") != null, 10000));
        assertFalse(PlayerApp.player(home).getPlayWhenReady());

        toolbar.getMenu().performIdentifierAction(R.id.action_artist_page, 0);
        assertTrue(PlayerApp.await(home, () -> ((FragmentActivity) home).getSupportFragmentManager().findFragmentByTag("ArtistDetailFragment") != null, 10000));
    }

    /** A finger drawn across the view from one fraction of its width to another. */
    private static void drag(View v, float from, float to) {
        // Three events at the vertical centre, 50 ms apart. The x values are fractions of the
        // width: on a 300 px view, 0.1 gives 30 and 0.6 gives 180.
        long t = SystemClock.uptimeMillis();
        float y = v.getHeight() / 2f;
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, v.getWidth() * from, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, v.getWidth() * to, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, v.getWidth() * to, y, 0));
    }
}
