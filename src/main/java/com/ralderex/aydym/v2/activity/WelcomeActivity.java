/*
 * Launch screen that applies the saved night-mode choice, hands TV devices to the TV main screen,
 * and on phones gets notification permission, syncs settings and ad records from the server, then
 * opens HomeActivity. On the phone path control runs onCreate, startMobileActivity,
 * getNotificationAccessPermission, then onRequestPermissionsResult when a prompt is needed, then
 * showEqualizer, getSettingsFromServer, manageResponse and startMainActivity. The methods share
 * the default SharedPreferences, the default Realm database and the Volley queue from MySingleton.
 * A settings request that fails on a reachable network is retried once against another server URL,
 * and every other outcome still ends in startMainActivity.
 */
package com.ralderex.aydym.v2.activity;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.preference.PreferenceManager;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkError;
import com.android.volley.Request;
import com.android.volley.toolbox.StringRequest;
import com.ralderex.aydym.R;
import com.ralderex.aydym.v2.realmModels.AdvBanner;
import com.ralderex.aydym.v2.realmModels.ItemAd;
import com.ralderex.aydym.v2.tv.activity.MainActivity;
import com.ralderex.aydym.v2.utils.Utils;
import com.ralderex.utils.MySingleton;

import es.claucookie.miniequalizerlibrary.EqualizerView;

