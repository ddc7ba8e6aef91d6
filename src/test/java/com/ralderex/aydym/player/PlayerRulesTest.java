/*
 * Robolectric tests that check the player's rules through the running app: media-session shuffle
 * commands, a media-button start of the service, which listens count, and when an ad plays. Each
 * test opens Home through PlayerApp and drives the player or its service. It then polls the
 * ExoPlayer, the service, the "mediaCount" preference or the ListenStat row in Realm.
 * RealtimeAudioTrack makes audio play out at clock speed, so listen thresholds and song ends take
 * real waiting. The server starts once for the class, and the app's process is ended after every
 * test.
 */
package com.ralderex.aydym.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.KeyEvent;

import com.google.android.exoplayer2.ExoPlayer;
import com.ralderex.aydym.AppRunner;
import com.ralderex.aydym.R;
import com.ralderex.aydym.v2.realmModels.ListenStat;
import com.ralderex.aydym.v2.services.MediaPlayerService;

import io.realm.Realm;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** The rules the player's jobs rest on: session commands, start intents, listen thresholds, ad counting. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = RealtimeAudioTrack.class)
public class PlayerRulesTest {

    @BeforeClass
    public static void server() throws Exception {
        AppRunner.startServer();
    }

    /** The app's process ends with the test: its player lets go of the media cache it shares. */
    @After
    public void endProcess() {
        AppRunner.endProcess();
    }

    /**
     * Each mode is sent twice on purpose. If the command toggled, the second SHUFFLE_MODE_ALL
     * would turn shuffle off again and the first assertion would fail.
     */
    @Test
    public void shuffleModeFromTheMediaSessionIsSetNotToggled() {
        Activity home = PlayerApp.home();
        MediaSessionCompat.Callback session = PlayerApp.service(home).getMediaSessionCallback();
        ExoPlayer player = PlayerApp.player(home);

        session.onSetShuffleMode(PlaybackStateCompat.SHUFFLE_MODE_ALL);
        session.onSetShuffleMode(PlaybackStateCompat.SHUFFLE_MODE_ALL);
        assertTrue(player.getShuffleModeEnabled());
        session.onSetShuffleMode(PlaybackStateCompat.SHUFFLE_MODE_NONE);
        session.onSetShuffleMode(PlaybackStateCompat.SHUFFLE_MODE_NONE);
        assertFalse(player.getShuffleModeEnabled());
    }

    @Test
    public void startIntentWithoutSongsKeepsTheQueue() {
        Activity home = PlayerApp.home();
        PlayerApp.tap(home, R.id.content_main, "Bahar owazy");
        // Playback must have started before the media button is sent, so that a 10-song queue from
        // the tapped item is already loaded.
        assertTrue(PlayerApp.await(home, () -> PlayerApp.player(home).isPlaying(), 10000));

        // This intent carries only a pause key event and no song list. The service must handle it
        // without replacing the queue it already holds.
        home.startService(new Intent(Intent.ACTION_MEDIA_BUTTON).setClass(home, MediaPlayerService.class)
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PAUSE)));
        // The condition is never true, so this only lets 300 ms pass while the service handles the
        // intent.
        AppRunner.waitFor(() -> false, 300);
        assertEquals(10, PlayerApp.service(home).getSongArrayList().size());

        home.findViewById(R.id.next_btn).performClick();
        // After skipping, the notification must show the same title as the page. This proves the
        // notification follows the kept queue and not an empty one.
        assertTrue(PlayerApp.await(home, () -> PlayerApp.pageText(home, R.id.name) != null, 5000));
        String shown = PlayerApp.pageText(home, R.id.name);
        NotificationManager notifications = (NotificationManager) home.getSystemService(Context.NOTIFICATION_SERVICE);
        assertTrue(PlayerApp.await(home, () -> shown.equals(shadowOf(notifications).getNotification(MediaPlayerService.NOTIFICATION_ID)
                .extras.getString(Notification.EXTRA_TITLE)), 5000));
    }

    @Test
    public void listensShorterThanTheThresholdsAreNotCounted() {
        Activity home = PlayerApp.home();
        PlayerApp.playLongSong(home);
        // Two seconds of the long song, then a skip, is meant to stay under every threshold, so no
        // listen period may be recorded once the player has reached index 3 or later.
        AppRunner.waitFor(() -> false, 2000);
        home.findViewById(R.id.next_btn).performClick();
        assertTrue(PlayerApp.await(home, () -> PlayerApp.player(home).getCurrentMediaItemIndex() >= 3, 20000));
        assertEquals(0, PlayerApp.listenPeriods());
    }

    @Test
    public void premiumUserNeverHearsAnAd() {
        // The preferences are written before Home opens, so the service reads PREMIUM and a count
        // of 4 when it starts.
        PlayerApp.prefs(RuntimeEnvironment.getApplication()).edit().putString("profileType", "PREMIUM").putInt("mediaCount", 4).commit();
        Activity home = PlayerApp.home();
        PlayerApp.playLongSong(home);
        PlayerApp.expand(home);
        // Two taps on repeat keep the same song replaying, so listens can rise without picking
        // more songs.
        home.findViewById(R.id.repeat_btn).performClick();
        home.findViewById(R.id.repeat_btn).performClick();

        assertTrue(PlayerApp.await(home, () -> listens() == 2, 60000));
        AppRunner.waitFor(() -> false, 500);
        assertNull(PlayerApp.service(home).getPlayingAdId());
        assertTrue(PlayerApp.player(home).isPlaying());
        // The count still grows past 4 to 5 for a premium user, but no ad is playing and the
        // player keeps going.
        assertEquals(5, PlayerApp.prefs(home).getInt("mediaCount", -1));
    }

    @Test
    public void countKeptFromTheLastRunIsLoweredByOneNearTheLimit() {
        // No profileType is set, so the ad rule applies to this user.
        PlayerApp.prefs(RuntimeEnvironment.getApplication()).edit().putInt("mediaCount", 4).commit();
        Activity home = PlayerApp.home();
        PlayerApp.playLongSong(home);
        PlayerApp.expand(home);
        home.findViewById(R.id.repeat_btn).performClick();
        home.findViewById(R.id.repeat_btn).performClick();
        MediaPlayerService service = PlayerApp.service(home);

        assertTrue(PlayerApp.await(home, () -> listens() == 1, 30000));
        AppRunner.waitFor(() -> false, 500);
        assertNull(service.getPlayingAdId());
        // Worked trace: the stored 4 is lowered to 3 at start, and one listen brings it back to 4
        // with no ad yet. The next listen brings the ad, at a listen count of 2.
        assertEquals(4, PlayerApp.prefs(home).getInt("mediaCount", -1));
        assertTrue(PlayerApp.await(home, () -> service.getPlayingAdId() != null, 30000));
        assertEquals(2, listens());
    }

    /**
     * The method is polled from await lambdas, so each call opens and closes its own Realm
     * instance. It returns 0 until the first ListenStat row exists.
     */
    private static int listens() {
        try (Realm realm = Realm.getDefaultInstance()) {
            ListenStat stat = realm.where(ListenStat.class).findFirst();
            return stat == null ? 0 : stat.getListenCount();
        }
    }
}
