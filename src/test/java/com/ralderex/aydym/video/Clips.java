package com.ralderex.aydym.video;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.motion.widget.MotionLayout;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.test.platform.app.InstrumentationRegistry;

import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ui.PlayerView;
import com.ralderex.aydym.AppRunner;
import com.ralderex.aydym.R;
import com.ralderex.aydym.databinding.ItemMainBannerBinding;
import com.ralderex.aydym.server.Users;
import com.ralderex.aydym.v2.services.MediaPlayerService;
import com.ralderex.fragment.FragmentVideoPlayer;
import com.smarteist.autoimageslider.SliderView;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

/** Steps the clip tests share: Home, its cards, the clip player over it, the user's account. */
final class Clips {

    static final String SERVER = "http://127.0.0.1:18080";
    private static final Canvas SCREEN = new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));
    private static int users;

    private Clips() {
    }

    /** The app opened from its launcher, on Home with the dashboard loaded. */
    static Activity home() {
        Activity home = AppRunner.follow(AppRunner.launch(), 15000);
        RecyclerView rows = home.findViewById(R.id.main_recycler_view);
        assertTrue("dashboard", AppRunner.waitFor(() -> rows.getAdapter() != null && rows.getAdapter().getItemCount() > 5, 10000));
        return home;
    }

    /** Scrolls Home's dashboard, as a user does, to the row titled title. */
    static View row(Activity home, String title) {
        RecyclerView rows = home.findViewById(R.id.main_recycler_view);
        View[] row = new View[1];
        int[] next = {0};
        assertTrue(title + " row", AppRunner.waitFor(() -> {
            for (int i = 0; i < rows.getChildCount(); i++) {
                TextView text = rows.getChildAt(i).findViewById(R.id.title);
                if (text != null && title.contentEquals(text.getText())) row[0] = rows.getChildAt(i);
            }
            if (row[0] == null) rows.scrollToPosition(next[0]++ % rows.getAdapter().getItemCount());
            return row[0] != null;
        }, 10000));
        return row[0];
    }

    /** Taps the card named name in Home's dashboard row titled title. */
    static void tapCard(Activity home, String title, String name) {
        View row = row(home, title);
        View[] card = new View[1];
        assertTrue(name + " card", AppRunner.waitFor(() -> (card[0] = named(row, name)) != null, 10000));
        card[0].performClick();
    }

    /** Swipes the banner slider of Home's first row, as a user does, to the banner bannerId and taps it. */
    static void tapBanner(Activity home, String bannerId) {
        RecyclerView rows = home.findViewById(R.id.main_recycler_view);
        rows.scrollToPosition(0);
        SliderView[] slider = new SliderView[1];
        assertTrue("banners", AppRunner.waitFor(() -> rows.findViewHolderForAdapterPosition(0) != null
                && (slider[0] = rows.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.imageSliderMain)) != null
                && slider[0].getChildCount() > 0, 10000));
        View[] page = new View[1];
        int[] next = {0};
        assertTrue("banner " + bannerId, AppRunner.waitFor(() -> {
            slider[0].setCurrentPagePosition(next[0]++);
            return (page[0] = banner(slider[0], bannerId)) != null && page[0].hasOnClickListeners();
        }, 5000));
        page[0].performClick();
    }

    private static View banner(View root, String id) {
        ViewDataBinding binding = DataBindingUtil.getBinding(root);
        if (binding instanceof ItemMainBannerBinding && ((ItemMainBannerBinding) binding).getItem() != null
                && id.equals(((ItemMainBannerBinding) binding).getItem().getId())) return root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = banner(((ViewGroup) root).getChildAt(i), id);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Scrolls the list listId under root, as a user does, to its card named name and taps it. */
    static void tap(View root, int listId, String name) {
        RecyclerView list = root.findViewById(listId);
        View[] card = new View[1];
        int[] next = {0};
        assertTrue(name + " card", AppRunner.waitFor(() -> {
            if ((card[0] = named(list, name)) != null) return true;
            if (list.getAdapter() != null && list.getAdapter().getItemCount() > 0) {
                list.scrollToPosition(next[0]++ % list.getAdapter().getItemCount());
            }
            return false;
        }, 10000));
        card[0].performClick();
    }

    /** The list item under root whose name shows text. */
    static View named(View root, String text) {
        if (root instanceof RecyclerView) {
            RecyclerView list = (RecyclerView) root;
            for (int i = 0; i < list.getChildCount(); i++) {
                TextView name = list.getChildAt(i).findViewById(R.id.name);
                if (name != null && text.contentEquals(name.getText())) return list.getChildAt(i);
            }
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = named(((ViewGroup) root).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The shown fragment of that type, among the activity's fragments and theirs. */
    static <T extends Fragment> T fragment(Activity a, Class<T> type) {
        Object[] found = new Object[1];
        assertTrue(type.getSimpleName(), AppRunner.waitFor(() -> (found[0] = find(((FragmentActivity) a).getSupportFragmentManager(), type)) != null, 5000));
        return type.cast(found[0]);
    }

    private static Fragment find(FragmentManager fm, Class<?> type) {
        for (Fragment f : fm.getFragments()) {
            if (type.isInstance(f) && f.getView() != null) return f;
            Fragment child = f.isAdded() ? find(f.getChildFragmentManager(), type) : null;
            if (child != null) return child;
        }
        return null;
    }

    static FragmentVideoPlayer clip(Activity home) {
        return (FragmentVideoPlayer) ((FragmentActivity) home).getSupportFragmentManager().findFragmentByTag("FragmentVideoPlayer");
    }

    /** The clip player's view once Home shows it. */
    static View clipView(Activity home) {
        assertTrue("clip player", AppRunner.waitFor(() -> clip(home) != null && clip(home).getView() != null, 5000));
        return clip(home).getView();
    }

    /** The ExoPlayer of the player view under root, or null when none plays. */
    static Player player(View root) {
        return ((PlayerView) root.findViewById(R.id.video_view)).getPlayer();
    }

    /** Waits until the player under root plays the media under path (its HLS manifest loaded). */
    static Player playing(View root, String path) {
        Player[] p = new Player[1];
        assertTrue(path + " plays", AppRunner.waitFor(() -> (p[0] = player(root)) != null
                && p[0].getCurrentMediaItem() != null
                && p[0].getCurrentMediaItem().localConfiguration.uri.toString().contains(path)
                && p[0].getPlaybackState() == Player.STATE_READY && p[0].getCurrentManifest() != null, 10000));
        return p[0];
    }

    /** The music player of the app's media service. */
    static Player music() {
        return ((MediaPlayerService) AppRunner.service(new ComponentName(RuntimeEnvironment.getApplication(),
                MediaPlayerService.class)).get()).getPlayerInstance();
    }

    /** Lets time pass with the screen drawn every tick, as the display does (MotionLayout moves on draw). */
    static boolean shown(Activity a, BooleanSupplier condition, long ms) {
        return AppRunner.waitFor(() -> {
            a.getWindow().getDecorView().draw(SCREEN);
            return condition.getAsBoolean();
        }, ms);
    }

    /** Waits for the clip player's layout to settle in state (R.id.collapsed, expanded or fullscreen). */
    static boolean inState(Activity home, View clip, int state) {
        MotionLayout layout = clip.findViewById(R.id.root_motion_layout);
        return shown(home, () -> layout.getCurrentState() == state && layout.getProgress() % 1f == 0f, 3000);
    }

    /** Whether top is drawn over under: below their common parent, top's branch comes later. */
    static boolean covers(View top, View under) {
        for (View a = top; a.getParent() instanceof ViewGroup; a = (View) a.getParent()) {
            for (View b = under; b.getParent() instanceof ViewGroup; b = (View) b.getParent()) {
                if (a.getParent() == b.getParent()) {
                    ViewGroup parent = (ViewGroup) a.getParent();
                    return a.isShown() && parent.indexOfChild(a) > parent.indexOfChild(b);
                }
            }
        }
        return false;
    }

    /** Whether the dialog shown last shows text. */
    static boolean dialogShows(String text) {
        return ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && shows(ShadowDialog.getLatestDialog().getWindow().getDecorView(), text);
    }

    private static boolean shows(View root, String text) {
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) return true;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                if (shows(((ViewGroup) root).getChildAt(i), text)) return true;
            }
        }
        return false;
    }

    /** Presses a button of the dialog shown last. */
    static void answer(int button) {
        assertTrue("dialog", AppRunner.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing(), 3000));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        AppRunner.waitFor(() -> false, 100);
    }

    /** Chooses the item shown as text in the list of the dialog shown last. */
    static void choose(String text) {
        assertTrue("list dialog", AppRunner.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ((AlertDialog) ShadowDialog.getLatestDialog()).getListView() != null, 3000));
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (text.equals(String.valueOf(list.getAdapter().getItem(i)))) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                return;
            }
        }
        throw new AssertionError("no " + text + " to choose");
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The link a user opens from outside the app, resolved by the system to the activity that takes it. */
    static Intent link(String url) {
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        view.setComponent(view.resolveActivity(RuntimeEnvironment.getApplication().getPackageManager()));
        return view;
    }

    /** The system's part when a singleTop activity on top is started again: pause, new intent, resume. */
    static void newIntent(Activity activity) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertTrue("started again", intent != null && intent.getComponent().getClassName().equals(activity.getClass().getName()));
        Instrumentation ins = InstrumentationRegistry.getInstrumentation();
        ins.callActivityOnPause(activity);
        ins.callActivityOnNewIntent(activity, intent);
        // As the system resumes it: through performResume, so its lifecycle reaches RESUMED again.
        ReflectionHelpers.callInstanceMethod(Activity.class, activity, "performResume",
                ReflectionHelpers.ClassParameter.from(boolean.class, false),
                ReflectionHelpers.ClassParameter.from(String.class, "newIntent"));
    }

    /** The system's part when the user leaves an activity (home key, another app): it is paused. */
    static void pause(Activity activity) {
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(activity);
    }

    /** Signs a new user in on the login screen that from opened (an account made earlier on the server). */
    static void signIn(Activity from) throws Exception {
        String name = "clips" + (++users) + "." + System.nanoTime() + "@test.example";
        call("POST", "/api/account/register", "{\"username\":\"" + name + "\",\"password\":\"secret1\"}", null);
        call("POST", "/api/account/confirm", "{\"email\":\"" + name + "\",\"code\":\"" + Users.confirmationCode(name) + "\"}", null);
        Activity login = AppRunner.follow(from, 5000);
        ((TextView) login.findViewById(R.id.userName)).setText(name);
        ((TextView) login.findViewById(R.id.userPassword)).setText("secret1");
        login.findViewById(R.id.loginBtn).performClick();
        assertTrue("signed in", AppRunner.waitFor(() -> name.equals(PreferenceManager.getDefaultSharedPreferences(from).getString("username", null)), 10000));
        login.onBackPressed();
    }

    /** What the server answers the signed-in user for a GET of path. */
    static String server(Activity a, String path) throws Exception {
        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(a);
        return call("GET", path, null, p.getString("token_type", "") + " " + p.getString("access_token", ""));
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
        try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            if (in != null) in.transferTo(bytes);
            return bytes.toString(StandardCharsets.UTF_8);
        }
    }
}
