package com.ralderex.aydym;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.ralderex.aydym.server.StandInServer;
import com.sun.net.httpserver.HttpServer;
import com.ralderex.aydym.v2.services.DownloadService;
import com.ralderex.aydym.v2.services.MediaPlayerService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

/** Runs the app as a user does: the stand-in server, the launcher intent, the activities it starts. */
public final class AppRunner {

    /** The app's services as the system runs them: created on bind or start, one instance each. */
    private static final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private static int startId;

    private AppRunner() {
    }

    public static void startServer() throws Exception {
        StandInServer.start();
    }

    /** Until closed, the server gives this answer to every request whose path starts with path. */
    public static AutoCloseable answer(String path, int code, String json) {
        return answer(path, code, json, 0);
    }

    /** As answer(path, code, json), each answer held back delayMs, as from a slow server. */
    public static AutoCloseable answer(String path, int code, String json, long delayMs) {
        HttpServer http = ReflectionHelpers.getStaticField(StandInServer.class, "http");
        http.createContext(path, ex -> {
            try {
                Thread.sleep(delayMs);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            byte[] body = json.getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "application/json");
            ex.sendResponseHeaders(code, body.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        });
        return () -> http.removeContext(path);
    }

    /** Lets the main looper and the app's own threads run until the condition holds. */
    public static boolean waitFor(BooleanSupplier condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
            deliverStartedServices();
            if (condition.getAsBoolean()) return true;
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                return false;
            }
        }
        return false;
    }

    /** Starts the launcher activity from the launcher intent, the notification permission granted. */
    public static Activity launch() {
        return launch(RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName()), true);
    }

    /**
     * Starts the app from another entry as launch() does: a tray notification's tap (the launcher intent with
     * its extras) or a link (a VIEW intent); without the grant the welcome screen asks for the permission.
     */
    public static Activity launch(Intent intent, boolean notificationsGranted) {
        endProcess();
        hostBinding(MediaPlayerService.class);
        hostBinding(DownloadService.class);
        if (notificationsGranted) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        }
        return start(intent);
    }

    @SuppressWarnings("unchecked")
    public static Activity start(Intent intent) {
        try {
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
            controllers.put(controller.get(), controller);
            return controller.get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** The activities started here, with their lifecycle controllers. */
    private static final Map<Activity, ActivityController<? extends Activity>> controllers = new java.util.WeakHashMap<>();

    /**
     * The system's part when an activity started for a result has finished: the starter comes back
     * (stop, result, restart, resume) and the finished one is destroyed.
     */
    public static void returnResult(Activity starter, Activity finished) {
        if (!finished.isFinishing()) throw new AssertionError(finished.getClass().getSimpleName() + " has not finished");
        ActivityController<? extends Activity> under = controllers.get(starter);
        ActivityController<? extends Activity> top = controllers.remove(finished);
        under.pause().stop();
        top.pause();
        shadowOf(starter).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
        under.restart().resume();
        top.stop().destroy();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The system's part of bindService for an app service: it creates the service and hands over its binder. */
    private static void hostBinding(Class<? extends Service> type) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), type);
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                intent, intent.getComponent(), service(intent.getComponent()).get().onBind(intent));
    }

    @SuppressWarnings("unchecked")
    public static ServiceController<? extends Service> service(ComponentName name) {
        return services.computeIfAbsent(name.getClassName(), className -> {
            try {
                return Robolectric.buildService((Class<? extends Service>) Class.forName(className)).create();
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
        });
    }

    /** The system's part of startService: the intent reaches the service's onStartCommand. */
    private static void deliverStartedServices() {
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            service(intent.getComponent()).withIntent(intent).startCommand(0, ++startId);
        }
    }

    /** The system's part when the app's process ends: its services are destroyed, and the next bind or start creates new ones. */
    public static void endProcess() {
        for (ServiceController<? extends Service> s : services.values()) s.destroy();
        services.clear();
    }

    /** Waits for the activity to start another one and starts it the way the system would. */
    public static Activity follow(Activity from, long timeoutMs) {
        Intent[] next = new Intent[1];
        if (!waitFor(() -> (next[0] = shadowOf(from).getNextStartedActivity()) != null, timeoutMs)) {
            throw new AssertionError(from.getClass().getSimpleName() + " started no activity");
        }
        return start(next[0]);
    }

    /** Saves the activity's screen as a PNG under target/. */
    public static File screenshot(Activity activity, String name) throws Exception {
        View decor = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File file = new File("target", name + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
