/*
 * Robolectric tests of the app's start, the home dashboard and its banner slider, the rotating ad
 * banners, the navigation drawer, deep links and the back button, run against a server started
 * once for the class. The tests drive a HomeActivity, obtained through HomeUi or followed from the
 * start screen. HomeUi helpers find dashboard rows and cards, wait for the top fragment or the
 * player panel state, and count banner views. Several checks read what the app stored, both in
 * shared preferences and in the Realm database. RealtimeAudioTrack is installed as a shadow for
 * every test in the class.
 */
package com.ralderex.aydym.home;

import static com.ralderex.aydym.home.HomeUi.BASE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.SwitchCompat;

import com.google.android.material.navigation.NavigationView;
import com.ralderex.aydym.AppRunner;
import com.ralderex.aydym.R;
import com.ralderex.aydym.player.RealtimeAudioTrack;
import com.ralderex.aydym.WebviewManager;
import com.ralderex.aydym.v2.activity.ChatActivity;
import com.ralderex.aydym.v2.activity.HomeActivity;
import com.ralderex.aydym.v2.activity.SettingActivity;
import com.ralderex.aydym.v2.activity.UserLoginActivity;
import com.ralderex.aydym.v2.fragments.AlbumDetailFragment;
import com.ralderex.aydym.v2.fragments.CatalogFragment;
import com.ralderex.aydym.v2.fragments.ItemsListFragment;
import com.ralderex.aydym.v2.fragments.MainArtistsTabsFragment;
import com.ralderex.aydym.v2.fragments.MainDashboardFragment;
import com.ralderex.aydym.v2.fragments.MainVideoTabsFragment;
import com.ralderex.aydym.v2.fragments.OfflineItemsFragment;
import com.ralderex.aydym.v2.fragments.PlaylistDetailFragment;
import com.ralderex.aydym.v2.fragments.ShowPremiumFragment;
import com.ralderex.aydym.v2.fragments.SongDetailFragment;
import com.ralderex.aydym.v2.realmModels.AdEventPeriod;
import com.ralderex.aydym.v2.realmModels.AdvBanner;
import com.ralderex.aydym.v2.realmModels.BannerAd;
import com.ralderex.aydym.v2.realmModels.ItemAd;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import io.realm.Realm;

