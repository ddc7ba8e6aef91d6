/*
 * Holds the shared steps for the likes tests. One set drives a Robolectric Home activity and polls
 * AppRunner.waitFor until fragments, rows, popup menus or dialogs appear. The other makes HTTP
 * calls straight to the test server. signedInHome links the two: it registers and confirms an
 * account over HTTP, logs in through the login screen, and waits for the username the app saves in
 * default shared preferences. server then reuses the token_type and access_token the app saved, so
 * tests can read the server's view of that same user. Many UI steps end with a wait whose
 * condition is always false, which simply lasts its full timeout.
 */
package com.ralderex.aydym.likes;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;
import com.ralderex.aydym.AppRunner;
import com.ralderex.aydym.R;
import com.ralderex.aydym.v2.fragments.ItemsListFragment;
import com.ralderex.aydym.v2.fragments.MainDashboardFragment;
import com.ralderex.aydym.v2.fragments.SelectPlaylistFragment;

import org.json.JSONObject;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/** Steps the likes tests share: a signed-in user on Home, the drawer, lists, menus and the server's view. */
final class LikesRunner {

    /**
     * Loopback base that call prefixes to each path; it must match where the test server listens.
     */
    private static final String SERVER = "http://127.0.0.1:18080";
    /**
     * Counter shared by all calls, used to make each new username distinct.
     */
    private static final AtomicInteger users = new AtomicInteger();

    private LikesRunner() {
    }

    /** Opens the app from its launcher and follows it to Home. */
    static Activity home() {
        return AppRunner.follow(AppRunner.launch(), 15000);
    }

    /** Home with a new user signed in through the login screen (password login), back on the dashboard. */
    static Activity signedInHome() throws Exception {
        Activity home = home();
        // The counter plus nanoTime keeps names distinct across calls within a run.
        String name = "likes" + users.incrementAndGet() + "." + System.nanoTime() + "@test.example";
        // The account exists and is confirmed before login, so the login screen only needs the
        // username and password.
        createAccount(name, "secret1");

        // With no user signed in, the my-profile item leads to the login screen, which follow
        // waits for and returns.
        drawer(home, R.id.nav_my_profile);
        Activity login = AppRunner.follow(home, 5000);
        ((TextView) login.findViewById(R.id.userName)).setText(name);
        ((TextView) login.findViewById(R.id.userPassword)).setText("secret1");
        login.findViewById(R.id.loginBtn).performClick();
        // Sign-in is detected through the username the app saves in default shared preferences,
        // not through the UI.
        assertTrue("signed in", AppRunner.waitFor(() -> name.equals(prefs(home).getString("username", null)), 10000));
        // Back leaves the login screen. The wait for isFinishing is not asserted; it only gives
        // Home time to return.
        login.onBackPressed();
        AppRunner.waitFor(login::isFinishing, 2000);
        return home;
    }

    /** An account made earlier: registered, then confirmed with the code the server sent. */
    private static void createAccount(String name, String password) throws Exception {
        call("POST", "/api/account/register", "{\"username\":\"" + name + "\",\"password\":\"" + password + "\"}", null);
        // The confirmation code comes from a static confirmationCode method of the server's Users
        // class, loaded by name and called by reflection with the username.
        Method code = Class.forName("com.ralderex.aydym.server.Users").getDeclaredMethod("confirmationCode", String.class);
        code.setAccessible(true);
        // The confirm request sends the username as the email field.
        call("POST", "/api/account/confirm", "{\"email\":\"" + name + "\",\"code\":\"" + code.invoke(null, name) + "\"}", null);
    }

    static SharedPreferences prefs(Activity a) {
        return PreferenceManager.getDefaultSharedPreferences(a);
    }

    /** The server's answer to the signed-in user's request (as from another of the user's devices). */
    static JSONObject server(Activity a, String method, String path) throws Exception {
        // The header is token_type, a space, then access_token; a missing value becomes an empty
        // string on its side of the space.
        return new JSONObject(call(method, path, null,
                prefs(a).getString("token_type", "") + " " + prefs(a).getString("access_token", "")));
    }

