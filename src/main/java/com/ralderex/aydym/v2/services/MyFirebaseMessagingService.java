/*
 * Handles Firebase Cloud Messaging: a refreshed registration token is stored in default shared
 * preferences under "firebaseId", and each incoming message becomes a local notification that
 * opens HomeActivity. Title and body come from the message's notification part when present,
 * otherwise from the data payload, using the "Ru" keys when the app language is Russian. With an
 * iconUrl in the payload, getImage loads the picture with Glide and arms a seven-second fallback
 * that posts a text-only notification. showNotification builds the channel, intent and style,
 * posts under a fixed id and logs an analytics event.
 */
package com.ralderex.aydym.v2.services;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;
import androidx.preference.PreferenceManager;

import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.ralderex.aydym.R;
import com.ralderex.aydym.v2.activity.HomeActivity;
import com.ralderex.aydym.v2.utils.Utils;
import com.ralderex.utils.GlideApp;
import com.yariksoffice.lingver.Lingver;

import java.util.Map;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    @Override
    public void onNewToken(String s) {
        super.onNewToken(s);

        Utils.log("Refreshed token");

        // The token is only written to local preferences here.
        sendRegistrationToServer(s);
    }

    private void sendRegistrationToServer(String token) {
        // apply() writes the preference asynchronously and does not report failure.
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
        editor.putString("firebaseId", token);
        editor.apply();
    }


    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Utils.log("onMessageReceived");
        Utils.log("message getData: " + remoteMessage.getData());
        Utils.log("message getNotification: " + remoteMessage.getNotification());

        Map payload = remoteMessage.getData();
        RemoteMessage.Notification notification = remoteMessage.getNotification();

        try {
            String title;
            String body;

            if (notification != null) {
                title = notification.getTitle();
                body = notification.getBody();
            } else {
                // A missing key leaves title or body null, and the notification is still posted
                // with that null text.
                if (Lingver.getInstance().getLanguage().equalsIgnoreCase("ru")) {
                    title = (String) payload.get("titleRu");
                    body = (String) payload.get("bodyRu");
                } else {
                    title = (String) payload.get("title");
                    body = (String) payload.get("body");
                }
            }

            Utils.log("image url: " + payload.get("iconUrl"));

            // Without an iconUrl the text-only notification is posted at once.
            if (payload.get("iconUrl") == null) {
                showNotification(title, body, payload, null);
            } else {
                getImage(title, body, payload);
            }


        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void getImage(String title, String body, Map payload) {
        // Each message gets its own fallback if the image does not arrive in time
        final boolean[] imageShown = {false};

        GlideApp.with(getApplicationContext())
                .asBitmap()
                .load(payload.get("iconUrl"))
                .into(new CustomTarget<Bitmap>() {
                    @Override
                    public void onResourceReady(@NonNull Bitmap bitmap, @Nullable Transition<? super Bitmap> transition) {
                        Utils.log("bitmap downloaded");
                        // Set before posting, so the fallback finds it true if it runs after the
                        // image arrived.
                        imageShown[0] = true;
                        showNotification(title, body, payload, bitmap);
                    }

                    @Override
                    public void onLoadCleared(@Nullable Drawable placeholder) {

                    }
                });

        // Show the notification without an image if the download takes too long
        Handler handler;
        handler = new Handler(Looper.getMainLooper());
        // After 7000 ms on the main thread, the text notification is posted if no image has
        // arrived; an image arriving later is still posted under the same id 1000 and replaces it.
        handler.postDelayed(() -> {
            if (!imageShown[0]) {
                showNotification(title, body, payload, null);
            }
        }, 7 * 1000);
    }

    private void showNotification(String title, String body, Map payload, Bitmap bitmap) {
        Intent intent = new Intent(getApplicationContext(), HomeActivity.class);
        // Extras are copied straight from the payload; an absent key puts a null extra.
        intent.putExtra("type", (String) payload.get("type"));
        intent.putExtra("id", (String) payload.get("id"));
        intent.putExtra("pageUrl", (String) payload.get("openUrl"));
        intent.putExtra("title", (String) payload.get("title"));
        intent.putExtra("titleRu", (String) payload.get("titleRu"));

        NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
        bigTextStyle.bigText(body);

        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
        stackBuilder.addNextIntentWithParentStack(intent);

        // Request code 0 with FLAG_UPDATE_CURRENT means each new notification overwrites the
        // extras of the one shared PendingIntent for HomeActivity, so the latest message's extras
        // win.
        PendingIntent resultPendingIntent =
                stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Uri notificationSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        String channelId = "101";
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Channels exist only on API 26 and above; recreating an existing channel does not change
        // its importance or vibration settings.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new
                    NotificationChannel(channelId, "Notification", NotificationManager.IMPORTANCE_MAX);

            notificationChannel.enableLights(true);
            // Pattern: no delay, vibrate 1000 ms, pause 500 ms, vibrate 1000 ms.
            notificationChannel.setVibrationPattern(new long[]{0, 1000, 500, 1000});
            notificationChannel.enableVibration(true);
            notificationChannel.setShowBadge(false);

            if (notificationManager != null)
                notificationManager.createNotificationChannel(notificationChannel);
        }

        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(this, channelId)
                        .setSmallIcon(R.mipmap.app_icon)
                        .setContentTitle(title)
                        .setAutoCancel(true)
                        .setSound(notificationSound)
                        .setContentText(body)
                        .setContentIntent(resultPendingIntent)
                        .setWhen(System.currentTimeMillis())
                        .setPriority(NotificationCompat.PRIORITY_MAX);

        // The picture style is used only when a bitmap exists and the payload has no "onlyMessage"
        // key at all, whatever that key's value.
        if (bitmap != null && !payload.containsKey("onlyMessage")) {
            Utils.log("Notification only text");
            notificationBuilder.setLargeIcon(bitmap);

            NotificationCompat.BigPictureStyle bigPictureStyle = new NotificationCompat.BigPictureStyle();
            bigPictureStyle.bigPicture(bitmap);
            // Clearing the large icon in the expanded view keeps the picture from showing twice.
            bigPictureStyle.bigLargeIcon((Bitmap) null);
            notificationBuilder.setStyle(bigPictureStyle);
        } else {
            notificationBuilder.setStyle(bigTextStyle);
        }

        if (notificationManager != null) {
            // The fixed id 1000 makes each new message replace the previous one.
            notificationManager.notify(1000, notificationBuilder.build());

            FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(getApplicationContext());
            Bundle logBundle = new Bundle();
            if (title != null) {
                logBundle.putString("title", title);
            }

            // The event name records whether a bitmap was supplied.
            if (bitmap != null) {
                mFirebaseAnalytics.logEvent("notification_shown_foreground_image", logBundle);
            } else {
                mFirebaseAnalytics.logEvent("notification_shown_foreground", logBundle);
            }
        }
    }

}
