package com.ralderex.aydym.push;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.work.ListenableWorker;
import androidx.work.WorkInfo;
import androidx.work.WorkerParameters;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.model.WorkSpec;
import androidx.work.impl.utils.WorkForegroundUpdater;
import androidx.work.impl.utils.WorkProgressUpdater;

import com.ralderex.aydym.AppRunner;
import com.ralderex.aydym.R;

import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.FutureTask;

/** The device's and the outside world's part in the push, statistics and chat tests. */
final class Jobs {

    private Jobs() {
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * A new process on a device whose ANDROID_ID is devId: WorkManager starts afresh from the app's
     * Configuration.Provider, then the launcher opens the app and it goes on to Home.
     */
    static Activity home(String devId) throws Exception {
        Settings.Secure.putString(app().getContentResolver(), Settings.Secure.ANDROID_ID, devId);
        for (String name : new String[]{"sDelegatedInstance", "sDefaultInstance"}) {
            Field field = WorkManagerImpl.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        }
        return AppRunner.follow(AppRunner.launch(), 15000);
    }

    /** Google Play services' part: a high-priority FCM data message reaches the app's FCM receiver. */
    static void push(String... keysAndValues) {
        Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE")
                .setPackage(app().getPackageName())
                .addFlags(Intent.FLAG_RECEIVER_FOREGROUND)
                .putExtra("from", "1029384756");
        for (int i = 0; i < keysAndValues.length; i += 2) {
            message.putExtra(keysAndValues[i], keysAndValues[i + 1]);
        }
        app().sendBroadcast(message);
    }

    /** The app's notification shown in the tray (the app always posts under id 1000). */
    static Notification shownNotification() {
        return shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1000);
    }

    /** Scrolls Home's dashboard to the row at position and taps its card that shows name. */
    static void tapCard(Activity home, int position, String name) {
        RecyclerView rows = home.findViewById(R.id.main_recycler_view);
        rows.scrollToPosition(position);
        View[] card = new View[1];
        if (!AppRunner.waitFor(() -> rows.findViewHolderForAdapterPosition(position) != null
                && (card[0] = card(rows.findViewHolderForAdapterPosition(position).itemView, name)) != null, 10000)) {
            throw new AssertionError("no card " + name);
        }
        card[0].performClick();
    }

    private static View card(View root, String name) {
        if (root instanceof RecyclerView) {
            for (int i = 0; i < ((RecyclerView) root).getChildCount(); i++) {
                View item = ((RecyclerView) root).getChildAt(i);
                TextView title = item.findViewById(R.id.name);
                if (title != null && name.contentEquals(title.getText())) return item;
            }
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = card(((ViewGroup) root).getChildAt(i), name);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Whether a view under root that the user can see shows text. */
    static boolean shows(View root, String text) {
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText()) && root.isShown()) return true;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                if (shows(((ViewGroup) root).getChildAt(i), text)) return true;
            }
        }
        return false;
    }

    /** A request to the stand-in server from outside the app, with an optional JSON body; returns the response body. */
    static String http(String method, String path, String json) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:18080" + path).openConnection();
        c.setRequestMethod(method);
        if (json != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json");
            c.getOutputStream().write(json.getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** The support side answers in the chat of user (a devId or a user name). */
    static void support(String user, String text) throws Exception {
        http("POST", "/standin/support?user=" + URLEncoder.encode(user, "UTF-8") + "&text=" + URLEncoder.encode(text, "UTF-8"), null);
    }

    /** The stored state of the app's unique periodic work, read on WorkManager's own task thread. */
    static WorkSpec enqueued(String uniqueName) throws Exception {
        WorkManagerImpl wm = WorkManagerImpl.getInstance(app());
        WorkInfo info = wm.getWorkInfosForUniqueWork(uniqueName).get().get(0);
        FutureTask<WorkSpec> spec = new FutureTask<>(() -> wm.getWorkDatabase().workSpecDao().getWorkSpec(info.getId().toString()));
        wm.getWorkTaskExecutor().executeOnBackgroundThread(spec);
        return spec.get();
    }

    /**
     * WorkManager's part when the unique work is due: it makes the worker its spec names through the
     * configured factory, with the parameters it gives every worker, in the given context, and
     * starts it.
     */
    static ListenableWorker.Result runWork(String uniqueName, Context context) throws Exception {
        WorkManagerImpl wm = WorkManagerImpl.getInstance(app());
        WorkSpec spec = enqueued(uniqueName);
        WorkInfo info = wm.getWorkInfosForUniqueWork(uniqueName).get().get(0);
        WorkerParameters parameters = new WorkerParameters(info.getId(), spec.input, info.getTags(), new WorkerParameters.RuntimeExtras(),
                spec.runAttemptCount, wm.getConfiguration().getExecutor(), wm.getWorkTaskExecutor(),
                wm.getConfiguration().getWorkerFactory(),
                new WorkProgressUpdater(wm.getWorkDatabase(), wm.getWorkTaskExecutor()),
                new WorkForegroundUpdater(wm.getWorkDatabase(), wm.getProcessor(), wm.getWorkTaskExecutor()));
        ListenableWorker worker = wm.getConfiguration().getWorkerFactory()
                .createWorkerWithDefaultFallback(context, spec.workerClassName, parameters);
        return worker.startWork().get();
    }
}
