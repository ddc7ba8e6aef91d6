package com.ralderex.aydym.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.databinding.DataBindingUtil;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.navigation.NavigationView;
import com.ralderex.aydym.AppRunner;
import com.ralderex.aydym.R;
import com.ralderex.aydym.databinding.ItemMainBannerBinding;
import com.ralderex.aydym.server.Users;
import com.ralderex.aydym.v2.activity.HomeActivity;
import com.ralderex.aydym.v2.models.Banner;
import com.ralderex.aydym.v2.fragments.ItemsListFragment;
import com.ralderex.aydym.v2.realmModels.AdvBanner;
import com.ralderex.aydym.v2.realmModels.BannerAd;
import com.ralderex.aydym.v2.realmModels.OfflineSong;
import com.smarteist.autoimageslider.SliderView;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import io.realm.Realm;
import io.realm.RealmObject;

import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.Collection;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** What the home tests share: opening Home from the launcher and reading its dashboard. */
final class HomeUi {
    static final String BASE = "http://127.0.0.1:18080";

    private HomeUi() {
    }

    /** The launcher opens the welcome screen, which opens Home; returns once the dashboard shows rows. */
    static HomeActivity open() {
        return dashboard(AppRunner.follow(AppRunner.launch(), 15000));
    }

    static HomeActivity dashboard(Activity activity) {
        HomeActivity home = (HomeActivity) activity;
        assertTrue("dashboard rows", AppRunner.waitFor(() -> rows(home) != null && rows(home).getChildCount() > 0, 15000));
        return home;
    }

    static RecyclerView rows(Activity home) {
        return home.findViewById(R.id.main_recycler_view);
    }