    private static String call(String method, String path, String json, String auth) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(SERVER + path).openConnection();
        c.setRequestMethod(method);
        if (auth != null) c.setRequestProperty("authorization", auth);
        if (json != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = c.getOutputStream()) {
                out.write(json.getBytes(StandardCharsets.UTF_8));
            }
        }
        // For status 400 and above, getInputStream would throw, so the error stream is read
        // instead and error bodies come back as text. A null stream yields an empty string.
        try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            if (in != null) in.transferTo(bytes);
            return bytes.toString(StandardCharsets.UTF_8);
        }
    }

    /** Taps an item of the dashboard's drawer. */
    static void drawer(Activity home, int itemId) {
        NavigationView nav = home.findViewById(R.id.nav_view);
        // Runs the item's action directly, as a tap on it would, without opening the drawer first.
        nav.getMenu().performIdentifierAction(itemId, 0);
        AppRunner.waitFor(() -> false, 300);
    }

    /** Taps the toolbar's up arrow. */
    static void up(Activity a) {
        // Sends android.R.id.home as a menu selection, the id the toolbar's up arrow uses.
        shadowOf(a).clickMenuItem(android.R.id.home);
        AppRunner.waitFor(() -> false, 300);
    }

    /** Waits for a fragment of that type to be shown and returns the newest one. */
    @SuppressWarnings("unchecked")
    static <T extends Fragment> T shown(Activity a, Class<T> type) {
        // A one-element array lets the lambda hand out the fragment it found.
        Object[] found = new Object[1];
        assertTrue(type.getSimpleName() + " shown", AppRunner.waitFor(() -> {
            found[0] = find(((FragmentActivity) a).getSupportFragmentManager().getFragments(), type);
            // A fragment counts as shown only once its view exists, so callers can use getView
            // right away.
            return found[0] != null && ((T) found[0]).getView() != null;
        }, 5000));
        return (T) found[0];
    }

    private static Fragment find(List<Fragment> list, Class<?> type) {
        // Scans from the end, so the most recently added match wins. Each added fragment is
        // checked first, then its child fragments depth-first, before earlier entries.
        for (int i = list.size() - 1; i >= 0; i--) {
            Fragment f = list.get(i);
            if (type.isInstance(f) && f.isAdded()) return f;
            // Children of a fragment that is not added are skipped.
            Fragment child = f.isAdded() ? find(f.getChildFragmentManager().getFragments(), type) : null;
            if (child != null) return child;
        }
        return null;
    }

    static RecyclerView list(Fragment f) {
        return f.getView().findViewById(R.id.recyclerView);
    }

    /** The row at position once the list holds more than minCount rows, scrolled into view. */
    static View row(RecyclerView list, int position, int minCount) {
        // minCount is exclusive: row(list, 0, 5) needs at least six rows and row(list, 39, 39)
        // needs forty.
        assertTrue("rows loaded", AppRunner.waitFor(() -> list.getAdapter() != null
                && list.getAdapter().getItemCount() > minCount, 10000));
        // Scrolling first lets the layout bind that position; an unbound off-screen row has no
        // view holder, so the wait below would time out.
        list.scrollToPosition(position);
        View[] row = new View[1];
        assertTrue("row bound", AppRunner.waitFor(() -> {
            RecyclerView.ViewHolder h = list.findViewHolderForAdapterPosition(position);
            row[0] = h == null ? null : h.itemView;
            return row[0] != null;
        }, 5000));
        return row[0];
    }

    static int count(RecyclerView list) {
        // Returns zero before an adapter is attached, so it can be polled before the list loads.
        return list.getAdapter() == null ? 0 : list.getAdapter().getItemCount();
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** Whether the heart the view shows is the filled one (the liked state). */
    static boolean filledHeart(View heart) {
        // Compares the resource the image's drawable was created from with favorite_filled; any
        // other drawable counts as not liked.
        return shadowOf(((ImageView) heart).getDrawable()).getCreatedFromResId() == R.drawable.favorite_filled;
    }

    /** The dashboard's row with that title. */
    static View dashboardRow(Activity home, String title) {
        RecyclerView dash = shown(home, MainDashboardFragment.class).getView().findViewById(R.id.main_recycler_view);
        View[] found = new View[1];
        AppRunner.waitFor(() -> {
            // Searches only the first nine dashboard rows. Each row call requires more than five
            // rows and asserts, so a missing row fails the test instead of returning false.
            for (int i = 0; i < 9; i++) {
                View row = row(dash, i, 5);
                TextView t = row.findViewById(R.id.title);
                // The assignment inside the return stores the row and makes the lambda return
                // true.
                if (t != null && title.contentEquals(t.getText())) return (found[0] = row) != null;
            }
            return false;
        }, 10000);
        // waitFor's result is ignored, and this null check gives the failure a message that names
        // the title.
        if (found[0] == null) throw new AssertionError("no dashboard row " + title);
        return found[0];
    }

    /** From the dashboard, opens the full list of the "new songs" row. */
    static RecyclerView songs(Activity home) {
        // Tapping the row's title area opens that row's full list in an ItemsListFragment.
        dashboardRow(home, "Täze aýdymlar").findViewById(R.id.titleLayout).performClick();
        return list(shown(home, ItemsListFragment.class));
    }

    /** Whether the popup menu shown now offers the item. */
    static boolean offered(int itemId) {
        return menuItem(itemId) >= 0;
    }

    /** Chooses an item of the popup menu shown now. */
    static void choose(int itemId) {
        int position = menuItem(itemId);
        assertTrue("menu offers item", position >= 0);
        // Clicks the item by its position in the popup's list, passing null as the view.
        menuList().performItemClick(null, position, 0);
        AppRunner.waitFor(() -> false, 200);
    }

    /**
     * Position of the item in the popup list, or -1 when the item is absent.
     */
    private static int menuItem(int itemId) {
        ListView list = menuList();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((MenuItem) list.getAdapter().getItem(i)).getItemId() == itemId) return i;
        }
        return -1;
    }

    private static ListView menuList() {
        // Short wait so that a just-opened popup is attached before the window roots are read.
        AppRunner.waitFor(() -> false, 100);
        // Reads the root views of all windows from WindowManagerGlobal by reflection, because a
        // popup menu's list lives in its own window rather than the activity's.
        Object global = ReflectionHelpers.callStaticMethod(ReflectionHelpers.loadClass(
                LikesRunner.class.getClassLoader(), "android.view.WindowManagerGlobal"), "getInstance");
        List<View> roots = ReflectionHelpers.getField(global, "mViews");
        // Scans backwards so the most recent window is tried first; it fails if no window holds a
        // menu list.
        for (int i = roots.size() - 1; i >= 0; i--) {
            ListView list = listIn(roots.get(i));
            if (list != null) return list;
        }
        throw new AssertionError("no popup menu shown");
    }

    private static ListView listIn(View v) {
        // A ListView counts as a popup menu only if it has items and its first item is a MenuItem.
        if (v instanceof ListView && ((ListView) v).getAdapter() != null
                && ((ListView) v).getAdapter().getCount() > 0 && ((ListView) v).getAdapter().getItem(0) instanceof MenuItem) {
            return (ListView) v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                ListView found = listIn(((ViewGroup) v).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Presses the positive button of the alert shown now. */
    static void yes() {
        Dialog d = ShadowDialog.getLatestDialog();
        assertNotNull(d);
        // The dialog may be either the AndroidX or the platform AlertDialog, and each type has its
        // own getButton.
        if (d instanceof androidx.appcompat.app.AlertDialog) {
            ((androidx.appcompat.app.AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        } else {
            ((android.app.AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        }
        AppRunner.waitFor(() -> false, 200);
    }

    /** Types a name into the playlist-name dialog shown now and taps save. */
    static Dialog typeName(String name) {
        // Expects the latest dialog to contain the name and save_btn views, with no null check.
        Dialog d = ShadowDialog.getLatestDialog();
        ((TextView) d.findViewById(R.id.name)).setText(name);
        d.findViewById(R.id.save_btn).performClick();
        AppRunner.waitFor(() -> false, 200);
        return d;
    }

    /** From a song row's menu, adds the song to a new playlist of that name; waits for the sheet to close. */
    static void addToNewPlaylist(Activity home, View row, String name) {
        row.findViewById(R.id.more).performClick();
        choose(R.id.action_add_to_playlist);
        // Choosing add-to-playlist opens SelectPlaylistFragment. The test waits until fab_add is
        // visible before tapping it.
        SelectPlaylistFragment sheet = shown(home, SelectPlaylistFragment.class);
        View add = sheet.getView().findViewById(R.id.fab_add);
        assertTrue(AppRunner.waitFor(() -> add.getVisibility() == View.VISIBLE, 5000));
        add.performClick();
        typeName(name);
        // Returns only after the sheet has been removed, so the caller's next step no longer sees
        // it.
        assertTrue("sheet closed", AppRunner.waitFor(() -> !sheet.isAdded(), 5000));
    }
}
