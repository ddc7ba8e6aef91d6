package com.ralderex.aydym.browse;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.navigation.NavigationView;
import com.ralderex.aydym.AppRunner;
import com.ralderex.aydym.R;
import com.ralderex.aydym.v2.models.Song;
import com.ralderex.aydym.v2.services.MediaPlayerService;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Steps the browse tests share: Home from the launcher, the drawer, the screen on top, lists, taps, menus. */
final class Browse {
    static final String SERVER = "http://127.0.0.1:18080";

    private Browse() {
    }

    /** Starts the app from its launcher and waits for Home, then scrolls once down its dashboard rows. */
    static FragmentActivity home() {
        FragmentActivity home = (FragmentActivity) AppRunner.follow(AppRunner.launch(), 15000);
        RecyclerView rows = home.findViewById(R.id.main_recycler_view);
        wait(() -> rows.getAdapter() != null && rows.getAdapter().getItemCount() > 0, "the dashboard");
        for (int i = 0; i < rows.getAdapter().getItemCount(); i++) {
            rows.scrollToPosition(i);
            AppRunner.waitFor(() -> false, 300);
        }
        rows.scrollToPosition(0);
        idle();
        return home;
    }

    static void wait(BooleanSupplier condition, String what) {
        if (!AppRunner.waitFor(condition, 15000)) throw new AssertionError("timed out waiting for " + what);
    }

    static void idle() {
        AppRunner.waitFor(() -> false, 300);
    }

    static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /** A file the app keeps in its "profile" folder (artist and video types). */
    static File kept(String name) {
        return new File(RuntimeEnvironment.getApplication().getDir("profile", Context.MODE_PRIVATE), name);
    }

    static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    /** Chooses an item of the drawer menu. */
    static void drawer(Activity home, int id) {
        ((NavigationView) home.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(id, 0);
        idle();
    }

    /** The back key. */
    static void back(Activity a) {
        a.onBackPressed();
        idle();
    }

    /** The fragment on top of Home's content, once it is resumed and of the given class. */
    @SuppressWarnings("unchecked")
    static <T extends Fragment> T top(FragmentActivity a, Class<T> type) {
        Fragment[] f = new Fragment[1];
        wait(() -> {
            f[0] = null;
            for (Fragment each : a.getSupportFragmentManager().getFragments()) {
                if (each.getId() == R.id.content_main) f[0] = each;
            }
            return type.isInstance(f[0]) && f[0].isResumed() && f[0].getView() != null;
        }, type.getSimpleName());
        return (T) f[0];
    }

    /** The page a tabbed screen (ViewPager with its own fragments) shows now: its resumed child. */
    static View current(Fragment parent) {
        View[] v = new View[1];
        wait(() -> {
            v[0] = null;
            for (Fragment child : parent.getChildFragmentManager().getFragments()) {
                if (child.isResumed()) v[0] = child.getView();
            }
            return v[0] != null;
        }, "the current page");
        return v[0];
    }

    /** Page i of a ViewPager2 (the types tabs), once it is laid out. */
    static View page(ViewPager2 pager, int i) {
        View[] v = new View[1];
        wait(() -> (v[0] = ((RecyclerView) pager.getChildAt(0)).getLayoutManager().findViewByPosition(i)) != null, "page " + i);
        return v[0];
    }

    /** The list with the given id inside root, once it holds n rows (and, after a moment, no more). */
    static RecyclerView rows(View root, int id, int n) {
        RecyclerView list = root.findViewById(id);
        wait(() -> list.getAdapter() != null && list.getAdapter().getItemCount() >= n, n + " rows");
        idle();
        assertEquals(n, list.getAdapter().getItemCount());
        return list;
    }

    /** The shown view whose text is exactly text, or null. */
    static View text(View v, String text) {
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText()) && v.isShown()) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = text(((ViewGroup) v).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    static boolean shows(View root, String text) {
        return AppRunner.waitFor(() -> text(root, text) != null, 10000);
    }

    /** Taps the clickable view (card, row, title) around the shown text. */
    static void tap(View root, String text) {
        View[] v = new View[1];
        wait(() -> (v[0] = text(root, text)) != null, "\"" + text + "\"");
        View c = v[0];
        while (!c.isClickable()) c = (View) c.getParent();
        c.performClick();
        idle();
    }

    /** Scrolls down the list, row by row, to the text and taps it. */
    static void tapIn(RecyclerView list, String text) {
        tapIn(list, text, text);
    }

    /** Scrolls down the list to the row titled title and taps the text in that row. */
    static void tapIn(RecyclerView list, String title, String text) {
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            list.scrollToPosition(i);
            View[] found = new View[1];
            if (AppRunner.waitFor(() -> (found[0] = text(list, title)) != null, 400)) {
                View row = found[0];
                while (row.getParent() != list) row = (View) row.getParent();
                tap(row, text);
                return;
            }
        }
        throw new AssertionError("no \"" + title + "\" in the list");
    }

    /** Chooses an item of the menu in the screen's toolbar. */
    static void menu(Fragment screen, int id) {
        Toolbar toolbar = screen.getView().findViewById(R.id.toolbar);
        wait(() -> toolbar.getMenu().findItem(id) != null, "the menu item");
        toolbar.getMenu().performIdentifierAction(id, 0);
        idle();
    }

    /** Chooses an item of the popup menu on screen. */
    static void popup(int id) {
        ListView list = list(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView());
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((android.view.MenuItem) list.getAdapter().getItem(i)).getItemId() == id) {
                list.performItemClick(null, i, list.getAdapter().getItemId(i));
                idle();
                return;
            }
        }
        throw new AssertionError("no such popup item");
    }

    private static ListView list(View v) {
        if (v instanceof ListView) return (ListView) v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            ListView found = list(((ViewGroup) v).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    /** The text the app handed to the share chooser it opened last. */
    static String shared(Activity home) {
        Intent chooser = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    /** Names of the songs queued in the player service. */
    static List<String> queue(Activity home) {
        MediaPlayerService player = (MediaPlayerService) AppRunner.service(new ComponentName(home, MediaPlayerService.class)).get();
        List<String> names = new ArrayList<>();
        if (player.getSongArrayList() != null) for (Song s : player.getSongArrayList()) names.add(s.getName());
        return names;
    }
}
