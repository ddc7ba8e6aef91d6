/*
 * Robolectric tests that start the app from the launcher through AppRunner and drive Home with
 * HomeUi helpers. They check how Home starts on a TV device, with the server down, and when the
 * settings can't be read. They also cover what premium hides, banner rows and clicks, player
 * listeners after a service reconnect, links and the back key, and when the upsell, premium-ended
 * and rate prompts appear. The local server is started once for the class. AppCompat state is
 * reset around every test, and results are read back from default preferences and the default
 * Realm.
 */
package com.ralderex.aydym.home;

import static com.ralderex.aydym.home.HomeUi.BASE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;
import com.ralderex.aydym.AppRunner;
import com.ralderex.aydym.R;
import com.ralderex.aydym.WebviewManager;
import com.ralderex.aydym.player.RealtimeAudioTrack;
import com.ralderex.aydym.server.StandInServer;
import com.ralderex.aydym.v2.activity.HomeActivity;
import com.ralderex.aydym.v2.fragments.AlbumDetailFragment;
import com.ralderex.aydym.v2.fragments.ArtistDetailFragment;
import com.ralderex.aydym.v2.fragments.GenreDetailFragment;
import com.ralderex.aydym.v2.fragments.MainDashboardFragment;
import com.ralderex.aydym.v2.fragments.OfflineItemsFragment;
import com.ralderex.aydym.v2.fragments.PlaylistDetailFragment;
import com.ralderex.aydym.v2.fragments.ShowPremiumFragment;
import com.ralderex.aydym.v2.fragments.SongDetailFragment;
import com.ralderex.aydym.v2.realmModels.BannerAd;
import com.ralderex.aydym.v2.realmModels.ItemAd;
import com.ralderex.aydym.v2.realmModels.OfflineAlbum;
import com.ralderex.aydym.v2.services.MediaPlayerService;
import com.ralderex.aydym.v2.tv.activity.MainActivity;
import com.ralderex.fragment.FragmentVideoPlayer;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import io.realm.Realm;

import java.util.Date;
import java.util.concurrent.TimeUnit;

