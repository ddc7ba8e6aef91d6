/*
 * Reads stored video watch periods oldest first and builds them into one "videoFile" section of a
 * JSON payload. doWork chains getVideoStats and sendVideoStats. The POST is queued asynchronously,
 * and clearVideoStats runs from its response listener with the exact JSON object that was posted.
 * Each period is keyed by its listenTime as a string and holds one {videoFileId:{"c":count}}
 * object per video, which clearVideoStats walks back to find and reduce the matching rows.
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
import com.ralderex.aydym.v2.realmModels.VideoWatchPeriod;
import com.ralderex.aydym.v2.realmModels.VideoWatchStat;
import com.ralderex.aydym.v2.utils.Utils;
import com.ralderex.utils.MySingleton;

import io.realm.Realm;
import io.realm.RealmList;
import io.realm.RealmResults;
import io.realm.Sort;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Uploads per-period video watch counts under the "videoFile" type and takes the sent counts off
 * the stored periods once the server answers with a true "status".
 */
public class VideoStatsWorker extends Worker {

    /**
     * Used by the request callbacks and the header builder, which run after doWork has returned.
     */
    private final Context context;

    public VideoStatsWorker(Context context, WorkerParameters workerParams) {
        super(context, workerParams);

        this.context = context;
    }

    @NonNull
    @Override
    public Result doWork() {

        JSONObject jobj = getVideoStats();
        sendVideoStats(jobj);

        // Returned once the request is queued. Whether the upload succeeded is known only later,
        // in the listeners.
        return Result.success();
    }

    private JSONObject getVideoStats() {

        try (Realm realm = Realm.getDefaultInstance()) {
            Utils.log("showing all video stats");
            // Ascending listenTime makes the listens array run oldest first.
            RealmResults<VideoWatchPeriod> videoListenPeriods = realm.where(VideoWatchPeriod.class)
                    .sort("listenTime", Sort.ASCENDING).findAll();

            // Only an empty table returns null. Periods that exist but have no videos still
            // produce a payload, with an empty listens array.
            if (videoListenPeriods.size() == 0) {
                return null;
            }

            //VIDEOS
            JSONArray jVideoFileStats = new JSONArray();
            JSONObject jVideoFileObject = new JSONObject();
            jVideoFileObject.put("type", "videoFile");

            JSONArray jVideFileListenStats = new JSONArray();
            for (VideoWatchPeriod period : videoListenPeriods) {
                RealmList<VideoWatchStat> videoStats = period.getVideWatchStats();
                // Periods without videos are left out of the payload, so clearVideoStats never
                // visits them.
                if (videoStats.size() == 0) {
                    continue;
                }

                JSONObject jVideoFileListenStat = new JSONObject();

                JSONArray jVideoListens = new JSONArray();
                for (VideoWatchStat stat : videoStats) {
                    JSONObject jVideoListen = new JSONObject();
                    JSONObject jVideoParams = new JSONObject();

                    // For example, video v1 watched 4 times in period 100 gives
                    // {"100":[{"v1":{"c":4}}]} in listens.
                    jVideoParams.put("c", stat.getListenCount());

                    jVideoListen.put(stat.getVideoFileId(), jVideoParams);
                    jVideoListens.put(jVideoListen);
                }

                jVideoFileListenStat.put(String.valueOf(period.getListenTime()), jVideoListens);
                jVideFileListenStats.put(jVideoFileListenStat);
            }

            jVideoFileObject.put("listens", jVideFileListenStats);
            jVideoFileStats.put(jVideoFileObject);

            // The top-level object holds devId, a one-element stats array containing the videoFile
            // section, and appType.
            JSONObject jObj = new JSONObject();
            jObj.put("devId", Utils.getDeviceId(getApplicationContext()));
            jObj.put("stats", jVideoFileStats);
            jObj.put("appType", "android");

            Utils.log("video stats json: " + jObj);

            return jObj;

        } catch (Exception e) {
            // Any failure drops this run's payload and leaves storage untouched.
            e.printStackTrace();
        }

        return null;
    }

    private void sendVideoStats(JSONObject statJson) {
        if (statJson == null) {
            Utils.log("video stats is null");
            return;
        }

        // The endpoint is the server base and the video stats path from string resources, joined
        // with no separator.
        String url = context.getString(R.string.serverUrl) + context.getString(R.string.saveVideoStatUrl);

        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, url, statJson, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Utils.log("response video stats: " + response);
                try {
                    // Counts are reduced only on an explicit true status. Otherwise they stay
                    // stored for the next upload.
                    if (response.has("status")) {
                        boolean status = response.getBoolean("status");
                        if (status) {
                            // The posted statJson is reused, so only the counts actually sent are
                            // subtracted.
                            clearVideoStats(statJson);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Errors are only logged, and the counts stay stored for a later run.
                Utils.log("error in send stats");
                error.printStackTrace();
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                HashMap<String, String> headers = new HashMap<>();
                SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
                // Adds "token_type access_token" as authorization only when username, access_token
                // and token_type are all stored.
                if (settings.contains("username") &&
                        settings.contains("access_token") &&
                        settings.contains("token_type")) {
                    headers.put("authorization", settings.getString("token_type", "") + " "
                            + settings.getString("access_token", ""));
                }
                return headers;
            }
        };

        MySingleton.getInstance(context).addToRequestQueue(request);
    }

    /**
     * Takes the counts sent in statJson off the stored rows in a single transaction. A video row
     * whose count reaches zero is deleted, and so is a period left without videos; counts added
     * after the payload was built stay.
     */
    private void clearVideoStats(JSONObject statJson) {
        try (Realm realm = Realm.getDefaultInstance()) {

            // Reads the first stats entry, which getVideoStats fills with the videoFile section,
            // its only entry.
            JSONArray jVideFileListenStats = statJson.getJSONArray("stats").getJSONObject(0).getJSONArray("listens");
            realm.beginTransaction();
            for (int i = 0; i < jVideFileListenStats.length(); i++) {
                // Each listens entry and video entry has exactly one key, so keys().next() yields
                // the period time or the video file id.
                String time = jVideFileListenStats.getJSONObject(i).keys().next();
                JSONArray jVideoListens = jVideFileListenStats.getJSONObject(i).getJSONArray(time);
                VideoWatchPeriod period = realm.where(VideoWatchPeriod.class).equalTo("listenTime", Long.valueOf(time)).findFirst();
                // A period that is no longer stored is skipped.
                if (period == null) {
                    continue;
                }
                for (int j = 0; j < jVideoListens.length(); j++) {
                    String videoFileId = jVideoListens.getJSONObject(j).keys().next();
                    for (VideoWatchStat stat : period.getVideWatchStats()) {
                        if (stat.getVideoFileId().equals(videoFileId)) {
                            // For example, stored 7 with 4 sent leaves 3. Stored 4 with 4 sent
                            // reaches 0, and the row is deleted.
                            stat.setListenCount(stat.getListenCount() - jVideoListens.getJSONObject(j).getJSONObject(videoFileId).getInt("c"));
                            if (stat.getListenCount() <= 0) {
                                stat.deleteFromRealm();
                            }
                            // Breaks after the first match, which also stops iterating over a list
                            // that a deletion may have just changed.
                            break;
                        }
                    }
                }
                // Checked after all sent videos have been handled, so a period left with no videos
                // is removed.
                if (period.getVideWatchStats().isEmpty()) {
                    period.deleteFromRealm();
                }
            }
            // All subtractions and deletions for the payload become visible together at this
            // commit.
            realm.commitTransaction();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