import io.realm.Realm;
import io.realm.RealmResults;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class WelcomeActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // The night mode is set before super.onCreate so the activity is created with the chosen
        // theme; a missing "isDarkModeOn" key counts as light mode.
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(WelcomeActivity.this);
        boolean isDarkModeOn = pref.getBoolean("isDarkModeOn", false);

        if(isDarkModeOn) {
            AppCompatDelegate.setDefaultNightMode(
                    AppCompatDelegate.MODE_NIGHT_YES);
        } else {
            AppCompatDelegate.setDefaultNightMode(
                    AppCompatDelegate.MODE_NIGHT_NO);
        }

        super.onCreate(savedInstanceState);
        // tv.
        PackageManager pm = getPackageManager();
        // The leanback feature is what marks the device as a TV here; such devices never reach the
        // phone flow below.
        if (pm.hasSystemFeature(PackageManager.FEATURE_LEANBACK)) {
            startActivity(new Intent(this, MainActivity.class));
            // This screen has no layout on TV, so it closes rather than stay under the TV app.
            finish();
            Utils.log("Running on a TV Device");
        } else {
            // mobile

            Utils.log("Running on a non-TV Device");
            this.startMobileActivity();
        }
    }

    /**
     * The layout is set before the permission check because showEqualizer looks up the equalizer
     * views inside it.
     */
    private void startMobileActivity() {
        Utils.log("on create welcome activity");
        setContentView(R.layout.activity_welcome);
        getNotificationAccessPermission();
    }

    /**
     * The stored "changed" flag defaults to true, so a first run always syncs; when it is false
     * the server call is skipped and HomeActivity opens at once. The bars animate while the
     * request is in flight, and the first server URL comes from Utils.getAvailableServerUrl called
     * with null as the current URL.
     */
    private void showEqualizer() {
        findViewById(R.id.equalizer_lyt).setVisibility(View.VISIBLE);
        EqualizerView equalizerView = findViewById(R.id.equalizer_view);
        EqualizerView equalizerView2 = findViewById(R.id.equalizer_view2);
        EqualizerView equalizerView3 = findViewById(R.id.equalizer_view3);
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(WelcomeActivity.this);
        boolean changed = pref.getBoolean("changed", true);
        if(changed) {
            equalizerView.animateBars();

            equalizerView2.animateBars();

            equalizerView3.animateBars();
            getSettingsFromServer(Utils.getAvailableServerUrl(null, WelcomeActivity.this), true);
        } else
            startMainActivity();
    }


    /**
     * From API 33 (TIRAMISU) posting notifications needs a runtime grant; on older versions, or
     * when already granted, the flow goes straight on. The request uses code 1, and its answer
     * arrives in onRequestPermissionsResult.
     */
    private void getNotificationAccessPermission() {

        Utils.log("Build.VERSION:  " + Build.VERSION.SDK_INT);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if(this.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) {
                showEqualizer();
            } else {
                this.requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 1);
            }
        } else {
            showEqualizer();
        }
    }

    /**
     * The request code is not checked, and a denial still goes on to showEqualizer, since only a
     * non-empty result array is required. The logged value is PackageManager.PERMISSION_GRANTED
     * (0) or PERMISSION_DENIED (-1). An empty array, which Android gives when the request is
     * interrupted, leaves the welcome screen showing with no further step.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {

        if(grantResults.length > 0) {
            Utils.log("permission granted: " + grantResults[0]);
            showEqualizer();
        } else {
            Utils.log("grant results empty");
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Cancels Volley requests in the shared queue tagged with this activity before leaving, then
     * forwards any launch extras to HomeActivity.
     */
    private void startMainActivity() {
        MySingleton.getInstance(WelcomeActivity.this).getRequestQueue().cancelAll(this);
        Bundle extras = getIntent().getExtras();

        Intent i = new Intent(WelcomeActivity.this, HomeActivity.class);
        Utils.log("bundle is: " + extras);
        // Extras come from the launching intent, for example a notification; each of the five keys
        // is copied even when absent, giving a null extra, and "openUrl" is passed on under the
        // name "pageUrl".
        if(extras != null){
            String type = extras.getString("type");
            String id = extras.getString("id");
            String url = extras.getString("openUrl");
            String title = extras.getString("title");
            String titleRu = extras.getString("titleRu");
            i.putExtra("type", type);
            i.putExtra("id", id);
            i.putExtra("pageUrl", url);
            i.putExtra("title", title);
            i.putExtra("titleRu", titleRu);
        }
        Utils.log("startMain activity");
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(WelcomeActivity.this);
        Utils.log("firebaseId: " + pref.getString("firebaseId", null));
        startActivity(i);
        // finishAffinity closes this activity and those below it in the same task, so Back from
        // HomeActivity does not return here.
        finishAffinity();
    }

    /**
     * Builds a GET URL from the given base, the settingsUrl string resource and the encoded device
     * parameters, then queues it. allowRetry is true only on the first call and the retry passes
     * false, so one chain makes at most two server attempts.
     */
    private void getSettingsFromServer(String currentUrl, boolean allowRetry) {

        HashMap<String, String> paramsMap = new HashMap<>();
        final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        String devId = Utils.getDeviceId(this);

        String firebaseId = pref.getString("firebaseId", null);
        String modelName = Utils.getDeviceName();
        String androidVersion = Utils.getAndroidVersion();

        String serverUrl = currentUrl + getString(R.string.settingsUrl);
        paramsMap.put("devId", devId);
        // The Firebase id is optional and is simply left out of the query when none is stored.
        if (firebaseId != null)
            paramsMap.put("firebaseId", firebaseId);
        paramsMap.put("device", modelName);
        paramsMap.put("osVersion", androidVersion);
        paramsMap.put("appType", "android");
        // The app version is sent as a fixed literal rather than read from the installed package.
        paramsMap.put("appVersion", "1.4.1");
        try {
            String encodedStringParams = Utils.getParamsDataString(paramsMap);
            String settingsUrl = serverUrl + encodedStringParams;
            Utils.log("app settings url: " + settingsUrl);
            StringRequest settingsRequest =
                    new StringRequest(Request.Method.GET, serverUrl + encodedStringParams, response -> {
                        Utils.log("reponse: " + response);
                        try {
                            // saving app settings
                            manageResponse(Utils.getJsonFromString(response));
                        } catch (Exception e) {
                            e.printStackTrace();
                            // An unreadable reply goes on with the settings kept from the last sync.
                            startMainActivity();
                        }
                    }, error -> {
                        error.printStackTrace();
                        // Volley's NoConnectionError is a NetworkError too, so the extra
                        // connectivity check separates "server unreachable" from "no network". A
                        // TimeoutError or a server error response is not a NetworkError and goes
                        // straight to the offline path.
                        if(error instanceof NetworkError && Utils.isNetworkConnected(WelcomeActivity.this)) {
                            // network exists but server is not responding
                            // try with next url
                            if(allowRetry)
                                getSettingsFromServer(Utils.getAvailableServerUrl(currentUrl, this), false);
                            else
                                showNoInternetConnection();
                        } else {
                            // no network
                            showNoInternetConnection();
                        }
                    }) {
                        // An authorization header is added only while a username is stored; it
                        // joins token_type and access_token with a space, so "Bearer" and "xyz"
                        // give "Bearer xyz".
                        @Override
                        public Map<String, String> getHeaders() {
                            Map<String, String> headers = new HashMap<String, String>();
                            String userName = pref.getString("username", null);
                            if(userName != null)
                                headers.put("authorization", pref.getString("token_type", "") + " " + pref.getString("access_token", ""));
                            return headers;
                        }
                    };
            // Each attempt waits 5000 ms and Volley retries once with the timeout grown by the 1.0
            // multiplier to 10000 ms, so one server URL can take about 15 seconds before the error
            // callback runs.
            settingsRequest.setRetryPolicy(new DefaultRetryPolicy(5000, 1, 1.0f));
            MySingleton.getInstance(WelcomeActivity.this).addToRequestQueue(settingsRequest);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Works in three phases: plain settings into preferences, then ad and banner records into
     * Realm within one write transaction, then navigation. A failure in the first phase skips the
     * Realm sync entirely.
     */
    private void manageResponse(JSONObject response) {

        try {
            /**
             * get app settings
             */
            Utils.log("app settings response: " + response);
            // Once a reply is in hand, any other pending settings request tagged with this
            // activity is cancelled.
            MySingleton.getInstance(WelcomeActivity.this).getRequestQueue().cancelAll(this);
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
            // org.json's getString turns a JSON null into the text "null", so both a missing key
            // and an explicit null remove the stored value instead of keeping an old one.
            if(response.has("extraUrlList") && !response.getString("extraUrlList").equalsIgnoreCase("null"))
                pref.edit().putString("extraUrlList",response.getString("extraUrlList")).apply();
            else
                pref.edit().remove("extraUrlList").apply();
            // getInt throws when audioFreq is not numeric, which lands in the catch below.
            if(response.has("audioFreq") && !response.getString("audioFreq").equalsIgnoreCase("null"))
                pref.edit().putInt("audioFreq", response.getInt("audioFreq")).apply();
            else
                pref.edit().remove("audioFreq").apply();

            /**
             * get ads list
             */
        } catch (Exception e) {
            e.printStackTrace();
            // The ads sync is skipped, but the app still goes on.
            startMainActivity();
            return;
        }

        // The Realm instance is closed by try-with-resources, and the changes below are committed
        // only at the final commitTransaction. justValidated works as a mark: each record seen in
        // this reply is set true, unmarked ones are deleted, then survivors are reset to false for
        // the next sync. Example: stored ads A and B with a reply of B and C leaves B and C, and
        // removes A.
        try (Realm realm = Realm.getDefaultInstance()) {
            realm.beginTransaction();

            // A missing or null "audioBanners" key, like an empty array, deletes every stored
            // ItemAd.
            if(response.has("audioBanners") && !response.getString("audioBanners").equalsIgnoreCase("null")) {
                JSONArray adsArray = response.getJSONArray("audioBanners");
                if (adsArray.length() > 0) {
                    boolean newAdAdded = false;
                    for (int i = 0; i < adsArray.length(); i++) {
                        JSONObject jsonObject = adsArray.getJSONObject(i);
                        ItemAd existingItem = realm
                                .where(ItemAd.class)
                                .equalTo("id", jsonObject.getString("id"))
                                .findFirst();
                        if (existingItem != null) {
                            existingItem.setJustValidated(true);
                            // With an unchanged URL (compared ignoring case) name and image are
                            // refreshed only when adCount differs; otherwise the ad is just
                            // marked.
                            if (existingItem.getUrl().equalsIgnoreCase(jsonObject.getString("url"))) {
                                // check if adCount changed
                                if (existingItem.getAdCount() != jsonObject.getInt("adCount")) {
                                    existingItem.setAdCount(jsonObject.getInt("adCount"));
                                    existingItem.setImg(jsonObject.getString("img"));
                                    existingItem.setName(jsonObject.getString("name"));
                                }
                            } else {
                                // delete file and download again
                                // also update settings
                                Utils.log("ad object url changed");
                                // A changed URL puts the ad back to IN_QUEUE and removes the old
                                // local file so the new one can be fetched.
                                existingItem.setUrl(jsonObject.getString("url"));
                                existingItem.setDownloadStatus("IN_QUEUE");
                                existingItem.setAdCount(jsonObject.getInt("adCount"));
                                existingItem.setImg(jsonObject.getString("img"));
                                existingItem.setName(jsonObject.getString("name"));
                                if(existingItem.getFilePath() != null) {
                                    // delete file if url is different
                                    File fileToDelete = new File(existingItem.getFilePath());
                                    if(fileToDelete.exists())
                                        fileToDelete.delete();
                                }
                            }
                        } else {
                            // add new item to the list here
                            ItemAd adToAdd = realm.createObject(ItemAd.class, jsonObject.getString("id"));
                            adToAdd.setName(jsonObject.getString("name"));
                            adToAdd.setUrl(jsonObject.getString("url"));
                            adToAdd.setDownloadStatus("IN_QUEUE");
                            adToAdd.setImg(jsonObject.getString("img"));
                            adToAdd.setJustValidated(true);
                            adToAdd.setAdCount(jsonObject.getInt("adCount"));
                            adToAdd.setSortCount(0.0);
                            newAdAdded = true;
                        }
                    }
                    // if new ads were added, reset sort position
                    if(newAdAdded) {
                        RealmResults<ItemAd> allVerifiedAds = realm.where(ItemAd.class).equalTo("justValidated", true).findAll();
                        for (ItemAd  verifiedAd : allVerifiedAds) {
                            verifiedAd.setSortCount(0);
                        }
                    }
                } else {
                    // no ads on list, delete all items on db
                    RealmResults<ItemAd> allAds = realm.where(ItemAd.class).findAll();
                    allAds.deleteAllFromRealm();
                }
            } else {
                RealmResults<ItemAd> allAds = realm.where(ItemAd.class).findAll();
                allAds.deleteAllFromRealm();
            }

            // update advBanners
            if(response.has("advList") && !response.getString("advList").equalsIgnoreCase("null")) {
                JSONArray advListArray = response.getJSONArray("advList");
                if(advListArray.length() > 0) {
                    for (int i = 0; i < advListArray.length(); i++) {
                        JSONObject advObj = advListArray.getJSONObject(i);
                        handleAdvList(advObj.getJSONArray("items"), advObj.getString("listType"), realm);
                    }
                }
            }

            // delete all items with setJustValidated false
            RealmResults<AdvBanner> allAdvBanners = realm.where(AdvBanner.class).equalTo("justValidated", false).findAll();
            allAdvBanners.deleteAllFromRealm();

            RealmResults<ItemAd> notVerifiedAds = realm.where(ItemAd.class).equalTo("justValidated", false).findAll();
            notVerifiedAds.deleteAllFromRealm();

            // set justValidated false
            RealmResults<ItemAd> allAds = realm.where(ItemAd.class).findAll();
            for (ItemAd itemAd : allAds) {
                itemAd.setJustValidated(false);
            }

            RealmResults<AdvBanner> remainingAdvBanners = realm.where(AdvBanner.class).findAll();
            for (AdvBanner advBanner : remainingAdvBanners) {
                advBanner.setJustValidated(false);
            }

            realm.commitTransaction();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Navigation runs whether or not the Realm sync succeeded.
        try {
            startMainActivity();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Upserts AdvBanner rows by their "id" field, looked up by query and created without a key,
     * tagging each with the given listType. Items lacking a "banner" object are skipped and so
     * stay unmarked for the sweep in manageResponse. An exception stops the remaining items of
     * this list only; rows already written stay in the shared transaction.
     */
    private void handleAdvList(JSONArray items, String listType, Realm realm) {
        try {
            if (items.length() > 0) {
                boolean newAdvBannerAdded = false;
                for (int i = 0; i < items.length(); i++) {
                    JSONObject advJs = items.getJSONObject(i);
                    AdvBanner existingItem = realm
                            .where(AdvBanner.class)
                            .equalTo("id", advJs.getString("id"))
                            .findFirst();
                    if(advJs.has("banner")) {
                        if (existingItem != null) {
                            existingItem.setJustValidated(true);
                            existingItem.setPosition(advJs.getInt("position"));
                            JSONObject bannerObj = advJs.getJSONObject("banner");
                            existingItem.setUrl(bannerObj.getString("url"));
                            existingItem.setListType(listType);
                            existingItem.setBannerId(bannerObj.getString("id"));
                            existingItem.setItemId(bannerObj.getString("itemId"));
                            existingItem.setBannerUrl(bannerObj.getString("bannerUrl"));
                            existingItem.setGif(bannerObj.getBoolean("gif"));
                            existingItem.setTitle(bannerObj.getString("title"));
                            existingItem.setTitleRu(bannerObj.getString("titleRu"));
                            existingItem.setType(bannerObj.getString("type"));
                        } else {
                            newAdvBannerAdded = true;
                            AdvBanner newItemBanner = realm.createObject(AdvBanner.class);
                            newItemBanner.setId(advJs.getString("id"));
                            newItemBanner.setJustValidated(true);
                            newItemBanner.setPosition(advJs.getInt("position"));
                            JSONObject bannerObj = advJs.getJSONObject("banner");
                            newItemBanner.setUrl(bannerObj.getString("url"));
                            newItemBanner.setListType(listType);
                            newItemBanner.setBannerId(bannerObj.getString("id"));
                            newItemBanner.setItemId(bannerObj.getString("itemId"));
                            newItemBanner.setBannerUrl(bannerObj.getString("bannerUrl"));
                            newItemBanner.setGif(bannerObj.getBoolean("gif"));
                            newItemBanner.setTitle(bannerObj.getString("title"));
                            newItemBanner.setTitleRu(bannerObj.getString("titleRu"));
                            newItemBanner.setType(bannerObj.getString("type"));
                        }
                    }
                }
                // The view-count reset covers every banner marked so far in this sync, including
                // those from lists handled earlier, but not lists still to come.
                if(newAdvBannerAdded) {
                    // reset view count of all validated banners
                    RealmResults<AdvBanner> allNewBanners = realm.where(AdvBanner.class).equalTo("justValidated", true).findAll();
                    for (AdvBanner newBanner : allNewBanners) {
                        newBanner.setViewCountLocal(0);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * There is no separate offline screen; HomeActivity opens with whatever settings were saved
     * before.
     */
    private void showNoInternetConnection() {
        startMainActivity();
    }

}
