/*
 * Collects recorded ad event counts from Realm, posts them to the server and, when the server
 * answers with a true status, empties the stored period lists. doWork builds the payload with
 * getAdStats and hands it to sendAdStats, which queues a Volley POST and returns without waiting
 * for it. clearAdStats runs only from that request's response listener. Audio ads contribute their
 * listen periods, while the BannerAd and AdvBanner models both feed their view and click periods
 * into one shared banner section. Each period is sent as a one-key object that maps its event
 * time, as a string, to its count.
 */
package com.ralderex.aydym.v2.workers;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;
import androidx.preference.PreferenceManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.ralderex.aydym.R;
import com.ralderex.aydym.v2.realmModels.AdEventPeriod;
import com.ralderex.aydym.v2.realmModels.AdvBanner;
import com.ralderex.aydym.v2.realmModels.BannerAd;
import com.ralderex.aydym.v2.realmModels.ItemAd;
import com.ralderex.aydym.v2.utils.Utils;
import com.ralderex.utils.MySingleton;

import io.realm.Realm;
import io.realm.RealmList;
import io.realm.RealmResults;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class AdvStatsWorker extends Worker {

    /**
     * Used for string resources, the device id, default preferences and the request queue,
     * including inside the request callbacks that run after doWork has returned.
     */
    private final Context context;

    public AdvStatsWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
        this.context = context;
    }

    @NonNull
    @Override
    public Result doWork() {

        // getAdStats returns null when nothing was recorded or building failed; sendAdStats then
        // only logs and returns.
        JSONObject jsonObject = getAdStats();
        sendAdStats(jsonObject);

        // Success is returned once the request is queued. The upload's outcome arrives later in
        // the listeners, so it never makes the work fail or retry.
        return Result.success();
    }

    /**
     * Builds {"devId", "appType", "stats": [...]} with at most one "audioAdv" and one "banner"
     * section, or returns null when no ad has any recorded period or building the payload throws.
     */
    private JSONObject getAdStats() {
        JSONObject jsonObject = new JSONObject();

        // try-with-resources closes the Realm instance on every path, including the early return
        // of null further down.
        try (Realm realm = Realm.getDefaultInstance()) {

            jsonObject.put("devId", Utils.getDeviceId(context));


            RealmResults<ItemAd> adEventRealmResults = realm.where(ItemAd.class).findAll();

            JSONArray jAdStats = new JSONArray();

            // Ads with a null or empty listen list are skipped, so no ad appears with an empty
            // listens array.
            for (ItemAd itemAd : adEventRealmResults) {

                RealmList<AdEventPeriod> adEventRealmList = itemAd.getListenPeriods();

                if(adEventRealmList == null || adEventRealmList.size() == 0){
                    continue;
                }

                JSONObject jAdStat = new JSONObject();
                jAdStat.put("audioAdvId", itemAd.getId());

                JSONArray jAdListens = new JSONArray();

                for (AdEventPeriod adEventPeriod : adEventRealmList) {

                    JSONObject jAdListen = new JSONObject();
                    // The event time becomes the key and the count the value. For example, a
                    // period with time 100 and count 4 gives {"100":4}.
                    jAdListen.put(String.valueOf(adEventPeriod.getEventTime()), adEventPeriod.getEventCount());
                    jAdListens.put(jAdListen);
                }

                jAdStat.put("listens", jAdListens);
                jAdStats.put(jAdStat);
            }

            JSONObject jAudioAdvStats = new JSONObject();
            // The audio section gets a type only when at least one ad had periods. The later
            // has("type") check uses this to leave an empty section out of the payload.
            if (jAdStats.length() > 0) {
                jAudioAdvStats.put("type", "audioAdv");
                jAudioAdvStats.put("stats", jAdStats);
            }


            RealmResults<BannerAd> bannerAdEventRealmResults = realm.where(BannerAd.class).findAll();

            JSONArray jBannerAdStats = new JSONArray();

            // A banner goes into the array only when it has views, clicks or both. Either array is
            // omitted when its list is null or empty.
            for (BannerAd bannerAd : bannerAdEventRealmResults) {

                RealmList<AdEventPeriod> viewsPeriod = bannerAd.getViewPeriods();
                RealmList<AdEventPeriod> clicksPeriod = bannerAd.getClickPeriods();

                JSONObject jBannerAdStat = new JSONObject();
                jBannerAdStat.put("bannerId", bannerAd.getId());

                if (viewsPeriod != null && viewsPeriod.size() > 0) {
                    JSONArray jAdViews = new JSONArray();

                    for (AdEventPeriod adEventPeriod : viewsPeriod) {
                        JSONObject jAdListen = new JSONObject();
                        jAdListen.put(String.valueOf(adEventPeriod.getEventTime()), adEventPeriod.getEventCount());
                        jAdViews.put(jAdListen);
                    }

                    jBannerAdStat.put("views", jAdViews);
                }



                if (clicksPeriod != null && clicksPeriod.size() > 0) {
                    JSONArray jAdClicks = new JSONArray();

                    for (AdEventPeriod adEventPeriod : clicksPeriod) {
                        JSONObject jAdListen = new JSONObject();
                        jAdListen.put(String.valueOf(adEventPeriod.getEventTime()), adEventPeriod.getEventCount());
                        jAdClicks.put(jAdListen);
                    }

                    jBannerAdStat.put("clicks", jAdClicks);
                }

                if(jBannerAdStat.has("views") || jBannerAdStat.has("clicks")){
                    jBannerAdStats.put(jBannerAdStat);
                }

            }


            // AdvBanner rows go into the same jBannerAdStats array as BannerAd rows, keyed by
            // getBannerId instead of getId, so the server receives a single banner section for
            // both models.
            RealmResults<AdvBanner> advBannersRealmResults = realm.where(AdvBanner.class).findAll();

            for (AdvBanner advBanner : advBannersRealmResults) {

                RealmList<AdEventPeriod> viewsPeriod = advBanner.getViewPeriods();
                RealmList<AdEventPeriod> clicksPeriod = advBanner.getClickPeriods();

                JSONObject jBannerAdStat = new JSONObject();
                jBannerAdStat.put("bannerId", advBanner.getBannerId());

                if (viewsPeriod != null && viewsPeriod.size() > 0) {
                    JSONArray jAdViews = new JSONArray();

                    for (AdEventPeriod adEventPeriod : viewsPeriod) {
                        JSONObject jAdListen = new JSONObject();
                        jAdListen.put(String.valueOf(adEventPeriod.getEventTime()), adEventPeriod.getEventCount());
                        jAdViews.put(jAdListen);
                    }

                    jBannerAdStat.put("views", jAdViews);
                }



                if (clicksPeriod != null && clicksPeriod.size() > 0) {
                    JSONArray jAdClicks = new JSONArray();

                    for (AdEventPeriod adEventPeriod : clicksPeriod) {
                        JSONObject jAdListen = new JSONObject();
                        jAdListen.put(String.valueOf(adEventPeriod.getEventTime()), adEventPeriod.getEventCount());
                        jAdClicks.put(jAdListen);
                    }

                    jBannerAdStat.put("clicks", jAdClicks);
                }

                if(jBannerAdStat.has("views") || jBannerAdStat.has("clicks")){
                    jBannerAdStats.put(jBannerAdStat);
                }

            }


            JSONObject jBannerAdvStats = new JSONObject();
            if (jBannerAdStats.length() > 0) {
                jBannerAdvStats.put("type", "banner");
                jBannerAdvStats.put("stats", jBannerAdStats);
            }


            // When both sections exist, audio comes before banner. With only banners recorded,
            // stats is [{"type":"banner","stats":[...]}].
            JSONArray jAllStats =  new JSONArray();
            if(jAudioAdvStats.has("type")){
                jAllStats.put(jAudioAdvStats);
            }
            if(jBannerAdvStats.has("type")){
                jAllStats.put(jBannerAdvStats);
            }

            // With both sections empty there is nothing to send, and returning null stops
            // sendAdStats from posting.
            if(jAllStats.length() == 0){
                return null;
            }

            jsonObject.put("stats", jAllStats);
            jsonObject.put("devId", Utils.getDeviceId(context));
            jsonObject.put("appType", "android");

            Utils.log("ad statistic: " + jsonObject);

        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }


        return jsonObject;
    }

    private void sendAdStats(JSONObject statJson) {
        if (statJson == null) {
            Utils.log("ad stats is null");
            return;
        }

        // The endpoint is the server base and the ad stats path from string resources, joined with
        // no separator.
        String url = context.getString(R.string.serverUrl) + context.getString(R.string.saveAdStatUrl);

        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, url, statJson, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Utils.log("response ad stats: " + response);
                try {
                    // Stats are cleared only on an explicit true status. A missing key or false
                    // leaves them stored to be sent again, and a non-boolean value throws into the
                    // catch below with the same effect.
                    if (response.has("status")) {
                        boolean status = response.getBoolean("status");
                        if (status) {
                            clearAdStats();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A network or HTTP error is only logged. Nothing is cleared, so the same counts
                // go out on a later run.
                Utils.log("error in send adv stats");
                error.printStackTrace();
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                HashMap<String, String> headers = new HashMap<>();
                SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
                // The header is added only when all three preferences exist. For example,
                // token_type Bearer and access_token abc give "Bearer abc". The username must be
                // present but is not sent.
                if (settings.contains("username") &&
                        settings.contains("access_token") &&
                        settings.contains("token_type")) {
                    headers.put("authorization", settings.getString("token_type", "") + " " +
                            settings.getString("access_token", ""));
                }
                return headers;
            }
        };


        MySingleton.getInstance(context).addToRequestQueue(request);
    }

    /**
     * Empties every listen, view and click list of every ad within one transaction. It does not
     * subtract what was sent; clear() removes all entries from each list.
     */
    private void clearAdStats() {
        try (Realm realm = Realm.getDefaultInstance()) {
            realm.beginTransaction();
            RealmResults<ItemAd> adEventRealmResults = realm.where(ItemAd.class).findAll();

            for (ItemAd itemAd : adEventRealmResults) {

                RealmList<AdEventPeriod> adEventRealmList = itemAd.getListenPeriods();
                adEventRealmList.clear();
            }


            RealmResults<BannerAd> bannerAdEventRealmResults = realm.where(BannerAd.class).findAll();

            for (BannerAd bannerAd : bannerAdEventRealmResults) {

                RealmList<AdEventPeriod> viewPeriods = bannerAd.getViewPeriods();
                RealmList<AdEventPeriod> clickPeriods = bannerAd.getClickPeriods();

                viewPeriods.clear();
                clickPeriods.clear();
            }


            RealmResults<AdvBanner> advBannersRealmResults = realm.where(AdvBanner.class).findAll();

            for (AdvBanner advBanner : advBannersRealmResults) {

                RealmList<AdEventPeriod> viewsPeriod = advBanner.getViewPeriods();
                RealmList<AdEventPeriod> clicksPeriod = advBanner.getClickPeriods();

                viewsPeriod.clear();
                clicksPeriod.clear();

            }


            // All clears across the three models become visible together at this commit.
            realm.commitTransaction();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
