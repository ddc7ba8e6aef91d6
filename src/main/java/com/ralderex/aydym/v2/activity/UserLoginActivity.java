/*
 * Runs the account screen. When the default shared preferences hold a username, it shows a profile
 * view with a logout option; otherwise it shows a login form, and each screen replaces the last in
 * one container. Login, registration and code confirmation are Volley JSON POSTs. Their callbacks
 * dismiss a progress dialog, then either show a server or network error in a toast or move the
 * user on. Registration leads to the confirm-code fragment, and a successful login or confirmation
 * stores the token through showLoginSuccess. A PREMIUM profile triggers a profile check that may
 * be retried once against another server. Logout sends a server request, then deletes offline
 * media files and Realm records and finishes the activity.
 */
package com.ralderex.aydym.v2.activity;

import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.Html;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.preference.PreferenceManager;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.ralderex.aydym.R;
import com.ralderex.aydym.v2.fragments.ConfirmCodeFragment;
import com.ralderex.aydym.v2.fragments.LogoutFragment;
import com.ralderex.aydym.v2.fragments.RegisterAccountFragment;
import com.ralderex.aydym.v2.fragments.UserLoginFragment;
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

/**
 * Acts as the callback target for all four fragments, so every user action on those screens
 * (register, login, confirm code, logout) ends up in one of the listener methods below.
 */
