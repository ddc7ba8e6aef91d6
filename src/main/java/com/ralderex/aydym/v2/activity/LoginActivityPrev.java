/*
 * Runs a two-step sign-in and a sign-out on one screen, deciding which to show from the username
 * saved in the default shared preferences. For sign-in, a value entered in the login form is
 * posted to the register endpoint, and a true status swaps in a code-entry screen. The entered
 * code is then posted to the confirm endpoint, and on success the username and token are saved and
 * RESULT_OK goes back to the caller. With a saved username a profile screen is shown instead: its
 * logout asks twice, posts to the logout endpoint, then deletes all offline songs, playlists,
 * albums and videos with their files. The fields loginType and username carry the first step's
 * input into the second and are kept across recreation. Every request is tagged with the activity
 * and cancelled in onDestroy.
 */
package com.ralderex.aydym.v2.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.preference.PreferenceManager;

import com.android.volley.Request;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.ralderex.aydym.R;
import com.ralderex.aydym.v2.fragments.ConfirmCodeFragment;
import com.ralderex.aydym.v2.fragments.LoginFragment;
import com.ralderex.aydym.v2.fragments.LogoutFragment;
import com.ralderex.aydym.v2.realmModels.OfflineAlbum;
import com.ralderex.aydym.v2.realmModels.OfflinePlaylist;
import com.ralderex.aydym.v2.realmModels.OfflineSong;
import com.ralderex.aydym.v2.realmModels.OfflineVideo;
import com.ralderex.aydym.v2.utils.Utils;
import com.ralderex.utils.MySingleton;
import com.yariksoffice.lingver.Lingver;

