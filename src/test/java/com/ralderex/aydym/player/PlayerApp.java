package com.ralderex.aydym.player;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.support.v4.media.session.MediaSessionCompat;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.exoplayer2.ExoPlayer;
import com.ralderex.aydym.AppRunner;
import com.ralderex.aydym.R;
import com.ralderex.aydym.v2.realmModels.ListenPeriod;
import com.ralderex.aydym.v2.services.MediaPlayerService;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import io.realm.Realm;

import org.json.JSONObject;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Steps the player tests share: Home from the launcher, taps on what the user sees, the player service. */
final class PlayerApp {

    private PlayerApp() {
    }

    static Activity home() {
        return AppRunner.follow(AppRunner.launch(), 15000);
    }

    static MediaPlayerService service(Context context) {
        return (MediaPlayerService) AppRunner.service(new ComponentName(context, MediaPlayerService.class)).get();
    }

    static ExoPlayer player(Context context) {
        return service(context).getPlayerInstance();
    }

    static SharedPreferences prefs(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    /** The id of the song the player is on. */
    static String playing(Context context) {
        ExoPlayer player = player(context);
        return player.getCurrentMediaItem() == null ? null : player.getCurrentMediaItem().mediaId;
    }

    /**
     * The queue item the player's media session marks as playing (Robolectric's controllers read
     * the session's playback state but not its queue).
     */
    static MediaSessionCompat.QueueItem sessionItem(Context context) {
        MediaSessionCompat session = ReflectionHelpers.getField(service(context), "mediaSession");
        long active = session.getController().getPlaybackState().getActiveQueueItemId();
        List<MediaSessionCompat.QueueItem> queue = ReflectionHelpers.getField(ReflectionHelpers.getField(session, "mImpl"), "mQueue");
        for (MediaSessionCompat.QueueItem item : queue) if (item.getQueueId() == active) return item;
        return null;
    }

    /**
     * Waits as AppRunner.waitFor does while the screen is drawn as the system draws it: each view
     * computes its scroll, so animations such as the player panel's slide advance.
     */
    static boolean await(Activity activity, BooleanSupplier condition, long timeoutMs) {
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

    /** Waits for a shown view with that text under the view rootId and taps it (or its nearest clickable parent). */
    static void tap(Activity activity, int rootId, String text) {
        View v = shown(activity, rootId, text);
        while (!v.isClickable()) v = (View) v.getParent();
        v.performClick();
    }

    /** The start of the six-hour period (0, 6, 12 or 18 o'clock) we are in. */
    static long periodStart() {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, c.get(Calendar.HOUR_OF_DAY) / 6 * 6);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    /** Opens a playlist from Home's row of playlists. */
    static void openPlaylist(Activity home, String name) {
        RecyclerView rows = home.findViewById(R.id.main_recycler_view);
        assertTrue(await(home, () -> rows.getAdapter() != null && rows.getAdapter().getItemCount() > 4, 10000));
        rows.scrollToPosition(4);
        tap(home, R.id.content_main, name);
    }

    /** The screen on top of Home's content. */
    static View screen(Activity home) {
        ViewGroup content = home.findViewById(R.id.content_main);
        return content.getChildAt(content.getChildCount() - 1);
    }

    /** Opens the playlist "Gijeki owazlar" from Home and plays its 12-second song "Altyn aýdymy" (id 132). */
    static void playLongSong(Activity home) {
        openPlaylist(home, "Gijeki owazlar");
        assertTrue(await(home, () -> find(screen(home), "Altyn aýdymy") != null, 10000));
        tap(home, R.id.content_main, "Altyn aýdymy");
        assertTrue("playing " + playing(home), await(home, () -> "132".equals(playing(home)) && player(home).isPlaying(), 20000));
    }

    /** The listens the app has counted, as rows of the current period. */
    static int listenPeriods() {
        try (Realm realm = Realm.getDefaultInstance()) {
            return (int) realm.where(ListenPeriod.class).count();
        }
    }

    /** Expands the player panel by tapping the mini player. */
    static void expand(Activity home) {
        SlidingUpPanelLayout panel = home.findViewById(R.id.sliding_layout);
        assertTrue(await(home, () -> panel.getPanelState() == SlidingUpPanelLayout.PanelState.COLLAPSED, 10000));
        page(home).findViewById(R.id.mini_player).performClick();
        assertTrue(await(home, () -> panel.getPanelState() == SlidingUpPanelLayout.PanelState.EXPANDED, 15000));
    }

    /** Waits for a shown view with that text under the view rootId. */
    static View shown(Activity activity, int rootId, String text) {
        View[] found = new View[1];
        assertTrue(text + " shown", await(activity, () -> (found[0] = find(activity.findViewById(rootId), text)) != null, 10000));
        return found[0];
    }

    /** Scrolls the list that shows the text to the item at position, as a finger would. */
    static void scrollList(Activity activity, String text, int position) {
        View v = shown(activity, R.id.content_main, text);
        while (!(v instanceof RecyclerView)) v = (View) v.getParent();
        ((RecyclerView) v).scrollToPosition(position);
    }

    /** Chooses an item of the popup menu shown now. */
    static void choose(int itemId) {
        AppRunner.waitFor(() -> false, 100);
        Object global = ReflectionHelpers.callStaticMethod(ReflectionHelpers.loadClass(
                PlayerApp.class.getClassLoader(), "android.view.WindowManagerGlobal"), "getInstance");
        List<View> roots = ReflectionHelpers.getField(global, "mViews");
        ListView menu = menuIn(roots.get(roots.size() - 1));
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            if (((MenuItem) menu.getAdapter().getItem(i)).getItemId() == itemId) menu.performItemClick(null, i, 0);
        }
        AppRunner.waitFor(() -> false, 200);
    }

    private static ListView menuIn(View v) {
        if (v instanceof ListView) return (ListView) v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            ListView found = menuIn(((ViewGroup) v).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    /** The server's answer to a GET, as another client sees it. */
    static JSONObject server(String path) throws Exception {
        try (InputStream in = new URL("http://127.0.0.1:18080" + path).openStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    static View find(View v, String text) {
        if (!v.isShown()) return null;
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = find(((ViewGroup) v).getChildAt(i), text);
                if (f != null) return f;
            }
        }
        return null;
    }

    /** The player page (mini and expanded player) the pager shows. */
    static View page(Activity home) {
        ViewPager2 pager = home.findViewById(R.id.viewPagerCurrentSong);
        RecyclerView.ViewHolder holder = ((RecyclerView) pager.getChildAt(0)).findViewHolderForAdapterPosition(pager.getCurrentItem());
        return holder == null ? null : holder.itemView;
    }

    /** The text the shown player page has in the view with that id. */
    static String pageText(Activity home, int id) {
        View page = page(home);
        return page == null ? null : ((TextView) page.findViewById(id)).getText().toString();
    }
}
