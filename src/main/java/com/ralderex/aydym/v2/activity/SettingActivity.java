/*
 * Reads both settings in onCreate and shows them, then writes back on each change. The network
 * switch goes to the any_network key of the default SharedPreferences, and the language choice
 * goes through Lingver. Up closes the screen.
 */
package com.ralderex.aydym.v2.activity;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.RadioGroup;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.preference.PreferenceManager;

import com.ralderex.aydym.R;
import com.yariksoffice.lingver.Lingver;

/**
 * Settings reached from the drawer and from the download service's "waiting for Wi-Fi"
 * notification: whether songs may download over any network, and the app language.
 */
public class SettingActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);

        // DownloadService allows mobile data while "any_network" is true.
        SwitchCompat anyNetworkSwitch = findViewById(R.id.any_network_switch);
        // Defaults to false when the key was never written.
        anyNetworkSwitch.setChecked(preferences.getBoolean("any_network", false));
        anyNetworkSwitch.setOnCheckedChangeListener((buttonView, isChecked) ->
                preferences.edit().putBoolean("any_network", isChecked).apply());

        RadioGroup languageGroup = findViewById(R.id.language_group);
        // Any language other than ru, including tk, checks the Turkmen button.
        languageGroup.check("ru".equalsIgnoreCase(Lingver.getInstance().getLanguage()) ? R.id.language_ru : R.id.language_tk);
        // The listener is attached after check() above, so setting the initial selection does not
        // trigger a language change.
        languageGroup.setOnCheckedChangeListener((group, checkedId) -> {
            String language = checkedId == R.id.language_ru ? "ru" : "tk";
            // Only a real change sets the locale and recreates. Choosing the language already in
            // use does nothing.
            if (!language.equalsIgnoreCase(Lingver.getInstance().getLanguage())) {
                Lingver.getInstance().setLocale(this, language);
                // Recreating reloads this screen's texts in the new language.
                recreate();
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