/** The jobs of the start, the home dashboard, its banners, the ad banners, the drawer and the home shell. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = RealtimeAudioTrack.class)
public class HomeJobsTest {

    @BeforeClass
    public static void server() throws Exception {
        AppRunner.startServer();
    }

    @Before
    @After
    public void newProcess() throws Exception {
        HomeUi.newProcess();
    }

    @Test
    public void startAsksForNotificationsKeepsTheSettingsAndOpensTheNotificationsPage() {
        // The launch intent carries a notification's extras, a WEBVIEW_DETAIL type and a page URL.
        // The start screen has to pass them on to home.
        Intent tap = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName())
                .putExtra("type", "WEBVIEW_DETAIL").putExtra("openUrl", BASE + "/standin/page/7");
        Activity welcome = AppRunner.launch(tap, false);
        // On start the welcome screen asks for POST_NOTIFICATIONS first.
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(welcome).getLastRequestedPermission().requestedPermissions[0]);
        // The activity started so far is taken off the shadow's queue. Later checks on started
        // activities then see only newer starts.
        shadowOf(welcome).getNextStartedActivity();

        // The permission is granted in the shadow application before the callback, so a later
        // permission check agrees with the result passed in.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        welcome.onRequestPermissionsResult(1, new String[]{Manifest.permission.POST_NOTIFICATIONS},
                new int[]{PackageManager.PERMISSION_GRANTED});
        // After the result, the equalizer layout is shown.
        assertEquals(View.VISIBLE, welcome.findViewById(R.id.equalizer_lyt).getVisibility());

        // follow waits up to 15 seconds for the activity that the welcome screen starts, and it
        // must be HomeActivity.
        Activity home = AppRunner.follow(welcome, 15000);
        assertEquals(HomeActivity.class, home.getClass());
        assertTrue(welcome.isFinishing());
        // By now the settings fetched at start have been kept: an extra URL list naming the local
        // server, an audio frequency of 5, and two item ads in Realm.
        assertTrue(HomeUi.prefs().getString("extraUrlList", "").contains("127.0.0.1:18080"));
        assertEquals(5, HomeUi.prefs().getInt("audioFreq", 0));
        assertEquals(2, HomeUi.count(ItemAd.class));
        try (Realm realm = Realm.getDefaultInstance()) {
            // Banners are stored by listType. Two belong to the main screen's bottom, and the
            // first player banner has id 13.
            assertEquals(2, realm.where(AdvBanner.class).equalTo("listType", "MAIN_BOTTOM").count());
            assertEquals("13", realm.where(AdvBanner.class).equalTo("listType", "MAIN_PLAYER").findFirst().getBannerId());
        }

        // A one-element array lets the lambda keep the intent it pops, which is checked below.
        Intent[] page = new Intent[1];
        assertTrue(AppRunner.waitFor(() -> (page[0] = shadowOf(home).getNextStartedActivity()) != null, 3000));
        assertEquals(WebviewManager.class.getName(), page[0].getComponent().getClassName());
        // The notification's URL reaches WebviewManager unchanged, as the webUrl extra.
        assertEquals(BASE + "/standin/page/7", page[0].getStringExtra("webUrl"));
    }

    @Test
    public void dashboardRowsShowTheirCardsWhichOpenTheirScreens() {
        HomeActivity home = HomeUi.open();
        // Row 0 is the banner slider. swipeTo pages it to the banner identified by "8".
        HomeUi.swipeTo(HomeUi.row(home, 0).findViewById(R.id.imageSliderMain), "8");
        // card finds the card with that title in the given row and returns its view, so the card
        // in row 3 can be tapped.
        HomeUi.card(home, 1, "Bahar owazy");
        HomeUi.card(home, 2, "Aýna Meredowa");
        HomeUi.card(home, 4, "Hepdäniň iň gowulary");
        HomeUi.card(home, 5, "Bahar owazy");
        HomeUi.card(home, 6, "Pop");
        HomeUi.card(home, 7, "Gijeki aýdymy");

        // Row 3's card opens an album, and back returns to the dashboard.
        HomeUi.card(home, 3, "Ýyldyzlar").performClick();
        HomeUi.awaitTop(home, AlbumDetailFragment.class);
        home.onBackPressed();
        HomeUi.awaitTop(home, MainDashboardFragment.class);

        // Tapping a row's title layout opens that row's full list.
        HomeUi.row(home, 1).findViewById(R.id.titleLayout).performClick();
        HomeUi.awaitTop(home, ItemsListFragment.class);
        home.onBackPressed();
        // Row 11 lies further down the dashboard. Its title opens a playlist page rather than a
        // list.
        HomeUi.card(home, 11, "Bahar owazy");
        HomeUi.row(home, 11).findViewById(R.id.titleLayout).performClick();
        HomeUi.awaitTop(home, PlaylistDetailFragment.class);
    }

    @Test
    public void bannerSliderCountsViewsAndOpensTheTappedBannersScreen() {
        HomeActivity home = HomeUi.open();
        View slider = HomeUi.row(home, 0).findViewById(R.id.imageSliderMain);
        // Shown banners are counted as views, and at least two must be recorded within ten
        // seconds.
        assertTrue("views counted", AppRunner.waitFor(() -> HomeUi.viewedBannerAds() >= 2, 10000));

        // Tapping banner 1 opens a song page and records a click period with a count of one.
        HomeUi.swipeTo(slider, "1").performClick();
        HomeUi.awaitTop(home, SongDetailFragment.class);
        try (Realm realm = Realm.getDefaultInstance()) {
            AdEventPeriod click = realm.where(BannerAd.class).equalTo("id", "1").findFirst().getClickPeriods().get(0);
            assertEquals(1, click.getEventCount());
            // HomeUi checks the period's start time.
            HomeUi.assertPeriodStart(click.getEventTime());
        }
    }

    @Test
    public void adBannersRotateLeastViewedFirstAndOpenTheirTarget() {
        HomeActivity home = HomeUi.open();
        View bottom = home.findViewById(R.id.adv_img_parent);
        // Playing a song collapses the player panel, and the bottom banner is then shown.
        HomeUi.card(home, 1, "Bahar owazy").performClick();
        SlidingUpPanelLayout panel = home.findViewById(R.id.sliding_layout);
        HomeUi.awaitPanel(home, SlidingUpPanelLayout.PanelState.COLLAPSED);
        assertEquals("bottom banner", View.VISIBLE, bottom.getVisibility());
        // Banners are picked least viewed first, so banners 1 and 2 may differ by at most one
        // view.
        assertTrue("least viewed first", Math.abs(HomeUi.advViews("1") - HomeUi.advViews("2")) <= 1);

        // Expanding the player swaps the bottom banner for the player banner, and banner 3 gets at
        // least one view.
        panel.setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
        View player = home.findViewById(R.id.adv_img_player_parent);
        assertTrue("player banner", HomeUi.waitDrawn(home, () -> player.getVisibility() == View.VISIBLE, 20000));
        assertEquals(View.GONE, bottom.getVisibility());
        assertTrue(HomeUi.advViews("3") >= 1);

        home.onBackPressed();
        // Back collapses the player, and the bottom banner returns. waitDrawn allows up to 20
        // seconds.
        assertTrue(HomeUi.waitDrawn(home, () -> bottom.getVisibility() == View.VISIBLE, 20000));
        // each banner shown gets a new tap handler: the next one comes 10 s later
        View image = home.findViewById(R.id.adv_img);
        // The listener held now is compared by identity. A different one must arrive within 15 s
        // and after more than 9 s, one second of slack under the period.
        View.OnClickListener shown = shadowOf(image).getOnClickListener();
        long since = System.currentTimeMillis();
        assertTrue("rotated", AppRunner.waitFor(() -> shadowOf(image).getOnClickListener() != shown, 15000));
        assertTrue(System.currentTimeMillis() - since > 9000);
        assertTrue("least viewed first", Math.abs(HomeUi.advViews("1") - HomeUi.advViews("2")) <= 1);

        image.performClick();
        try (Realm realm = Realm.getDefaultInstance()) {
            // The tapped banner is the only bottom banner with one click period.
            AdvBanner tapped = realm.where(AdvBanner.class).equalTo("listType", "MAIN_BOTTOM").findAll().stream()
                    .filter(b -> b.getClickPeriods().size() == 1).findFirst().get();
            HomeUi.assertPeriodStart(tapped.getClickPeriods().get(0).getEventTime());
            // Its type decides the check: an ALBUM_DETAIL banner opens the album page in the app,
            // and any other must start an activity with its URL as data.
            if ("ALBUM_DETAIL".equals(tapped.getType())) {
                HomeUi.awaitTop(home, AlbumDetailFragment.class);
            } else {
                assertEquals(Uri.parse(tapped.getUrl()), shadowOf(home).getNextStartedActivity().getData());
            }
        }

        View close = home.findViewById(R.id.adv_close_btn);
        // The close button appears within five seconds. Tapping it must open the dialog with the
        // closeAdvDescription text.
        assertTrue(AppRunner.waitFor(() -> close.getVisibility() == View.VISIBLE, 5000));
        close.performClick();
        HomeUi.dialog(home, R.string.closeAdvDescription, 1000);
    }

    @Test
    public void drawerShowsTheUserAndOpensEachScreenAndKeepsDarkMode() {
        HomeActivity home = HomeUi.open();
        NavigationView nav = home.findViewById(R.id.nav_view);
        // With no sign-in, the header shows the anonymous user label and the premium item shows
        // the remove icon.
        assertEquals(home.getString(R.string.anonymUser),
                ((TextView) nav.getHeaderView(0).findViewById(R.id.userName)).getText().toString());
        ImageView premiumIcon = nav.getMenu().findItem(R.id.nav_premium).getActionView().findViewById(R.id.premium_image);
        assertEquals(R.drawable.ic_remove_circle, shadowOf(premiumIcon.getDrawable()).getCreatedFromResId());

        // Each pair is {drawer item, fragment it must put on top}. Back returns to the dashboard
        // before the next item is tried.
        Object[][] screens = {{R.id.nav_artist, MainArtistsTabsFragment.class}, {R.id.nav_allsongs, CatalogFragment.class},
                {R.id.nav_offline, OfflineItemsFragment.class}, {R.id.nav_allclips, MainVideoTabsFragment.class},
                {R.id.nav_premium, ShowPremiumFragment.class}};
        for (Object[] screen : screens) {
            nav.getMenu().performIdentifierAction((Integer) screen[0], 0);
            assertTrue(screen[1].toString(), AppRunner.waitFor(() -> ((Class<?>) screen[1]).isInstance(HomeUi.top(home)), 3000));
            home.onBackPressed();
            HomeUi.awaitTop(home, MainDashboardFragment.class);
        }
        // These items start activities instead. Liked, my playlists and my profile all lead to the
        // login screen, since nobody is signed in.
        Object[][] activities = {{R.id.nav_settings, SettingActivity.class}, {R.id.nav_chat, ChatActivity.class},
                {R.id.nav_liked, UserLoginActivity.class}, {R.id.nav_my_playlists, UserLoginActivity.class},
                {R.id.nav_my_profile, UserLoginActivity.class}};
        for (Object[] screen : activities) {
            nav.getMenu().performIdentifierAction((Integer) screen[0], 0);
            assertEquals(((Class<?>) screen[1]).getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        }

        SwitchCompat dark = nav.getMenu().findItem(R.id.night_mode).getActionView().findViewById(R.id.dark_switch);
        // Turning dark mode on must store isDarkModeOn and set AppCompat's default night mode to
        // yes. The one-second wait lets the change settle.
        dark.performClick();
        AppRunner.waitFor(() -> false, 1000);
        assertTrue(HomeUi.prefs().getBoolean("isDarkModeOn", false));
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
        // A new HomeActivity must show the switch already checked, so the setting outlives the
        // activity that changed it.
        HomeActivity again = HomeUi.open();
        NavigationView againNav = again.findViewById(R.id.nav_view);
        assertTrue(((SwitchCompat) againNav.getMenu().findItem(R.id.night_mode).getActionView().findViewById(R.id.dark_switch)).isChecked());
    }

    @Test
    public void linkOpensItsScreenAndBackClosesPlayerThenScreenThenAsksBeforeLeaving() {
        // The activity is launched with a link to album 3, and HomeUi.dashboard gives the home
        // activity the checks use.
        HomeActivity home = HomeUi.dashboard(AppRunner.launch(HomeUi.link("/album/yyldyzlar/3"), true));
        HomeUi.awaitTop(home, AlbumDetailFragment.class);
        View album = HomeUi.top(home).getView();
        // The offline switch appears once the album has loaded, so play is tapped only after that.
        assertTrue(AppRunner.waitFor(() -> album.findViewById(R.id.offline_switch).getVisibility() == View.VISIBLE, 10000));
        View play = album.findViewById(R.id.play_btn);
        SlidingUpPanelLayout panel = home.findViewById(R.id.sliding_layout);
        play.performClick();
        HomeUi.awaitPanel(home, SlidingUpPanelLayout.PanelState.COLLAPSED);
        panel.setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
        HomeUi.awaitPanel(home, SlidingUpPanelLayout.PanelState.EXPANDED);

        // The back button works in layers: the expanded player collapses first, and the album page
        // stays on top.
        home.onBackPressed();
        HomeUi.awaitPanel(home, SlidingUpPanelLayout.PanelState.COLLAPSED);
        assertTrue(HomeUi.top(home) instanceof AlbumDetailFragment);
        // The second back pops the album page to the dashboard.
        home.onBackPressed();
        HomeUi.awaitTop(home, MainDashboardFragment.class);
        // On the dashboard the first back only shows the press-again toast and keeps the activity.
        // The next back finishes it.
        home.onBackPressed();
        assertTrue(ShadowToast.showedToast(home.getString(R.string.press_again_to_close)));
        assertFalse(home.isFinishing());
        home.onBackPressed();
        assertTrue(home.isFinishing());
    }
}