    /** Scrolls the dashboard to a row and returns the row's view once it is bound. */
    static View row(Activity home, int position) {
        RecyclerView rows = rows(home);
        rows.scrollToPosition(position);
        assertTrue("row " + position, AppRunner.waitFor(() -> rows.findViewHolderForAdapterPosition(position) != null, 5000));
        return rows.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Waits until a card row shows the named card and returns that card's view. */
    static View card(Activity home, int position, String name) {
        View[] card = new View[1];
        assertTrue("card " + name + " in row " + position, AppRunner.waitFor(() -> {
            RecyclerView cards = row(home, position).findViewById(R.id.horizontal_recycler_view);
            for (int i = 0; i < cards.getChildCount(); i++) {
                if (text(cards.getChildAt(i)).contains(name)) card[0] = cards.getChildAt(i);
            }
            return card[0] != null;
        }, 10000));
        return card[0];
    }

    static String text(View view) {
        StringBuilder out = new StringBuilder();
        if (view instanceof TextView) out.append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) out.append(text(((ViewGroup) view).getChildAt(i)));
        }
        return out.toString();
    }

    static Fragment top(FragmentActivity home) {
        return home.getSupportFragmentManager().findFragmentById(R.id.content_main);
    }

    /** Waits until the screen on top of Home's content is of that kind. */
    static void awaitTop(FragmentActivity home, Class<? extends Fragment> screen) {
        assertTrue(screen.getSimpleName(), AppRunner.waitFor(() -> screen.isInstance(top(home)), 5000));
    }

    /** Waits, drawing the screen, until the player panel has settled in that state. */
    static void awaitPanel(Activity home, SlidingUpPanelLayout.PanelState state) {
        SlidingUpPanelLayout panel = home.findViewById(R.id.sliding_layout);
        assertTrue(state.name(), waitDrawn(home, () -> panel.getPanelState() == state, 20000));
    }

    static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /** The profile state the app keeps for a premium user (no server grants premium). */
    static void premium() {
        prefs().edit().putString("profileType", "PREMIUM").commit();
    }

    static long count(Class<? extends RealmObject> type) {
        try (Realm realm = Realm.getDefaultInstance()) {
            return realm.where(type).count();
        }
    }

    static long viewedBannerAds() {
        try (Realm realm = Realm.getDefaultInstance()) {
            return realm.where(BannerAd.class).findAll().stream().filter(ad -> ad.getViewPeriods().size() > 0).count();
        }
    }

    /** Views counted for a settings banner (its list entry id). */
    static int advViews(String id) {
        try (Realm realm = Realm.getDefaultInstance()) {
            return realm.where(AdvBanner.class).equalTo("id", id).findFirst().getViewCountLocal();
        }
    }

    /** Swipes the banner slider until it shows the banner of that id, and returns the page. */
    static View swipeTo(View slider, String bannerId) {
        ViewPager pager = (ViewPager) ((ViewGroup) slider).getChildAt(0);
        View[] shown = new View[1];
        // The slider's own cycling is held meanwhile: a cycle step between two swipes would skip a page.
        ((SliderView) slider).stopAutoCycle();
        try {
            for (int i = 0; i < 30; i++) {
                AppRunner.waitFor(() -> (shown[0] = shownPage(pager)) != null, 1000);
                Banner banner = shown[0] == null ? null : ((ItemMainBannerBinding) DataBindingUtil.getBinding(shown[0])).getItem();
                if (banner != null && bannerId.equals(banner.getId())) return shown[0];
                pager.setCurrentItem(pager.getCurrentItem() + 1, false);
            }
        } finally {
            ((SliderView) slider).startAutoCycle();
        }
        throw new AssertionError("no banner " + bannerId);
    }

    private static View shownPage(ViewPager pager) {
        for (int c = 0; c < pager.getChildCount(); c++) {
            View page = pager.getChildAt(c);
            if (page.getWidth() > 0 && page.getLeft() == pager.getScrollX()) return page;
        }
        return null;
    }

    /** Counts are kept per period: the start of the local 00, 06, 12 or 18 o'clock block now running. */
    static void assertPeriodStart(long eventTime) {
        Calendar start = Calendar.getInstance();
        start.setTimeInMillis(eventTime);
        assertEquals(0, start.get(Calendar.HOUR_OF_DAY) % 6);
        assertEquals(0, start.get(Calendar.MINUTE) + start.get(Calendar.SECOND) + start.get(Calendar.MILLISECOND));
        long age = System.currentTimeMillis() - eventTime;
        assertTrue(age >= 0 && age < TimeUnit.HOURS.toMillis(6));
    }

    /** A link to the server's site, as the browser hands it to the app that opens it. */
    static Intent link(String path) {
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse(BASE + path));
        ResolveInfo app = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(link, 0);
        return link.setClassName(app.activityInfo.packageName, app.activityInfo.name);
    }

    /** Waits as AppRunner.waitFor does, drawing every frame: each drawn view computes its scroll (animations advance). */
    static boolean waitDrawn(Activity activity, BooleanSupplier condition, long timeoutMs) {
        return AppRunner.waitFor(() -> {
            computeScroll(activity.getWindow().getDecorView());
            return condition.getAsBoolean();
        }, timeoutMs);
    }

    private static void computeScroll(View view) {
        view.computeScroll();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) computeScroll(((ViewGroup) view).getChildAt(i));
        }
    }

    /**
     * Each test is a new process: AppCompat's list of live activities starts empty and the night
     * mode at its default, so a theme change recreates no activity of an earlier test.
     */
    static void newProcess() throws ReflectiveOperationException {
        Field delegates = AppCompatDelegate.class.getDeclaredField("sActivityDelegates");
        delegates.setAccessible(true);
        ((Collection<?>) delegates.get(null)).clear();
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
    }

    /** The latest dialog, once one showing this message is up. */
    static AlertDialog dialog(Activity activity, int message, long timeoutMs) {
        String text = activity.getString(message);
        assertTrue(text, AppRunner.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && text.equals(((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString()), timeoutMs));
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** The user opens the first row's full list and saves its first song for offline listening. */
    static void saveFirstSong(HomeActivity home) {
        row(home, 1).findViewById(R.id.titleLayout).performClick();
        awaitTop(home, ItemsListFragment.class);
        RecyclerView songs = top(home).getView().findViewById(R.id.recyclerView);
        assertTrue(AppRunner.waitFor(() -> songs.getChildCount() > 0, 10000));
        songs.getChildAt(0).findViewById(R.id.offlineLayout).performClick();
        confirmIfAsked();
        assertTrue("kept for offline", AppRunner.waitFor(() -> count(OfflineSong.class) == 1, 5000));
        home.onBackPressed();
    }

    /** Off Wi-Fi the app asks before a download: the user agrees. */
    static void confirmIfAsked() {
        AppRunner.waitFor(() -> false, 200);
        if (ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing()) {
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        }
    }

    /** An account the server already has (registered and confirmed elsewhere). */
    static void createAccount(String username, String password) throws Exception {
        post("/api/account/register", "{\"username\":\"" + username + "\",\"password\":\"" + password + "\"}");
        post("/api/account/confirm", "{\"email\":\"" + username + "\",\"code\":\"" + Users.confirmationCode(username) + "\"}");
    }

    private static void post(String path, String json) throws Exception {
        HttpURLConnection http = (HttpURLConnection) new URL(BASE + path).openConnection();
        http.setRequestMethod("POST");
        http.setDoOutput(true);
        http.getOutputStream().write(json.getBytes(StandardCharsets.UTF_8));
        assertEquals(200, http.getResponseCode());
    }

    /** The user signs in from the drawer's profile item and comes back to Home. */
    static void signIn(HomeActivity home, String username, String password) {
        NavigationView nav = home.findViewById(R.id.nav_view);
        nav.getMenu().performIdentifierAction(R.id.nav_my_profile, 0);
        Activity login = AppRunner.follow(home, 5000);
        ((TextView) login.findViewById(R.id.userName)).setText(username);
        ((TextView) login.findViewById(R.id.userPassword)).setText(password);
        login.findViewById(R.id.loginBtn).performClick();
        assertTrue("signed in", AppRunner.waitFor(() -> username.equals(prefs().getString("username", null)), 10000));
        login.onBackPressed();
        AppRunner.returnResult(home, login);
    }
}
