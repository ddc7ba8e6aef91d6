package com.ralderex.aydym;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.work.Configuration;

import com.ralderex.utils.MyMigration;
import com.yariksoffice.lingver.Lingver;

import io.realm.Realm;
import io.realm.RealmConfiguration;

/**
 * Process start-up: opens Realm with the schema that MyMigration's last step reaches (version 20)
 * and restores the app language, Turkmen unless the user chose another. WorkManager starts on
 * demand with the default configuration.
 */
public class AydymApplication extends Application implements Configuration.Provider {

    @Override
    public void onCreate() {
        super.onCreate();
        Realm.init(this);
        Realm.setDefaultConfiguration(new RealmConfiguration.Builder()
                .schemaVersion(20)
                .migration(new MyMigration())
                .build());
        Lingver.init(this, "tk");
    }

    @NonNull
    @Override
    public Configuration getWorkManagerConfiguration() {
        return new Configuration.Builder().build();
    }
}
