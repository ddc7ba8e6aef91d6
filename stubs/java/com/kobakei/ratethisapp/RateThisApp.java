// Stand-in for RateThisApp (com.kobakei.ratethisapp): a small working replacement written from this app's calls.
package com.kobakei.ratethisapp;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import androidx.appcompat.app.AlertDialog;

import java.util.concurrent.TimeUnit;

/**
 * Asks the user to rate the app once it has been launched often enough or installed long enough.
 * "Rate" opens the app's store page and "No" stops the asking for good; "Later" starts the count
 * again.
 */
public class RateThisApp {
    private static final String PREFERENCES_NAME = "RateThisApp";
    private static final String KEY_INSTALL_DATE = "rta_install_date";
    private static final String KEY_LAUNCH_TIMES = "rta_launch_times";
    private static final String KEY_OPT_OUT = "rta_opt_out";
    private static final String KEY_ASK_LATER_DATE = "rta_ask_later_date";

    private static Config config;
    private static Callback callback;
    private static long installDate;
    private static long askLaterDate;
    private static int launchTimes;
    private static boolean optOut;

    public static void init(Config config) {
        RateThisApp.config = config;
    }

    public static void setCallback(Callback callback) {
        RateThisApp.callback = callback;
    }

    /** Counts one launch; the first call records the install date. */
    public static void onCreate(Context context) {
        SharedPreferences preferences = preferences(context);
        SharedPreferences.Editor editor = preferences.edit();
        if (!preferences.contains(KEY_INSTALL_DATE))
            editor.putLong(KEY_INSTALL_DATE, System.currentTimeMillis());
        editor.putInt(KEY_LAUNCH_TIMES, preferences.getInt(KEY_LAUNCH_TIMES, 0) + 1);
        editor.apply();

        installDate = preferences.getLong(KEY_INSTALL_DATE, System.currentTimeMillis());
        askLaterDate = preferences.getLong(KEY_ASK_LATER_DATE, 0);
        launchTimes = preferences.getInt(KEY_LAUNCH_TIMES, 0);
        optOut = preferences.getBoolean(KEY_OPT_OUT, false);
    }

    /** Shows the dialog when it is due; true when it was shown. */
    public static boolean showRateDialogIfNeeded(Context context) {
        if (!shouldShowRateDialog())
            return false;
        showRateDialog(context);
        return true;
    }

    /** The dialog will not be shown again. */
    public static void stopRateDialog(Context context) {
        optOut = true;
        preferences(context).edit().putBoolean(KEY_OPT_OUT, true).apply();
    }

    private static boolean shouldShowRateDialog() {
        if (optOut)
            return false;
        if (launchTimes >= config.launchTimes)
            return true;
        long threshold = TimeUnit.DAYS.toMillis(config.installDays);
        long now = System.currentTimeMillis();
        return now - installDate >= threshold && now - askLaterDate >= threshold;
    }

    private static void showRateDialog(Context context) {
        new AlertDialog.Builder(context)
                .setTitle(config.titleId)
                .setMessage(config.messageId)
                .setPositiveButton(config.yesButtonId, (dialog, which) -> {
                    if (callback != null)
                        callback.onYesClicked();
                    openStorePage(context);
                    stopRateDialog(context);
                })
                .setNegativeButton(config.noButtonId, (dialog, which) -> {
                    if (callback != null)
                        callback.onNoClicked();
                    stopRateDialog(context);
                })
                .setNeutralButton(config.cancelButtonId, (dialog, which) -> {
                    if (callback != null)
                        callback.onCancelClicked();
                    askLater(context);
                })
                .setOnCancelListener(dialog -> {
                    if (callback != null)
                        callback.onCancelClicked();
                    askLater(context);
                })
                .show();
    }

    private static void openStorePage(Context context) {
        String packageName = context.getPackageName();
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
        } catch (ActivityNotFoundException e) {
            context.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
        }
    }

    /** Launches are counted from zero again, and the install days are counted from now. */
    private static void askLater(Context context) {
        launchTimes = 0;
        askLaterDate = System.currentTimeMillis();
        preferences(context).edit()
                .putInt(KEY_LAUNCH_TIMES, 0)
                .putLong(KEY_ASK_LATER_DATE, askLaterDate)
                .apply();
    }

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    /** When the dialog is due, and the texts it shows. */
    public static class Config {
        private final int installDays;
        private final int launchTimes;
        /**
         * Text ids that are never set stay 0 in this stub and go to the dialog unchanged.
         * RateThisApp instead falls back to its own built-in strings.
         */
        private int titleId;
        private int messageId;
        private int yesButtonId;
        private int noButtonId;
        private int cancelButtonId;

        /** Due after installDays days or launchTimes launches, whichever comes first. */
        public Config(int installDays, int launchTimes) {
            this.installDays = installDays;
            this.launchTimes = launchTimes;
        }

        public void setTitle(int stringId) {
            titleId = stringId;
        }

        public void setMessage(int stringId) {
            messageId = stringId;
        }

        public void setYesButtonText(int stringId) {
            yesButtonId = stringId;
        }

        public void setNoButtonText(int stringId) {
            noButtonId = stringId;
        }

        public void setCancelButtonText(int stringId) {
            cancelButtonId = stringId;
        }
    }

    public interface Callback {
        void onYesClicked();

        void onNoClicked();

        void onCancelClicked();
    }
}