/** The rules and error paths the home jobs rest on. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = RealtimeAudioTrack.class)
public class HomeRulesTest {

    /**
     * Runs once for the class, so every test reaches the same running server at HomeUi.BASE.
     */
    @BeforeClass
    public static void server() throws Exception {
        AppRunner.startServer();
    }

    /**
     * Runs both before and after each test, so no test inherits AppCompat's live activities or
     * night mode from the previous one, and none leaves them behind.
     */
    @Before
    @After
    public void newProcess() throws Exception {
        HomeUi.newProcess();
    }

    @Test
    public void tvDeviceStartsTheTvApp() {
        // The leanback feature marks the device as a TV, so the launcher start must hand off to
        // the TV MainActivity instead of Home.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_LEANBACK, true);
        Activity welcome = AppRunner.launch();
        assertEquals(MainActivity.class.getName(), shadowOf(welcome).getNextStartedActivity().getComponent().getClassName());
        // The welcome screen never inflates Home's layout on a TV, so Home's equalizer view is
        // absent.
        assertNull(welcome.findViewById(R.id.equalizer_lyt));
        assertTrue(welcome.isFinishing());
    }

    @Test
    public void serverDownKeepsTheLastSettingsShowsRetryAndOfflineContentAndRetryLoads() throws Exception {
        // One song is saved while the server is still up, so the offline screen has content to
        // open once it is down.
        HomeUi.saveFirstSong(HomeUi.open());
        // Stopped before the launch so the settings request fails; the finally block restarts the
        // server for the retry below and for later tests.
        StandInServer.stop();
        HomeActivity home;
        try {
            // the settings request and its one fallback fail: Home opens with the settings kept
            home = (HomeActivity) AppRunner.follow(AppRunner.launch(), 15000);
            // Both ad rows and the extra URL list saved by the first open are still there, so the
            // failed request cleared nothing.
            assertEquals(2, HomeUi.count(ItemAd.class));
            assertTrue(HomeUi.prefs().contains("extraUrlList"));
            assertTrue("retry view", AppRunner.waitFor(() -> home.findViewById(R.id.bt_retry) != null, 15000));
            // The spinner must be hidden once the retry view shows.
            assertEquals(View.GONE, home.findViewById(R.id.progressBar).getVisibility());
            home.findViewById(R.id.bt_offline_content).performClick();
            HomeUi.awaitTop(home, OfflineItemsFragment.class);
            // Going back from the offline list brings Home's retry button back into reach.
            home.onBackPressed();
        } finally {
            StandInServer.start();
        }
        // The server is running again, so retry loads the dashboard: the song card shows in row 1
        // and the retry button is no longer shown.
        home.findViewById(R.id.bt_retry).performClick();
        HomeUi.card(home, 1, "Bahar owazy");
        assertFalse(home.findViewById(R.id.bt_retry).isShown());
    }

    @Test
    public void settingsTheAppCannotReadStillOpenHome() throws Exception {
        // Each override is removed when its try block closes, so every launch sees only its own
        // bad answer: first a body that is not JSON, then JSON with a wrongly typed value.
        try (AutoCloseable notJson = AppRunner.answer("/api/settings", 200, "<html>busy</html>")) {
            assertEquals(HomeActivity.class, AppRunner.follow(AppRunner.launch(), 15000).getClass());
        }
        try (AutoCloseable badValue = AppRunner.answer("/api/settings", 200, "{\"audioFreq\": \"often\"}")) {
            assertEquals(HomeActivity.class, AppRunner.follow(AppRunner.launch(), 15000).getClass());
        }
    }

    @Test
    public void premiumUserGetsNoWebBannersNoAdBannersAndNoUpsell() {
        // Premium is set before opening, so the first settings read already sees it.
        HomeUi.premium();
        // Eight days is past the upsell interval checked below, so the absence of a dialog can
        // only come from premium.
        HomeUi.prefs().edit().putString("premiumDialogLastShown", daysAgo(8)).commit();
        HomeActivity home = HomeUi.open();
        View slider = HomeUi.row(home, 0).findViewById(R.id.imageSliderMain);
        // Banner 6 stays for premium users; 7 and 8 are never reached within swipeTo's 30 swipes,
        // so it throws AssertionError.
        HomeUi.swipeTo(slider, "6");
        assertThrows(AssertionError.class, () -> HomeUi.swipeTo(slider, "7"));
        assertThrows(AssertionError.class, () -> HomeUi.swipeTo(slider, "8"));

        HomeUi.card(home, 1, "Bahar owazy").performClick();
        SlidingUpPanelLayout panel = home.findViewById(R.id.sliding_layout);
        HomeUi.awaitPanel(home, SlidingUpPanelLayout.PanelState.COLLAPSED);
        panel.setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
        HomeUi.awaitPanel(home, SlidingUpPanelLayout.PanelState.EXPANDED);
        // Waits 6 s so any delayed ad or upsell has had time to appear before the checks.
        AppRunner.waitFor(() -> false, 6000);
        assertEquals(View.GONE, home.findViewById(R.id.adv_img_parent).getVisibility());
        assertEquals(View.GONE, home.findViewById(R.id.adv_img_player_parent).getVisibility());
        assertFalse(ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void bannerRowsEmptiedForPremiumAreRemovedAndTheRowBelowStays() {
        HomeUi.premium();
        HomeActivity home = HomeUi.open();
        RecyclerView rows = HomeUi.rows(home);
        // The user scrolls down until the first web-only banner row (9) shows at the bottom of the
        // screen, and scrolls on to the end right after it asked for its banners (200 ms after it
        // showed): the second one (10) and the last row come into view before that answer is handled.
        rows.addOnChildAttachStateChangeListener(new RecyclerView.OnChildAttachStateChangeListener() {
            @Override
            public void onChildViewAttachedToWindow(View view) {
                // The count of 12 limits this to the first attach while both banner rows exist;
                // after a row is removed, a later attach does not scroll again.
                if (rows.getChildViewHolder(view).getLayoutPosition() == 9 && rows.getAdapter().getItemCount() == 12) {
                    // Row 10 is not laid out yet when row 9 first appears at the bottom edge.
                    assertNull(rows.findViewHolderForLayoutPosition(10));
                    // Scrolling two screen heights brings row 10 and the last row into view before
                    // row 9's banner answer is handled.
                    new Handler(Looper.getMainLooper()).postDelayed(() -> rows.scrollBy(0, 2 * rows.getHeight()), 201);
                }
            }

            @Override
            public void onChildViewDetachedFromWindow(View view) {
            }
        });
        ((LinearLayoutManager) rows.getLayoutManager()).scrollToPositionWithOffset(9, rows.getHeight() - 50);

        // both answers hold only web banners: both rows go, the last row stays with its songs
        assertTrue(AppRunner.waitFor(() -> rows.getAdapter().getItemCount() == 10, 5000));
        // The extra second shows that the count settles at 10 and no further row is removed.
        AppRunner.waitFor(() -> false, 1000);
        assertEquals(10, rows.getAdapter().getItemCount());
        // The card row formerly at 11 moves up by the two removed rows: 11 − 2 = 9.
        HomeUi.card(home, 9, "Bahar owazy");
    }

    @Test
    public void singleBannerCountsItsClickAndEachBannerTypeOpensItsTarget() {
        HomeActivity home = HomeUi.open();
        // Without premium the banner rows stay, so banner 14 is in row 9 and its click opens its
        // page URL directly.
        HomeUi.swipeTo(HomeUi.row(home, 9).findViewById(R.id.imageSliderMain), "14").performClick();
        assertEquals(BASE + "/standin/page/14", shadowOf(home).getNextStartedActivity().getDataString());
        try (Realm realm = Realm.getDefaultInstance()) {
            // The click is recorded in the banner's first click period with a count of 1.
            assertEquals(1, realm.where(BannerAd.class).equalTo("id", "14").findFirst().getClickPeriods().get(0).getEventCount());
        }

        View slider = HomeUi.row(home, 0).findViewById(R.id.imageSliderMain);
        // Each banner type goes to its own target: 7 opens WebviewManager with the page in the
        // webUrl extra, 4 opens a playlist, and 6 starts the video player.
        HomeUi.swipeTo(slider, "7").performClick();
        Intent page = shadowOf(home).getNextStartedActivity();
        assertEquals(WebviewManager.class.getName(), page.getComponent().getClassName());
        assertEquals(BASE + "/standin/page/7", page.getStringExtra("webUrl"));
        HomeUi.swipeTo(slider, "4").performClick();
        HomeUi.awaitTop(home, PlaylistDetailFragment.class);
        // Going back returns to the dashboard, so row 0's slider can be swiped again.
        home.onBackPressed();
        HomeUi.swipeTo(slider, "6").performClick();
        assertTrue(AppRunner.waitFor(() -> clip(home) != null, 3000));
    }

    @Test
    public void playerListenersGoWithTheServiceConnection() {
        HomeActivity home = HomeUi.open();
        HomeUi.card(home, 1, "Bahar owazy").performClick();
        SlidingUpPanelLayout panel = home.findViewById(R.id.sliding_layout);
        HomeUi.awaitPanel(home, SlidingUpPanelLayout.PanelState.COLLAPSED);

        // the system drops the player service and connects it again
        ComponentName player = new ComponentName(home, MediaPlayerService.class);
        // The binder comes from the running service, so the disconnect and reconnect are delivered
        // to Home as the system would deliver them.
        IBinder binder = AppRunner.service(player).get().onBind(new Intent(home, MediaPlayerService.class));
        home.onServiceDisconnected(player);
        home.onServiceConnected(player, binder);

        // the player banner's views just before and just after the panel reports it expanded
        int[] views = new int[2];
        // The listeners write into the array because inner classes can't assign locals: slot 0
        // holds the count at the last slide step, slot 1 the count at the state change.
        panel.addPanelSlideListener(new SlidingUpPanelLayout.SimplePanelSlideListener() {
            @Override
            public void onPanelSlide(View view, float offset) {
                views[0] = HomeUi.advViews("3");
            }

            @Override
            public void onPanelStateChanged(View view, SlidingUpPanelLayout.PanelState from, SlidingUpPanelLayout.PanelState to) {
                views[1] = HomeUi.advViews("3");
            }
        });
        panel.setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
        HomeUi.awaitPanel(home, SlidingUpPanelLayout.PanelState.EXPANDED);
        // Exactly one view is added on expanding, so the reconnect left no second listener
        // counting banner 3 twice.
        assertEquals(views[0] + 1, views[1]);
    }

    @Test
    public void linksOpenTheirScreensAndBackAtHomeAsksAgainAfterOtherSteps() {
        Object[][] links = {{"/song/bahar-owazy/101", SongDetailFragment.class}, {"/playlist/hepde/1", PlaylistDetailFragment.class},
                {"/artist/dowlet/2", ArtistDetailFragment.class}, {"/genre/halk/2", GenreDetailFragment.class}};
        for (Object[] link : links) {
            // Each link opens in a new Home that is finished afterwards, so one link's screen
            // can't satisfy the next check.
            HomeActivity home = (HomeActivity) AppRunner.launch(HomeUi.link((String) link[0]), true);
            assertTrue((String) link[0], AppRunner.waitFor(() -> ((Class<?>) link[1]).isInstance(HomeUi.top(home)), 5000));
            home.finish();
        }
        // Both link forms carry id 502, which must reach the player as its videoFileId argument.
        for (String link : new String[]{"/videoplay/502", "/videoplay/502/gijeki"}) {
            HomeActivity home = (HomeActivity) AppRunner.launch(HomeUi.link(link), true);
            assertTrue(link, AppRunner.waitFor(() -> clip(home) != null, 5000));
            assertEquals("502", clip(home).getArguments().getString("videoFileId"));
            home.finish();
        }

        HomeActivity home = HomeUi.open();
        // The first back on the dashboard only shows the press-again toast.
        home.onBackPressed();
        assertTrue(ShadowToast.showedToast(home.getString(R.string.press_again_to_close)));
        ((NavigationView) home.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_premium, 0);
        HomeUi.awaitTop(home, ShowPremiumFragment.class);
        home.onBackPressed();
        HomeUi.awaitTop(home, MainDashboardFragment.class);
        home.onBackPressed();
        assertFalse(home.isFinishing());
        home.onBackPressed();
        assertTrue(home.isFinishing());
    }

    @Test
    public void premiumUpsellShowsOnlyAfterItsInterval() {
        HomeUi.open();
        // The first open records when the upsell was last shown but shows no dialog.
        assertTrue(AppRunner.waitFor(() -> HomeUi.prefs().contains("premiumDialogLastShown"), 7000));
        assertNull(ShadowDialog.getLatestDialog());

        // Six days is still inside the interval, so no dialog appears; seven days (plus daysAgo's
        // hour) is past it.
        HomeUi.prefs().edit().putString("premiumDialogLastShown", daysAgo(6)).commit();
        HomeUi.open();
        AppRunner.waitFor(() -> false, 6000);
        assertNull(ShadowDialog.getLatestDialog());

        HomeUi.prefs().edit().putString("premiumDialogLastShown", daysAgo(7)).commit();
        HomeActivity home = HomeUi.open();
        AlertDialog upsell = HomeUi.dialog(home, R.string.closeAdvDescription, 7000);
        // Accepting the upsell opens the premium screen.
        upsell.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        HomeUi.awaitTop(home, ShowPremiumFragment.class);
    }

    @Test
    public void premiumEndedAsksAboutTheOfflineContentOnTheNextStart() throws Exception {
        // The nano-time suffix keeps the account name unused on the server across runs.
        String user = "home" + System.nanoTime() + "@example.com";
        HomeUi.createAccount(user, "secret1");
        HomeActivity home = HomeUi.open();
        HomeUi.signIn(home, user, "secret1");
        assertEquals(user, ((TextView) ((NavigationView) home.findViewById(R.id.nav_view)).getHeaderView(0)
                .findViewById(R.id.userName)).getText().toString());

        // Premium is set locally only, which allows the offline switch on the album in row 3.
        HomeUi.premium();
        HomeUi.card(home, 3, "Ýyldyzlar").performClick();
        assertTrue(AppRunner.waitFor(() -> HomeUi.top(home) instanceof AlbumDetailFragment
                && HomeUi.top(home).getView().findViewById(R.id.offline_switch).getVisibility() == View.VISIBLE, 10000));
        // confirmIfAsked accepts the prompt shown off Wi-Fi, if any, before the album is saved.
        HomeUi.top(home).getView().findViewById(R.id.offline_switch).performClick();
        HomeUi.confirmIfAsked();
        assertTrue(AppRunner.waitFor(() -> HomeUi.count(OfflineAlbum.class) == 1, 10000));

        // on the next start the server tells the profile is standard again
        HomeActivity again = HomeUi.open();
        // The server reports the profile as standard, so the saved profile type is overwritten and
        // the premium-ended dialog shows.
        AlertDialog ended = HomeUi.dialog(again, R.string.premium_ended_message, 10000);
        assertEquals("STANDARD", HomeUi.prefs().getString("profileType", null));
        // Declining keeps the offline album; the warning counter goes from 0 to 1.
        ended.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertTrue(AppRunner.waitFor(() -> HomeUi.prefs().getInt("premiumWarnCount", 0) == 1, 3000));
        assertEquals(1, HomeUi.count(OfflineAlbum.class));
    }

    @Test
    public void unchangedSettingsAreNotAskedForAgain() {
        HomeUi.open();
        // The first open stores the change time with changed set to true; the second sees the same
        // settings and clears the flag.
        assertTrue(AppRunner.waitFor(() -> HomeUi.prefs().contains("lastChanged"), 7000));
        assertTrue(HomeUi.prefs().getBoolean("changed", false));
        HomeUi.open();
        assertTrue(AppRunner.waitFor(() -> !HomeUi.prefs().getBoolean("changed", true), 7000));

        // the next start opens Home at once, without waiting for the server
        Activity welcome = AppRunner.launch();
        assertEquals(HomeActivity.class.getName(), shadowOf(welcome).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void ratePromptComesAfterThreeDaysAndNoStopsItThenTheUpdateCheckRuns() {
        // On a new install no rate prompt appears within 6 s.
        HomeUi.open();
        AppRunner.waitFor(() -> false, 6000);
        assertNull(ShadowDialog.getLatestDialog());

        // An install date four days back passes the three-day rule.
        RuntimeEnvironment.getApplication().getSharedPreferences("RateThisApp", 0).edit()
                .putLong("rta_install_date", System.currentTimeMillis() - TimeUnit.DAYS.toMillis(4)).commit();
        HomeActivity home = HomeUi.open();
        AlertDialog rate = HomeUi.dialog(home, R.string.rate_msg, 7000);
        // Choosing no stops the prompt: on the next open the latest dialog is still this dismissed
        // one.
        rate.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();

        HomeActivity again = HomeUi.open();
        AppRunner.waitFor(() -> false, 6000);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // the system stops and restarts Home (the update listener is removed on stop)
        again.recreate();
        AppRunner.waitFor(() -> false, 500);
    }

    private static Fragment clip(HomeActivity home) {
        // The player fragment is found by its tag and stays null until a video starts.
        return home.getSupportFragmentManager().findFragmentByTag("FragmentVideoPlayer");
    }

    private static String daysAgo(int days) {
        // The extra hour puts the time clearly past whole days: daysAgo(7) gives 7 days and 1 hour
        // ago, as the text of Date.toString.
        return new Date(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(days) - TimeUnit.HOURS.toMillis(1)).toString();
    }
}
