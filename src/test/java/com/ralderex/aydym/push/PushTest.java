/*
 * Exercises the app's push notification handling through Robolectric. Each test opens Home with
 * Jobs.home under its own label, posts a message with Jobs.push, and polls Jobs.shownNotification
 * until the tray shows it. It then sends the notification's content intent and follows the
 * activity that starts. The tap, text and fragment helpers read the newest notification, or
 * fragment views on the Home that the tap reopened. The token test instead calls the messaging
 * service's onNewToken directly and follows the token into preferences and then to the server on a
 * later launch.
 */
package com.ralderex.aydym.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.preference.PreferenceManager;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.ralderex.aydym.AppRunner;
import com.ralderex.aydym.WebviewManager;
import com.ralderex.aydym.server.StandInServer;
import com.ralderex.aydym.v2.services.MyFirebaseMessagingService;
import com.yariksoffice.lingver.Lingver;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;

/** Push notifications: FCM messages shown in the tray, their taps, the device's push token. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class PushTest {
    /**
     * Picture address for messages that should carry a big picture; the lost-image case uses
     * another path whose image never arrives.
     */
    private static final String ICON = "http://127.0.0.1:18080/media/img/songs/101.png";

    /**
     * Runs once before the first test, so the server is listening before any Home opens.
     */
    @BeforeClass
    public static void server() throws Exception {
        AppRunner.startServer();
    }

    @Test
    public void messageShowsItsPictureAndTheTapOpensItsSong() throws Exception {
        // The label passed to Jobs.home keeps each test's server records apart; the token test
        // later looks its token up by the same label.
        Activity home = Jobs.home("push-message");
        // Jobs.push takes alternating key and value arguments. Both the plain and the Ru-suffixed
        // title and body are sent, and under the default locale the plain pair is shown, as the
        // asserts below check. Type SONG_DETAIL with id 101 decides what the tap opens.
        Jobs.push("title", "Täze aýdym", "body", "Diňläň", "titleRu", "Новая песня", "bodyRu", "Слушайте",
                "iconUrl", ICON, "type", "SONG_DETAIL", "id", "101");
        // The notification is posted only after the message has been handled away from the test's
        // call, so the test polls for up to 10 s instead of asserting at once.
        assertTrue("notification", AppRunner.waitFor(() -> Jobs.shownNotification() != null, 10000));
        Notification shown = Jobs.shownNotification();
        assertEquals("Täze aýdym", shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Diňläň", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // A picture extra means the big-picture style was used, so the image at the icon address
        // was fetched before posting.
        assertNotNull("big picture", shown.extras.getParcelable(Notification.EXTRA_PICTURE));

        // Sending the content intent does what a tap on the notification does; follow then starts
        // whatever activity that intent launched on top of Home.
        shown.contentIntent.send();
        Activity opened = AppRunner.follow(home, 5000);
        // The tap must clear the task, so the song opens in a fresh Home rather than stacking on
        // the old one.
        assertTrue((opened.getIntent().getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        // Song 101's page is recognised by its fragment tag and by its song name appearing in that
        // fragment's view.
        assertTrue("song page", AppRunner.waitFor(() -> Jobs.shows(fragment(opened, "SongDetailFragment"), "Bahar owazy"), 10000));
    }

    @Test
    public void newTokenIsKeptAndSentWithTheNextSettingsRequest() throws Exception {
        Activity home = Jobs.home("push-token");
        // Waits until the settings check has stored lastChanged, so that request is over before
        // the token arrives; otherwise it could carry the token and the assertNull below would
        // fail.
        assertTrue("settings check", AppRunner.waitFor(() -> PreferenceManager.getDefaultSharedPreferences(home).contains("lastChanged"), 10000));
        ((FirebaseMessagingService) AppRunner.service(new ComponentName(home, MyFirebaseMessagingService.class)).get())
                .onNewToken("fcm-token-15");
        // onNewToken stores the token at once under firebaseId in default preferences.
        assertEquals("fcm-token-15", PreferenceManager.getDefaultSharedPreferences(home).getString("firebaseId", null));
        // Storing the token does not send it; the server still has nothing for this label.
        assertNull(StandInServer.pushToken("push-token"));

        // A new launch from the launcher runs the settings request again, and that request carries
        // the stored token, which the server then holds for this label.
        AppRunner.follow(AppRunner.launch(), 15000);
        assertEquals("fcm-token-15", StandInServer.pushToken("push-token"));
    }

    @Test
    public void tapsOpenWebPagesCustomTabsAndClips() throws Exception {
        Activity home = Jobs.home("push-targets");
        String page = "http://127.0.0.1:18080/standin/page/12";

        // WEBVIEW_DETAIL opens the page inside the app's WebviewManager, with the address and the
        // shown title as extras.
        Jobs.push("title", "Habar", "titleRu", "Новость", "body", "Okaň", "type", "WEBVIEW_DETAIL", "openUrl", page);
        // tap returns the intent that the reopened Home starts, taken from the shadow's queue.
        Intent web = tap(home, "Habar");
        assertEquals(WebviewManager.class.getName(), web.getComponent().getClassName());
        assertEquals(page, web.getStringExtra("webUrl"));
        assertEquals("Habar", web.getStringExtra("pageTitle"));

        // WEB_LINK has no Ru keys and must open the page outside the app, as a view intent.
        Jobs.push("title", "Sahypa", "body", "Açyň", "type", "WEB_LINK", "openUrl", page);
        Intent tab = tap(home, "Sahypa");
        assertEquals(Intent.ACTION_VIEW, tab.getAction());
        assertEquals(Uri.parse(page), tab.getData());
        // The custom tabs session extra is what marks this view intent as a custom tab rather than
        // a plain browser launch.
        assertTrue("custom tab", tab.hasExtra("android.support.customtabs.extra.SESSION"));

        Jobs.push("title", "Klip", "body", "Görüň", "type", "VIDEO_DETAIL", "id", "501");
        // Waiting on this title, not merely on a non-null notification, keeps the test from
        // tapping the previous message's notification.
        assertTrue(AppRunner.waitFor(() -> "Klip".equals(text(Notification.EXTRA_TITLE)), 5000));
        Jobs.shownNotification().contentIntent.send();
        Activity clipHome = AppRunner.follow(home, 5000);
        // A clip opens inside Home, in the FragmentVideoPlayer fragment, which shows the clip's
        // name.
        assertTrue("clip", AppRunner.waitFor(() -> Jobs.shows(fragment(clipHome, "FragmentVideoPlayer"), "Bahar owazy"), 10000));
    }

    @Test
    public void textOnlyWithoutPictureOnlyMessageOrALostImageAndRussianKeysInRussian() throws Exception {
        Activity home = Jobs.home("push-text");
        // No iconUrl: the notification uses the big-text style and carries no picture.
        Jobs.push("title", "Diňe tekst", "body", "Surat ýok");
        assertTrue(AppRunner.waitFor(() -> Jobs.shownNotification() != null, 5000));
        assertNull(Jobs.shownNotification().extras.getParcelable(Notification.EXTRA_PICTURE));
        assertEquals("Surat ýok", Jobs.shownNotification().extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());

        // The onlyMessage key, even with an empty value, suppresses the picture although an
        // iconUrl is given.
        Jobs.push("title", "Diňe habar", "body", "Surat bar", "iconUrl", ICON, "onlyMessage", "");
        assertTrue(AppRunner.waitFor(() -> "Surat bar".equals(text(Notification.EXTRA_BIG_TEXT)), 5000));
        assertNull(Jobs.shownNotification().extras.getParcelable(Notification.EXTRA_PICTURE));
        // Moves the main looper's clock on by 7 s, so delayed work already queued there runs
        // before the next message.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7));

        Jobs.push("title", "Ýitik surat", "body", "Surat gelmedi", "iconUrl", "http://127.0.0.1:18080/media/img/none.png");
        // The label expects the text-only notification about 7 s after the failed image, so the
        // wait allows 15 s.
        assertTrue("text after 7 s", AppRunner.waitFor(() -> "Ýitik surat".equals(text(Notification.EXTRA_TITLE)), 15000));
        assertNull(Jobs.shownNotification().extras.getParcelable(Notification.EXTRA_PICTURE));

        // With the app locale switched to Russian through Lingver, the Ru-suffixed title and body
        // are the ones shown.
        Lingver.getInstance().setLocale(home, "ru");
        Jobs.push("title", "Habar", "body", "Tekst", "titleRu", "Новость", "bodyRu", "Текст");
        assertTrue(AppRunner.waitFor(() -> "Новость".equals(text(Notification.EXTRA_TITLE)), 5000));
        assertEquals("Текст", text(Notification.EXTRA_TEXT));
    }

    /**
     * Returns null when no notification is shown or the extra is missing, so it can run inside
     * waitFor before anything is posted.
     */
    private static String text(String key) {
        Notification shown = Jobs.shownNotification();
        CharSequence value = shown == null ? null : shown.extras.getCharSequence(key);
        return value == null ? null : value.toString();
    }

    /** Waits for the message's notification, taps it, and returns what the Home it opens starts. */
    private static Intent tap(Activity home, String title) throws Exception {
        // The title identifies which message's notification is newest before it is tapped.
        assertTrue(title, AppRunner.waitFor(() -> title.equals(text(Notification.EXTRA_TITLE)), 5000));
        Jobs.shownNotification().contentIntent.send();
        Activity opened = AppRunner.follow(home, 5000);
        // A one-element array lets the lambda hand back the intent. getNextStartedActivity removes
        // the intent from the queue, so it must be kept from the first call that finds it.
        Intent[] next = new Intent[1];
        assertTrue(AppRunner.waitFor(() -> (next[0] = shadowOf(opened).getNextStartedActivity()) != null, 5000));
        return next[0];
    }

    /**
     * Null when no fragment with that tag is in Home's support fragment manager, or when it has no
     * view yet.
     */
    private static android.view.View fragment(Activity activity, String tag) {
        Fragment f = ((FragmentActivity) activity).getSupportFragmentManager().findFragmentByTag(tag);
        return f == null ? null : f.getView();
    }
}