import io.realm.Realm;
import io.realm.RealmResults;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivityPrev extends AppCompatActivity implements LoginFragment.OnLoginListener, ConfirmCodeFragment.OnConfirmCodeListener,
        LogoutFragment.OnLogoutListener {
    /**
     * Reassigned in each start method, always to the support fragment manager.
     */
    private FragmentManager fm;
    /**
     * Set in onLoginClicked; startConfirmFragment and onConfirmCode both read it, so the login
     * step must run, or a saved state be restored, before either.
     */
    private String loginType;
    private String username;
    /**
     * Holds the most recent progress dialog so onDestroy can dismiss it.
     */
    private ProgressDialog progressDialog;

    @Override
    protected void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login_new);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        fm = getSupportFragmentManager();

        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);

        if (savedInstanceState != null) {
            // The fragment manager restores the shown screen, so only the login fields are read back.
            loginType = savedInstanceState.getString("loginType");
            username = savedInstanceState.getString("username");
            // The title follows the saved username: a null value gives the login title, anything
            // else the profile title.
            setTitle(getString(settings.getString("username", null) == null ? R.string.title_activity_login : R.string.my_profile));
        } else if (!settings.contains("username") || settings.getString("username", null) == null) {
            startLoginFragment();
        } else {
            // The username is non-null here, so the data wipe in startLogoutFragment is not
            // triggered from this path.
            startLogoutFragment(settings.getString("username", null));
        }
    }

    @Override
    public void onLoginClicked(String loginValue, String typeLogin) {
        // The lambdas capture this local dialog, so each callback dismisses the dialog of its own
        // request even if a later click replaces the field.
        ProgressDialog loginDialog = new ProgressDialog(this);
        progressDialog = loginDialog;
        loginDialog.setTitle(getString(R.string.wait_dialog));
        loginDialog.setMessage(getString(R.string.loginDialogMessage));
        loginDialog.show();

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("lang", Lingver.getInstance().getLanguage());
            jsonObject.put("username", loginValue);
        } catch (Exception e) {
            e.printStackTrace();
        }

        String url = getString(R.string.serverUrl) + getString(R.string.registerUrl);

        // Stored before sending so startConfirmFragment can read them when the response arrives.
        this.loginType = typeLogin;
        this.username = loginValue;

        JsonObjectRequest jsObjRequest = new JsonObjectRequest(Request.Method.POST, url, jsonObject,
                response -> {
                    try {
                        if (loginDialog.isShowing()) {
                            loginDialog.dismiss();
                        }

                        // A missing or false status only dismisses the dialog; no message is
                        // shown.
                        if (response.has("status")) {
                            if (response.getBoolean("status")) {
                                startConfirmFragment();
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }, error -> {
                    error.printStackTrace();
                    if (loginDialog.isShowing()) {
                        loginDialog.dismiss();
                    }

                    // With no network response (no connection, timeout) a network-error toast is
                    // shown; otherwise the body is parsed as JSON and its "error" field is shown
                    // as HTML, e.g. {"error":"<b>Wrong</b>"} shows "Wrong" in bold.
                    if (error.networkResponse == null || error.networkResponse.data == null) {
                        Toast.makeText(this, getString(R.string.networkError), Toast.LENGTH_LONG).show();
                    } else {
                        String body = new String(error.networkResponse.data);

                        boolean isError = false;

                        try {
                            JSONObject resObject = new JSONObject(body);
                            if (resObject.has("error")) {
                                Toast.makeText(this, Html.fromHtml(resObject.getString("error")), Toast.LENGTH_LONG).show();
                                isError = true;
                            }
                        } catch (JSONException e) {
                            // A body that isn't JSON leaves isError false, so the generic error
                            // toast follows.
                            e.printStackTrace();
                        }

                        if (!isError) {
                            Toast.makeText(this, getString(R.string.common_error), Toast.LENGTH_LONG).show();
                        }
                    }
                });
        // The tag lets onDestroy cancel every pending request of this activity, so Volley delivers
        // no callback to a destroyed screen.
        jsObjRequest.setTag(this);
        MySingleton.getInstance(this).addToRequestQueue(jsObjRequest);
    }

    @Override
    public void onBackPressed() {
        backPress();
    }

    private void backPress() {
        // The first screen is itself on the back stack, so a count of 1 means only it is shown;
        // popping it would leave an empty container, so the activity finishes instead. With the
        // code screen shown the count is 2, and back returns to the login form.
        if (fm.getBackStackEntryCount() > 1) {
            super.onBackPressed();
        } else {
            finish();
        }
    }

    private void startLoginFragment () {
        fm = getSupportFragmentManager();
        setTitle(getString(R.string.title_activity_login));

        String tag = "LoginFragment";
        FragmentTransaction ft = fm.beginTransaction();
        // Added, not replaced, and put on the back stack so backPress counts it.
        ft.add(R.id.login_container, LoginFragment.newInstance(), tag);
        ft.addToBackStack(null);
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        ft.commit();
    }

    private void startLogoutFragment (String username) {
        // A null username wipes offline data and finishes the activity; the title and transaction
        // below still run.
        if (username == null) {
            clearCookies();
        }
        setTitle(getString(R.string.my_profile));

        fm = getSupportFragmentManager();

        String tag = "LoginFragment";

        FragmentTransaction ft = fm.beginTransaction();
        ft.add(R.id.login_container, LogoutFragment.newInstance(username), tag);
        ft.addToBackStack(null);
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        ft.commit();

    }

    /**
     * Posts the stored access token as a form field, and adds the header only while a username is
     * saved; both responses are ignored. The local wipe is scheduled 500 ms later whatever the
     * server answers.
     */
    private void logoutFromServer () {
        String url = getString(R.string.serverUrl) + getString(R.string.logoutUrl);
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);

        StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
                response -> {

                }, error -> {
                }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String>  params = new HashMap<>();
                // getParams and getHeaders read preferences when Volley builds the request, not
                // when it is created.
                params.put("token", preferences.getString("access_token", null));

                return params;
            }

            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();

                if (preferences.getString("username", null) != null) {
                    // For example token_type "Bearer" and access_token "abc" give the header value
                    // "Bearer abc".
                    headers.put("authorization", (preferences.getString("token_type", "") + " " + preferences.getString("access_token", "")));
                }

                return headers;
            }
        };
        MySingleton.getInstance(this).addToRequestQueue(stringRequest);

        // A Handler built with no arguments uses this thread's looper, the main thread here, so
        // clearCookies runs on the UI thread.
        Handler mainHandler = new Handler();
        mainHandler.postDelayed(() -> clearCookies(), 500);
    }

    /**
     * Deletes each offline song's audio file first, then in one Realm transaction removes all
     * songs, playlists and albums, and for each video its files under filesDir/offline_video/<id>,
     * its folder and its record. A caught exception stops the remaining steps, but the cookie
     * clearing and finish below still run.
     */
    private void clearCookies () {
        try (Realm realm = Realm.getDefaultInstance()) {
            final RealmResults<OfflineSong> allOfflineSongs = realm.where(OfflineSong.class).findAll();
            RealmResults<OfflinePlaylist> allPlaylists;
            RealmResults<OfflineAlbum> allAlbums;
            RealmResults<OfflineVideo> allOfflineVideos;

            // These file deletions happen before the write transaction starts, while the song
            // records still exist.
            for (OfflineSong song: allOfflineSongs) {
                String songPath = song.getSongPath();
                if (songPath != null) {
                    File fileSong = new File(songPath);

                    if (fileSong.exists()) {
                        fileSong.delete();
                    }
                }
            }

            realm.beginTransaction();

            allOfflineSongs.deleteAllFromRealm();
            allPlaylists = realm.where(OfflinePlaylist.class).findAll();
            allPlaylists.deleteAllFromRealm();
            allAlbums = realm.where(OfflineAlbum.class).findAll();
            allAlbums.deleteAllFromRealm();
            allOfflineVideos = realm.where(OfflineVideo.class).findAll();
            for (OfflineVideo video: allOfflineVideos) {
                if (video != null) {
                    File rootFile = new File(getFilesDir(), "offline_video/" + video.getId());

                    // list() returns null when the folder is missing or isn't a directory; only
                    // direct children are deleted.
                    String[] children = rootFile.list();
                    if (children != null) {
                        for (String file : children) {
                            File childFile = new File(rootFile.getAbsolutePath() + "/" + file);

                            if (childFile.exists()) {
                                boolean isDeleted = childFile.delete();

                                Utils.log("isDeleted: " + isDeleted);
                            }
                        }
                    }
                    if (rootFile.exists()) {
                        // File.delete removes a directory only when it is empty, so this succeeds
                        // only if every child was deleted.
                        boolean isDeleted = rootFile.delete();
                        Utils.log(video.getId() + " root deleted: " + isDeleted);
                    }

                    video.deleteFromRealm();
                }
            }
            realm.commitTransaction();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Runs even when the Realm cleanup threw, so the session is cleared and the screen closes
        // either way.
        Utils.clearCookies(this);
        finish();
    }

    private void startConfirmFragment () {
        fm = getSupportFragmentManager();

        String tag = "ConfirmCodeFragment";

        // Case-insensitive match: "PHONENUMBER" also counts as phone, and any other type is
        // treated as not phone.
        boolean isPhone = loginType.equalsIgnoreCase("phoneNumber");

        FragmentTransaction ft = fm.beginTransaction();
        // Replaces the login form, and the back-stack entry lets back return to it.
        ft.replace(R.id.login_container, ConfirmCodeFragment.newInstance(isPhone, username), tag);
        ft.addToBackStack(null);
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        ft.commit();
    }

    /**
     * Calls with a String argument resolve to this overload, which sets only the action bar title
     * and does nothing without an action bar.
     */
    public void setTitle(String title) {
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(title);
        }
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                backPress();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onConfirmCode(String code) {
        // An empty code is rejected locally and no request is sent.
        if (code.length() == 0) {
            Toast.makeText(this, getString(R.string.validateCodeError), Toast.LENGTH_LONG).show();
            return;
        }
        ProgressDialog loginDialog = new ProgressDialog(this);
        progressDialog = loginDialog;
        loginDialog.setTitle(getString(R.string.wait_dialog));
        loginDialog.setMessage(getString(R.string.loginDialogMessage));
        loginDialog.show();

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("lang", Lingver.getInstance().getLanguage());
            jsonObject.put("code", code);
            jsonObject.put("owner", Utils.getDeviceId(this));
            // The key is the login type from the first step, so loginType "phoneNumber" sends
            // {"phoneNumber": <entered value>}.
            jsonObject.put(loginType, username);
        } catch (Exception e) {
            e.printStackTrace();
        }

        String url = getString(R.string.serverUrl) + getString(R.string.confirmUrl);
        JsonObjectRequest jsObjRequest = new JsonObjectRequest(Request.Method.POST, url, jsonObject,
                response -> {
                    try {
                        if (loginDialog.isShowing()) {
                            loginDialog.dismiss();
                        }

                        Utils.log("response login: " + response);

                        // A false status shows a wrong-code toast; a missing status shows nothing.
                        if (response.has("status")) {
                            if (response.getBoolean("status")) {
                                showLoginSuccess(response);
                            } else {
                                Toast.makeText(this, getString(R.string.code_not_true), Toast.LENGTH_LONG).show();
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }, error -> {
                    error.printStackTrace();
                    if (loginDialog.isShowing()) {
                        loginDialog.dismiss();
                    }

                    if (error.networkResponse == null || error.networkResponse.data == null) {
                        Toast.makeText(this, getString(R.string.networkError), Toast.LENGTH_LONG).show();
                    } else {
                        String body = new String(error.networkResponse.data);

                        boolean isError = false;

                        try {
                            JSONObject resObject = new JSONObject(body);
                            if (resObject.has("error")) {
                                Toast.makeText(this, Html.fromHtml(resObject.getString("error")), Toast.LENGTH_LONG).show();
                                isError = true;
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        if (!isError) {
                            Toast.makeText(this, getString(R.string.common_error), Toast.LENGTH_LONG).show();
                        }
                    }
                });
        jsObjRequest.setTag(this);
        MySingleton.getInstance(this).addToRequestQueue(jsObjRequest);
    }

    /**
     * getString throws if username, token_type or access_token is missing; the response handler
     * catches it and, since apply is not reached, nothing is saved. The dates are stored only when
     * profileType is present.
     */
    private void showLoginSuccess(JSONObject response) throws JSONException{
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor edit = preferences.edit();

        edit.putString("username", response.getString("username"));
        edit.putString("token_type", response.getString("token_type"));
        edit.putString("access_token", response.getString("access_token"));

        if (response.has("profileType")) {
            edit.putString("profileType", response.getString("profileType"));

            if (response.has("startingDate")) {
                edit.putString("startingDate", response.getString("startingDate"));
            }

            if (response.has("endingDate")) {
                edit.putString("endingDate", response.getString("endingDate"));
            }
        }

        edit.apply();

        AlertDialog.Builder confirmDialog = new AlertDialog.Builder(this);
        confirmDialog.setTitle(getString(R.string.confirm));
        confirmDialog.setMessage(getString(R.string.success_login));
        // Not cancelable, so OK is the only way out, and it returns RESULT_OK and closes the
        // screen.
        confirmDialog.setCancelable(false);
        confirmDialog.setPositiveButton(getString(R.string.ok), (dialogInterface, i) -> {
            Intent resultIntent = new Intent();
            setResult(RESULT_OK, resultIntent);
            finish();
        });

        confirmDialog.show();
    }

    @Override
    public void onLogout() {
        // First of two confirmations; "yes" opens the premium warning, and cancel does nothing.
        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.confirm))
                .setMessage(getString(R.string.logout_message))
                .setPositiveButton(getString(R.string.yes), (dialogInterface, i) -> validateLogoutPremium())
                .setNegativeButton(getString (R.string.cancell), null)
                .show();
    }

    private void validateLogoutPremium () {
        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.confirm))
                .setMessage(getString(R.string.logout_premium_message))
                .setPositiveButton(getString(R.string.ok), (dialog, which) -> logoutFromServer())
                .setNegativeButton(getString(R.string.cancell), null)
                .show();
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved so the code step can still send the login type and value after the activity is
        // recreated.
        outState.putString("loginType", loginType);
        outState.putString("username", username);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels every request tagged with this activity, and dismisses any open progress dialog
        // so it is not left on a destroyed window.
        MySingleton.getInstance(this).getRequestQueue().cancelAll(this);
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }
}
