package com.ralderex.aydym.offline;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;
import com.ralderex.aydym.AppRunner;
import com.ralderex.aydym.R;
import com.google.android.exoplayer2.MediaItem;
import com.ralderex.aydym.v2.fragments.AlbumDetailFragment;
import com.ralderex.aydym.v2.realmModels.OfflineSong;
import com.ralderex.aydym.v2.services.MediaPlayerService;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import io.realm.Realm;

/** Steps the offline tests share: Home from the launcher, the phone's network, taps, the tray and the store. */
final class Offline {
    private static final int NOTIFICATION_ID = 525;

    private Offline() {
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Starts the app from its launcher and waits for Home with its dashboard rows. */
    static FragmentActivity home() {
        FragmentActivity home = (FragmentActivity) AppRunner.follow(AppRunner.launch(), 15000);
        RecyclerView rows = home.findViewById(R.id.main_recycler_view);
        await(() -> rows.getAdapter() != null && rows.getAdapter().getItemCount() > 0, "dashboard");
        return home;
    }

    static void await(BooleanSupplier condition, String what) {
        if (!AppRunner.waitFor(condition, 30000)) throw new AssertionError("timed out waiting for " + what);
    }

    static void idle(long ms) {
        AppRunner.waitFor(() -> false, ms);
    }

    /** The host's part: which network the phone is on, and whether it is connected yet. */
    static void network(int type, boolean connected) {
        NetworkInfo info = ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED
                        : NetworkInfo.DetailedState.CONNECTING, type, 0, true,
                connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.CONNECTING);
        shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(info);
    }

    static void wifi() {
        network(ConnectivityManager.TYPE_WIFI, true);
    }

    static void mobile() {
        network(ConnectivityManager.TYPE_MOBILE, true);
    }

    static void noNetwork() {
        shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }

    /** The profile state the app keeps for a premium user (the stand-in server never grants it). */
    static void premium() {
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putString("profileType", "PREMIUM").commit();
    }

    static void drawer(Activity home, int id) {
        ((NavigationView) home.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(id, 0);
        idle(300);
    }

    /** The fragment on top of Home's content, once it is resumed and of the given class. */
    @SuppressWarnings("unchecked")
    static <T extends Fragment> T top(FragmentActivity a, Class<T> type) {
        Fragment[] f = new Fragment[1];
        await(() -> {
            List<Fragment> all = a.getSupportFragmentManager().getFragments();
            f[0] = all.isEmpty() ? null : all.get(all.size() - 1);
            return type.isInstance(f[0]) && f[0].isResumed() && f[0].getView() != null;
        }, type.getSimpleName());
        return (T) f[0];
    }

    /** Scrolls the dashboard to its albums row and opens the album shown with that name. */
    static AlbumDetailFragment album(FragmentActivity home, String name) {
        return card(home, 3, name, AlbumDetailFragment.class);
    }

    /** Scrolls the dashboard to a row and opens the card shown with that name. */
    static <T extends Fragment> T card(FragmentActivity home, int row, String name, Class<T> page) {
        tapCard(home, row, name);
        return top(home, page);
    }

    static void tapCard(FragmentActivity home, int row, String name) {
        RecyclerView rows = home.findViewById(R.id.main_recycler_view);
        rows.scrollToPosition(row);
        View[] v = new View[1];
        await(() -> rows.findViewHolderForAdapterPosition(row) != null
                && (v[0] = find(rows.findViewHolderForAdapterPosition(row).itemView, name)) != null, "\"" + name + "\"");
        click(v[0]);
    }

    /** The switch on a page's header that keeps the whole album or playlist on the phone. */
    static SwitchCompat keep(Fragment page) {
        return page.getView().findViewById(R.id.offline_switch);
    }

    static MediaPlayerService player() {
        return (MediaPlayerService) AppRunner.service(new ComponentName(app(), MediaPlayerService.class)).get();
    }

    /** The files or addresses of the songs the player has queued. */
    static List<String> queue() {
        List<String> uris = new ArrayList<>();
        for (int i = 0; i < player().getPlayerInstance().getMediaItemCount(); i++) {
            uris.add(player().getPlayerInstance().getMediaItemAt(i).localConfiguration.uri.toString());
        }
        return uris;
    }

    /** The file or address the player has loaded for the song it is on. */
    static String playing() {
        MediaItem item = player().getPlayerInstance().getCurrentMediaItem();
        return item == null ? null : item.localConfiguration.uri.toString();
    }

    static View find(View v, String text) {
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText()) && v.isShown()) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = find(((ViewGroup) v).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Taps the clickable view that shows text (the card or row around it). */
    static void tap(View root, String text) {
        View[] v = new View[1];
        await(() -> (v[0] = find(root, text)) != null, "\"" + text + "\"");
        click(v[0]);
    }

    private static void click(View v) {
        while (!v.isClickable()) v = (View) v.getParent();
        v.performClick();
        idle(300);
    }

    /** The song list of a page, once it shows n rows. */
    static RecyclerView songs(Fragment page, int n) {
        RecyclerView list = page.getView().findViewById(R.id.recyclerView);
        await(() -> list.getAdapter() != null && list.getAdapter().getItemCount() >= n && list.getChildCount() >= n, n + " songs");
        return list;
    }

    /** Taps the offline switch of a song row; returns the switch. */
    static SwitchCompat toggle(RecyclerView songs, int position) {
        View row = row(songs, position);
        row.findViewById(R.id.offlineLayout).performClick();
        idle(200);
        return row.findViewById(R.id.offline_switch);
    }

    static View row(RecyclerView songs, int position) {
        songs.scrollToPosition(position);
        await(() -> songs.findViewHolderForAdapterPosition(position) != null, "row " + position);
        return songs.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Chooses an item of the popup menu on screen. */
    static void popup(int id) {
        View content = shadowOf(app()).getLatestPopupWindow().getContentView();
        ListView list = content instanceof ListView ? (ListView) content : (ListView) ((ViewGroup) content).getChildAt(0);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((MenuItem) list.getAdapter().getItem(i)).getItemId() == id) {
                list.performItemClick(null, i, list.getAdapter().getItemId(i));
                idle(300);
                return;
            }
        }
        throw new AssertionError("no such popup item");
    }

    static void answer(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        idle(200);
    }

    static void ok() {
        answer(DialogInterface.BUTTON_POSITIVE);
    }

    /** Where the song stands in the app's offline store: its status, or null when it is not kept. */
    static String status(String id) {
        try (Realm realm = Realm.getDefaultInstance()) {
            OfflineSong song = realm.where(OfflineSong.class).equalTo("id", id).findFirst();
            return song == null ? null : song.getDownloadStatus();
        }
    }

    static String path(String id) {
        try (Realm realm = Realm.getDefaultInstance()) {
            return realm.where(OfflineSong.class).equalTo("id", id).findFirst().getSongPath();
        }
    }

    /** The bytes the stand-in server serves at url. */
    static byte[] served(String url) throws IOException {
        try (InputStream in = new URL(url).openStream()) {
            return in.readAllBytes();
        }
    }

    static boolean downloaded(String... ids) {
        for (String id : ids) {
            if (!"DOWNLOADED".equals(status(id))) return false;
        }
        return true;
    }

    /** The download notification in the tray as the user sees it, or null. */
    static View notification() {
        Notification n = shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(NOTIFICATION_ID);
        return n == null ? null : n.contentView.apply(app(), new FrameLayout(app()));
    }

    static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }
}
