// Stand-in for Fetch2 (com.tonyodev.fetch2): a small working replacement written from this app's calls.
package com.tonyodev.fetch2;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import java.io.File;

/**
 * Shows one notification per download: its progress while it runs, then whether it completed or
 * failed. A cancelled or removed download loses its notification.
 */
public abstract class DefaultFetchNotificationManager {
    private static final String CHANNEL_ID = "fetch_notification_channel";

    private final Context context;
    private final NotificationManager notificationManager;

    public DefaultFetchNotificationManager(Context context) {
        this.context = context.getApplicationContext();
        notificationManager = (NotificationManager) this.context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager.createNotificationChannel(
                    new NotificationChannel(CHANNEL_ID, "Downloads", NotificationManager.IMPORTANCE_LOW));
        }
    }

    /** The Fetch instance that owns the downloads of the given namespace. */
    public abstract Fetch getFetchInstanceForNamespace(String namespace);

    void postDownloadUpdate(Download download) {
        // The notification has no action buttons and no group summary, unlike Fetch2's class,
        // which adds pause, resume and cancel actions and groups notifications by group id.
        // Nothing here calls getFetchInstanceForNamespace, which Fetch2 uses to act on those
        // buttons.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setContentTitle(new File(download.getFile()).getName())
                .setOnlyAlertOnce(true);
        switch (download.status) {
            case ADDED:
            case QUEUED:
                builder.setSmallIcon(android.R.drawable.stat_sys_download)
                        .setContentText(download.waitingNetwork ? "Waiting for network" : "Queued")
                        .setProgress(0, 0, true)
                        .setOngoing(true);
                break;
            case DOWNLOADING:
                int progress = download.getProgress();
                builder.setSmallIcon(android.R.drawable.stat_sys_download)
                        .setContentText(progress < 0 ? "Downloading" : progress + "%")
                        .setProgress(100, Math.max(progress, 0), progress < 0)
                        .setOngoing(true);
                break;
            case COMPLETED:
                builder.setSmallIcon(android.R.drawable.stat_sys_download_done)
                        .setContentText("Download complete")
                        .setAutoCancel(true);
                break;
            case FAILED:
                builder.setSmallIcon(android.R.drawable.stat_notify_error)
                        .setContentText("Download failed")
                        .setAutoCancel(true);
                break;
            default:
                notificationManager.cancel(download.getId());
                return;
        }
        notificationManager.notify(download.getId(), builder.build());
    }
}
