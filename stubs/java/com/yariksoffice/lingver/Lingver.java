// Stand-in for Lingver (com.yariksoffice.lingver): a small working replacement written from this app's calls.
package com.yariksoffice.lingver;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentCallbacks;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;

import java.util.Locale;

/**
 * Keeps the app language chosen in the app, apart from the device language. The language is
 * stored in SharedPreferences, so it survives a restart, and is applied to the application and to
 * every activity as it is created.
 */
public final class Lingver {
    private static final String PREFERENCES_NAME = "lingver_preferences";
    private static final String KEY_LANGUAGE = "language";

    private static Lingver instance;

    private final Application application;
    private final SharedPreferences preferences;
    private final String defaultLanguage;

    private Lingver(Application application, String defaultLanguage) {
        this.application = application;
        this.preferences = application.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        this.defaultLanguage = defaultLanguage;
    }

    /**
     * To be called once from Application.onCreate. The stored language wins over defaultLanguage,
     * which is used until a language has been set.
     */
    public static Lingver init(Application application, String defaultLanguage) {
        Lingver lingver = new Lingver(application, defaultLanguage);
        instance = lingver;
        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                lingver.apply(activity);
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });
        // A device configuration change resets the application's resources to the device locale.
        application.registerComponentCallbacks(new ComponentCallbacks() {
            @Override
            public void onConfigurationChanged(Configuration newConfig) {
                lingver.apply(application);
            }

            @Override
            public void onLowMemory() {
            }
        });
        lingver.apply(application);
        return lingver;
    }

    public static Lingver getInstance() {
        if (instance == null)
            throw new IllegalStateException("Lingver.init must be called first");
        return instance;
    }

    /** The language code in use, e.g. "tk" or "ru". */
    public String getLanguage() {
        return preferences.getString(KEY_LANGUAGE, defaultLanguage);
    }

    /** Stores the language and applies it to the given context and to the application. */
    public void setLocale(Context context, String language) {
        preferences.edit().putString(KEY_LANGUAGE, language).apply();
        apply(context);
        if (context != application)
            apply(application);
    }

    private void apply(Context context) {
        Locale locale = new Locale(getLanguage());
        Locale.setDefault(locale);
        Resources resources = context.getResources();
        Configuration configuration = new Configuration(resources.getConfiguration());
        configuration.setLocale(locale);
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
    }
}