public class UserLoginActivity extends AppCompatActivity implements RegisterAccountFragment.OnRegisterListener, LogoutFragment.OnLogoutListener,
        UserLoginFragment.OnLoginListener, ConfirmCodeFragment.OnConfirmCodeListener{

    /**
     * Hold the identifier type and value entered at registration until the confirm step needs
     * them. They are saved in onSaveInstanceState so they survive recreation between the two
     * steps.
     */
    private String loginType, username;
    /**
     * Cached fragment manager. Each start method fetches it again if it is still null, so those
     * methods also work when called before onCreate has assigned it.
     */
    private FragmentManager fm;
    /**
     * Only the most recently created progress dialog is kept here, so onDestroy can dismiss it.
     * Each request callback dismisses its own dialog through the captured local variable instead.
     */
    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The night mode is set before setContentView, so the layout is inflated with the theme
        // the user picked.
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        boolean isDarkModeOn = sp.getBoolean("isDarkModeOn", false);

        if (isDarkModeOn){
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
        } else {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
        }

        setContentView(R.layout.activity_user_login);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null)
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        fm = getSupportFragmentManager();

        if (savedInstanceState != null) {
            // The fragment manager restores the shown screen, so only the confirm-step fields are
            // restored here.
            loginType = savedInstanceState.getString("loginType");
            username = savedInstanceState.getString("username");
            // Only the title is set on recreation. A stored username means the restored screen is
            // the profile view, otherwise it is the login form.
            setTitle(getString(sp.getString("username", null) != null ? R.string.my_profile : R.string.title_activity_login));
            return;
        }

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        // A key that exists but holds null still counts as logged out, so both checks are needed.
        if(pref.contains("username") && pref.getString("username", null) != null) {
            startLogoutFragment(pref.getString("username", null));
        } else {
            startLoginFragment();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("loginType", loginType);
        outState.putString("username", username);
    }

    @Override
    public void onBackPressed() {
        backPress();
    }

    /**
     * None of the replace transactions in this activity add a back-stack entry. When the count is
     * zero, Back and Up finish the activity rather than returning to an earlier screen.
     */
    private void backPress(){
        if(fm.getBackStackEntryCount() > 0){
            super.onBackPressed();
        } else {
            finish();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if(id == android.R.id.home){
           backPress();
           return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Replaces whatever is in the container with the login form. The tag is the same one
     * startLogoutFragment uses for the profile view.
     */
    private void startLoginFragment() {
        if (fm == null) {
            fm = getSupportFragmentManager();
        }

        setTitle(getString(R.string.title_activity_login));
        FragmentTransaction ft = fm.beginTransaction();
        ft.replace(R.id.login_container, UserLoginFragment.newInstance(), "LoginFragment");
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        ft.commit();
    }

    @Override
    public void onRegisterClicked(final String value, final String type, final String password) {
        final ProgressDialog pd = new ProgressDialog(this);
        progressDialog = pd;
        pd.setTitle(getString(R.string.wait_dialog));
        pd.setMessage(getString(R.string.loginDialogMessage));
        pd.show();

        JSONObject params = new JSONObject();
        try {
            params.put("lang", Lingver.getInstance().getLanguage());
            params.put("username", value);
            params.put("password", password);
            // The owner field carries the device id from Utils, and the confirm request sends the
            // same value, so both calls identify the same device.
            params.put("owner", Utils.getDeviceId(this));
            params.put("appType", "android");
            params.put("appVersion", "1.4.1");
            params.put("deviceName", Utils.getDeviceName());
        } catch (Exception e) {
            e.printStackTrace();
        }

        String url = getString(R.string.serverUrl) + getString(R.string.registerUrl);
        // These are stored before the request is sent so that startConfirmFragment and
        // onConfirmCode can use them once the response arrives.
        loginType = type;
        username = value;
        final JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, url, params, response -> {
            try {
                if(pd.isShowing()){
                    pd.dismiss();
                }
                Utils.log("register response: " + response);
                if(response.has("status") && response.getBoolean("status")) {
                    startConfirmFragment();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }, error -> {
            error.printStackTrace();
            if(pd.isShowing()){
                pd.dismiss();
            }

            // Error handling order: a JSON body with an "error" field is shown as HTML-formatted
            // text. A body without that field, or one that cannot be parsed, gets the generic
            // message. No response at all counts as a network error.
            if (error.networkResponse != null && error.networkResponse.data != null) {
                String responseString = new String(error.networkResponse.data);
                boolean isHandled = false;
                try {
                    JSONObject jsonObject = new JSONObject(responseString);
                    if (jsonObject.has("error")) {
                        Toast.makeText(UserLoginActivity.this, Html.fromHtml(jsonObject.getString("error")), Toast.LENGTH_LONG).show();
                        isHandled = true;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                if (!isHandled) {
                    Toast.makeText(UserLoginActivity.this, getString(R.string.common_error), Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(UserLoginActivity.this, getString(R.string.networkError), Toast.LENGTH_LONG).show();
            }
        });

        // The tag lets onDestroy cancel this request if the activity goes away before the reply
        // arrives.
        request.setTag(this);
        MySingleton.getInstance(this).addToRequestQueue(request);
    }

    /**
     * Shows the profile view for the given username. A null username instead wipes offline data
     * and finishes the activity, via clearCookies, before the fragment is committed.
     */
    private void startLogoutFragment(String username) {
        if (username == null) {
            clearCookies();
        }

        setTitle(getString(R.string.my_profile));
        if (fm == null) {
            fm = getSupportFragmentManager();
        }
        FragmentTransaction ft = fm.beginTransaction();
        ft.replace(R.id.login_container, LogoutFragment.newInstance(username), "LoginFragment");
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        ft.commit();
    }

    @Override
    public void onLogout() {
        // Only the positive button continues. Cancel leaves the user logged in with nothing
        // changed.
        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.confirm))
                .setMessage(getString(R.string.logout_message))
                .setPositiveButton(getString(R.string.yes), (dialog, which) -> {
                    validateLogoutPremium();
                })
                .setNegativeButton(getString(R.string.cancell), null)
                .show();
    }

    /**
     * A second confirmation is required only when offline songs exist, because logging out deletes
     * them together with their files. The Realm instance is closed by try-with-resources before
     * either dialog is answered.
     */
    private void validateLogoutPremium() {
        try (Realm realm = Realm.getDefaultInstance()) {
            if (realm.where(OfflineSong.class).count() > 0){
                new AlertDialog.Builder(this)
                        .setTitle(getString(R.string.confirm))
                        .setMessage(getString(R.string.logout_premium_message))
                        .setPositiveButton(getString(R.string.ok), (dialog, which) -> {
                            logoutFromServer();
                        })
                        .setNegativeButton(getString(R.string.cancell), null)
                        .show();
            } else {
                logoutFromServer();
            }
        }
    }

    /**
     * Both the success and error listeners are empty, so logout goes ahead locally whatever the
     * server replies.
     */
    private void logoutFromServer() {
        final String url = getString(R.string.serverUrl) + getString(R.string.logoutUrl);
        final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        final StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
                response -> {
                }, error -> {
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                // Volley calls getParams and getHeaders only when it builds the request. The token
                // is therefore read from preferences at send time, not when this method runs.
                params.put("token", pref.getString("access_token", null));
                return params;
            }

            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                if(pref.getString("username", null) != null)
                    headers.put("authorization", pref.getString("token_type", "") + " " + pref.getString("access_token", ""));
                return headers;
            }
        };
        MySingleton.getInstance(this).addToRequestQueue(stringRequest);
        // Cleanup is deferred by 700 ms rather than run at once, so the queued request normally
        // reads the stored token and goes out before clearCookies runs and the activity finishes.
        new Handler().postDelayed(this::clearCookies, 700);
    }

    /**
     * Despite its name, this first removes every offline song, playlist, album and video record
     * from Realm, along with the song files and per-video directories. It then calls
     * Utils.clearCookies and finishes the activity, even if the Realm work threw.
     */
    private void clearCookies() {
        try (Realm realm = Realm.getDefaultInstance()) {
            RealmResults<OfflineSong> offlineSongs = realm.where(OfflineSong.class).findAll();
            // Song files are deleted before the write transaction starts. A song whose path is
            // null or whose file is already gone only loses its Realm record.
            for (OfflineSong offlineSong: offlineSongs){
                if (offlineSong.getSongPath() != null){
                    File track = new File(offlineSong.getSongPath());
                    if (track.exists()){
                        track.delete();
                    }
                }
            }

            realm.beginTransaction();
            offlineSongs.deleteAllFromRealm();
            realm.where(OfflinePlaylist.class).findAll().deleteAllFromRealm();
            realm.where(OfflineAlbum.class).findAll().deleteAllFromRealm();

            RealmResults<OfflineVideo> offlineVideos = realm.where(OfflineVideo.class).findAll();
            for (OfflineVideo offlineVideo: offlineVideos){
                if (offlineVideo != null) {
                    // Each video's files live under files/offline_video/<id>. For example, id 42
                    // maps to files/offline_video/42.
                    File videoDir = new File(getFilesDir(), "offline_video/" + offlineVideo.getId());
                    String[] children = videoDir.list();
                    // File.delete cannot remove a non-empty directory, so the direct children are
                    // deleted first and the directory after. Only one level is handled, and
                    // entries nested deeper are not visited.
                    if (children != null) {
                        for (String child : children) {
                            File childFile = new File(videoDir.getAbsolutePath() + "/" + child);
                            if (childFile.exists()) {
                                Utils.log("isDeleted: " + childFile.delete());
                            }
                        }
                    }

                    if (videoDir.exists()){
                        Utils.log(offlineVideo.getId() + " root deleted: " + videoDir.delete());
                    }

                    // Each video record is removed inside the same transaction as the other
                    // deletions, so everything is committed together at the end.
                    offlineVideo.deleteFromRealm();
                }
            }

            realm.commitTransaction();
        } catch (Exception e) {
            e.printStackTrace();
        }
        Utils.clearCookies(this);
        finish();
    }

    @Override
    public void onLoginClicked(String value, String password) {
        Utils.log("login clicked: " + value);
        // A non-email value starting with "+" is cut back to its last plus sign. For example,
        // "++98912" has its last "+" at index 1 and becomes "+98912", while "+98912" is left as it
        // is.
        if(!value.contains("@") && value.startsWith("+")) {
            value = value.substring(value.lastIndexOf("+"));
        }

        // A value that is blank after trimming is ignored with no message. A value that passes is
        // still sent untrimmed.
        if(value.trim().length() == 0) {
            return;
        }

        final ProgressDialog pd = new ProgressDialog(this);
        progressDialog = pd;
        pd.setTitle(getString(R.string.wait_dialog));
        pd.setMessage(getString(R.string.loginDialogMessage));
        pd.show();

        JSONObject params = new JSONObject();
        try {
            params.put("lang", Lingver.getInstance().getLanguage());
            params.put("username", value);
            params.put("password", password);
        } catch (Exception e) {
            e.printStackTrace();
        }

        String url = getString(R.string.serverUrl) + getString(R.string.loginUrl);
        final JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, url, params, response -> {
                try {
                    if(pd.isShowing()){
                        pd.dismiss();
                    }
                    Utils.log("login api new response: " + response);
                    // Only a response carrying a username counts as a login. A successful reply
                    // without one just closes the dialog.
                    if(response.has("username")) {
                        showLoginSuccess(response);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }, error -> {
            error.printStackTrace();
            if(pd.isShowing()){
                    pd.dismiss();
                }

                // Volley raises AuthFailureError for 401 and 403 replies. Those are reported as
                // wrong credentials before any error body is looked at.
                if (error instanceof AuthFailureError) {
                    Toast.makeText(UserLoginActivity.this, getString(R.string.username_pass_incorrect), Toast.LENGTH_LONG).show();
                } else if (error.networkResponse != null && error.networkResponse.data != null) {
                    String responseString = new String(error.networkResponse.data);
                    boolean isHandled = false;
                    try {
                        JSONObject jsonObject = new JSONObject(responseString);
                        if (jsonObject.has("error")) {
                            Toast.makeText(UserLoginActivity.this, Html.fromHtml(jsonObject.getString("error")), Toast.LENGTH_LONG).show();
                            isHandled = true;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    if (!isHandled) {
                        Toast.makeText(UserLoginActivity.this, getString(R.string.common_error), Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(UserLoginActivity.this, getString(R.string.networkError), Toast.LENGTH_LONG).show();
                }

        });
        request.setTag(this);
        MySingleton.getInstance(this).addToRequestQueue(request);
    }

    /**
     * Relies on loginType having been set by onRegisterClicked or restored from saved state. The
     * fragment receives a flag saying whether the identifier was a phone number, plus the
     * identifier itself.
     */
    private void startConfirmFragment() {
        if (fm == null) {
            fm = getSupportFragmentManager();
        }
        FragmentTransaction ft = fm.beginTransaction();
        ft.replace(R.id.login_container, ConfirmCodeFragment.newInstance(
                loginType.equalsIgnoreCase("phoneNumber"), username), "ConfirmCodeFragment");
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        ft.commit();
    }

    @Override
    public void onConfirmCode(String value) {
        // An empty code is rejected locally, and no request is sent.
        if(value.length() == 0) {
            Toast.makeText(this, getString(R.string.validateCodeError), Toast.LENGTH_LONG).show();
        } else {
            final ProgressDialog pd = new ProgressDialog(this);
            progressDialog = pd;
            pd.setTitle(getString(R.string.wait_dialog));
            pd.setMessage(getString(R.string.loginDialogMessage));
            pd.show();

            JSONObject params = new JSONObject();
            try {
                params.put("lang", Lingver.getInstance().getLanguage());
                params.put("code", value);
                params.put("owner", Utils.getDeviceId(this));
                // The identifier is sent under a key named after its type. For example, loginType
                // "phoneNumber" and username "+98912" add "phoneNumber": "+98912".
                params.put(loginType, username);
            } catch (Exception e) {
                e.printStackTrace();
            }

            String url = getString(R.string.serverUrl) + getString(R.string.confirmUrl);
            final JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, url, params, response -> {
                try {
                    if(pd.isShowing()){
                        pd.dismiss();
                    }
                    Utils.log("response login: " + response);
                    // With status true, the confirm response is handed to showLoginSuccess, so it
                    // needs the same username and token fields as a login reply. Otherwise the
                    // JSONException is caught and only printed. A false status shows the
                    // wrong-code toast, and a missing status does nothing.
                    if(response.has("status")) {
                        if(response.getBoolean("status")) {
                            showLoginSuccess(response);
                        } else {
                            Toast.makeText(this,
                                    getString(R.string.code_not_true), Toast.LENGTH_LONG).show();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }, error -> {
                error.printStackTrace();
                if(pd.isShowing()){
                    pd.dismiss();
                }

                if (error.networkResponse != null && error.networkResponse.data != null) {
                    String responseString = new String(error.networkResponse.data);
                    boolean isHandled = false;
                    try {
                        JSONObject jsonObject = new JSONObject(responseString);
                        if (jsonObject.has("error")) {
                            Toast.makeText(UserLoginActivity.this, Html.fromHtml(jsonObject.getString("error")), Toast.LENGTH_LONG).show();
                            isHandled = true;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    if (!isHandled) {
                        Toast.makeText(UserLoginActivity.this, getString(R.string.common_error), Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(UserLoginActivity.this, getString(R.string.networkError), Toast.LENGTH_LONG).show();
                }
            });
            request.setTag(this);
            MySingleton.getInstance(this).addToRequestQueue(request);
        }
    }

    /**
     * Saves the credentials from a login or confirm response, marks the result as OK for the
     * caller, and decides the next screen. The subscription dates are copied only when the
     * response has a profileType.
     */
    private void showLoginSuccess(JSONObject obj) throws JSONException {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        final SharedPreferences.Editor edit = pref.edit();
        edit.putString("username", obj.getString("username"));
        edit.putString("token_type", obj.getString("token_type"));
        edit.putString("access_token", obj.getString("access_token"));
        final String serverLevel;
        if (obj.has("profileType")) {
            serverLevel = obj.getString("profileType");
            edit.putString("profileType", serverLevel);
            if (obj.has("startingDate")) {
                edit.putString("startingDate", obj.getString("startingDate"));
            }
            if (obj.has("endingDate")) {
                edit.putString("endingDate", obj.getString("endingDate"));
            }
        } else {
            // With no profileType, the level is empty and falls through to the logged-in view
            // without any profile check.
            serverLevel = "";
        }
        // The preferences are written before checkProfile runs, so the check's authorization
        // header and the premium comparison in manageResponseCheckProfile already see the new
        // values.
        edit.apply();
        setResult(RESULT_OK);

        if(serverLevel.equalsIgnoreCase("PREMIUM")) {
            // Passing null asks Utils for a first server URL. needValidation true allows exactly
            // one retry on a non-auth error.
            checkProfile(Utils.getAvailableServerUrl(null, this), true);
        } else {
            showLoggedInDialog();
        }
    }

    /**
     * Despite its name, this shows no dialog. It replaces the container with the profile view, but
     * only while a username is stored and the activity is not finishing.
     */
    public void showLoggedInDialog(){
        final String username = PreferenceManager.getDefaultSharedPreferences(this).getString("username", null);
        if(username != null && !isFinishing()) {
            startLogoutFragment(username);
        }
    }

    /**
     * Sends a GET with device details in the query string and the stored token in the
     * authorization header. Every outcome ends in showLoggedInDialog except an auth failure, which
     * calls Utils.clearCookies and leaves the screen unchanged.
     */
    public void checkProfile(final String baseUrl, final boolean needValidation) {
        if (isFinishing()){
            return;
        }

        // The platform's ANDROID_ID is sent as devId. It differs from the Utils.getDeviceId value
        // used as owner in registration and confirmation.
        String id = Settings.Secure.getString(this.getContentResolver(),
                Settings.Secure.ANDROID_ID);

        final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        final HashMap<String, String> params = new HashMap<>();
        params.put("devId", id);
        params.put("appType", "android");
        params.put("appVersion", "1.4.1");
        String device = Utils.getDeviceName();
        String osVersion = Utils.getAndroidVersion();
        params.put("device", device);
        params.put("osVersion", osVersion);

        String url = baseUrl + getString(R.string.checkProfileUrl);

        try {
            // The encoded parameters are appended directly to the URL, so
            // Utils.getParamsDataString has to produce the query-string part, including its
            // separator.
            String data = Utils.getParamsDataString(params);
            Utils.log("params: " + url +  data);
            StringRequest strReq = new StringRequest(Request.Method.GET, url + data,
                    new Response.Listener<String>() {

                        @Override
                        public void onResponse(String response) {
                            try {
                                JSONObject object = Utils.getJsonFromString(response);
                                Utils.log("response in check profile: " + response);
                                manageResponseCheckProfile(object);
                            } catch (Exception e) {
                                e.printStackTrace();
                                // A reply that cannot be turned into JSON still leads to the
                                // profile view, so the user is not left on the login form.
                                showLoggedInDialog();
                            }
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    error.printStackTrace();
                    if (error instanceof AuthFailureError) {
                        Utils.clearCookies(UserLoginActivity.this);
                    } else if (needValidation) {
                        // retry once against another available server
                        if (Utils.isNetworkConnected(UserLoginActivity.this)) {
                            // The retry passes needValidation false, so a second failure goes
                            // straight to the logged-in view instead of retrying again.
                            checkProfile(Utils.getAvailableServerUrl(baseUrl, UserLoginActivity.this), false);
                        } else {
                            showLoggedInDialog();
                        }
                    } else {
                        showLoggedInDialog();
                    }
                }
            }) {
                @Override
                public Map<String, String> getHeaders() {
                    Map<String, String> headers = new HashMap<>();
                    if(pref.getString("username", null) != null)
                        headers.put("authorization", pref.getString("token_type", "") + " " + pref.getString("access_token", ""));

                    return headers;
                }
            };

            MySingleton.getInstance(this).addToRequestQueue(strReq);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Syncs the stored subscription with the server's answer and then always shows the profile
     * view through the finally block. This happens even when the response has no profileType or
     * parsing fails.
     */
    private void manageResponseCheckProfile(JSONObject object){
        try {
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
            if (object.has("profileType")) {
                String level = object.getString("profileType");

                if (level.equalsIgnoreCase("PREMIUM")) {
                    if (object.has("startingDate"))
                        pref.edit().putString("startingDate", object.getString("startingDate")).apply();
                    if (object.has("endingDate"))
                        pref.edit().putString("endingDate", object.getString("endingDate")).apply();
                    // A confirmed premium level resets the stored warning counter and refreshes
                    // both dates before the success dialog is shown.
                    pref.edit().remove("premiumWarnCount").apply();

                    Utils.showDialogSuccessPremium(this, object.optString("startingDate", null), object.optString("endingDate", null));
                } else {
                    // A downgrade is detected by comparing with the stored type, which defaults to
                    // STANDARD. Only a change from PREMIUM clears the dates and sets the "changed"
                    // flag.
                    String profileType = pref.getString("profileType", "STANDARD");
                    if (profileType.equalsIgnoreCase("PREMIUM")) {
                        pref.edit().remove("startingDate").apply();
                        pref.edit().remove("endingDate").apply();
                        pref.edit().putBoolean("changed", true).apply();
                    }
                }
                // The stored type always ends up as the server's value, whichever branch above
                // ran.
                pref.edit().putString("profileType", level).apply();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            showLoggedInDialog();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // This cancels only the requests tagged with this activity: login, register and confirm.
        // The logout and profile-check requests are untagged, so they are not cancelled here.
        MySingleton.getInstance(this).getRequestQueue().cancelAll(this);
        // Dismissing a dialog that is still showing while the activity is destroyed avoids
        // Android's leaked-window error.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }
}
