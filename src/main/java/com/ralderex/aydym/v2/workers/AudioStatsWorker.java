/*
 * Turns stored song listen periods into a JSON payload, posts it, and subtracts the posted counts
 * from the stored rows after a true response. doWork calls getStats and then sendStats. The POST
 * is asynchronous, and clearStats runs from the response listener with the same JSON object that
 * was sent, so it walks back exactly what the server received. Periods are keyed by listenTime and
 * songs by song id. Each song carries a total count plus optional per-playlist and per-album
 * counts, which are matched back by id when subtracting.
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
import com.ralderex.aydym.v2.realmModels.AlbumStat;
import com.ralderex.aydym.v2.realmModels.ListenPeriod;
import com.ralderex.aydym.v2.realmModels.ListenStat;
import com.ralderex.aydym.v2.realmModels.PlaylistStat;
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
 * Uploads per-period song listen counts and takes the sent counts off the stored periods once the
 * server answers with a true "status".
 */
public class AudioStatsWorker extends Worker {

    /**
     * Used by the request callbacks and the header builder, which run after doWork has returned.
     */
    private final Context context;

    public AudioStatsWorker(Context context, WorkerParameters workerParams) {
        super(context, workerParams);

        this.context = context;
    }

    @NonNull
    @Override
    public Result doWork() {

        JSONObject jobj = getStats();
        sendStats(jobj);

        // Returned once the request is queued. An upload failure is only logged, and the data
        // waits for a later run.
        return Result.success();
    }

    private JSONObject getStats() {

        try (Realm realm = Realm.getDefaultInstance()) {
            Utils.log("showing all stats");
            // Ascending listenTime makes the listens array run oldest first.
            RealmResults<ListenPeriod> listenPeriods = realm.where(ListenPeriod.class).sort("listenTime", Sort.ASCENDING).findAll();

            // Only a completely empty table returns null. If every period has no songs, a payload
            // is still built, with an empty listens array.
            if (listenPeriods.size() == 0) {
                return null;
            }

            JSONArray jSongStats = new JSONArray();
            JSONObject jSongObject = new JSONObject();
            jSongObject.put("type", "song");

            JSONArray jListenStats = new JSONArray();
            for (ListenPeriod period : listenPeriods) {
                RealmList<ListenStat> stats = period.getListenStats();
                // Periods without songs are left out of the payload. As a result, clearStats never
                // visits them and they stay stored.
                if (stats.size() == 0) {
                    continue;
                }


                JSONObject jListenStat = new JSONObject();

                JSONArray jListenSongStats = new JSONArray();
                for (ListenStat stat : stats) {
                    JSONObject jListenSongStat = new JSONObject();
                    JSONObject jListenSongParams = new JSONObject();

                    // Each song becomes
                    // {songId:{"c":total,"p":[{playlistId:n}],"a":[{albumId:n}]}}. For example,
                    // song s1 heard 3 times, 2 of them from playlist p1, gives
                    // {"s1":{"c":3,"p":[{"p1":2}]}}. The "p" and "a" keys are omitted when their
                    // lists are empty.
                    jListenSongParams.put("c", stat.getListenCount());

                    RealmList<PlaylistStat> playlistStats = stat.getPlaylistStats();

                    if (playlistStats.size() > 0) {
                        JSONArray jPlaylistStats = new JSONArray();

                        for (PlaylistStat playlistStat : playlistStats) {
                            JSONObject jPlaylistStat = new JSONObject();
                            jPlaylistStat.put(playlistStat.getPlaylistId(), playlistStat.getListenCount());
                            jPlaylistStats.put(jPlaylistStat);
                        }
                        jListenSongParams.put("p", jPlaylistStats);
                    }

                    RealmList<AlbumStat> albumStats = stat.getAlbumStats();
                    if(albumStats.size() > 0){
                        JSONArray jAlbumStats = new JSONArray();

                        for (AlbumStat albumStat : albumStats) {
                            JSONObject jAlbumStat = new JSONObject();
                            jAlbumStat.put(albumStat.getAlbumId(), albumStat.getListenCount());
                            jAlbumStats.put(jAlbumStat);
                        }
                        jListenSongParams.put("a", jAlbumStats);
                    }

                    jListenSongStat.put(stat.getSongId(), jListenSongParams);
                    jListenSongStats.put(jListenSongStat);
                }

                // The period key is listenTime as a string, and clearStats turns it back with
                // Long.valueOf to find the stored row.
                jListenStat.put(String.valueOf(period.getListenTime()), jListenSongStats);
                jListenStats.put(jListenStat);
            }

            jSongObject.put("listens", jListenStats);
            jSongStats.put(jSongObject);

            // The top-level object holds devId, a one-element stats array containing the song
            // section, and appType.
            JSONObject jObj = new JSONObject();
            jObj.put("devId", Utils.getDeviceId(getApplicationContext()));
            jObj.put("stats", jSongStats);
            jObj.put("appType", "android");

            Utils.log("stats json: " + jObj);

            return jObj;

        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    private void sendStats(JSONObject statJson) {
        if (statJson == null) {
            Utils.log("stats is null");
            return;
        }

        // The endpoint is the server base and the song stats path from string resources, joined
        // with no separator.
        String url = context.getString(R.string.serverUrl) + context.getString(R.string.saveStatUrl);

        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, url, statJson, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Utils.log("response stats: " + response);
                try {
                    // Stored counts are reduced only on an explicit true status. A missing key or
                    // false keeps everything for the next upload.
                    if (response.has("status")) {
                        boolean status = response.getBoolean("status");
                        if (status) {
                            // Passing the same statJson that was posted means only the counts
                            // actually sent are subtracted.
                            clearStats(statJson);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Errors are only logged. Nothing is subtracted, so the same counts are sent again
                // later.
                Utils.log("error in send stats");
                error.printStackTrace();
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                HashMap<String, String> headers = new HashMap<>();
                SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
                // The authorization value is token_type, a space, then access_token, for example
                // "Bearer abc". It is added only when username, access_token and token_type are
                // all stored.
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
     * Takes the counts sent in statJson off the stored rows in a single transaction. A song,
     * playlist or album row whose count reaches zero is deleted (a song with its playlist and album
     * rows), and so is a period left without songs; counts added after the payload was built stay.
     */
    private void clearStats(JSONObject statJson) {
        try (Realm realm = Realm.getDefaultInstance()) {

            // Reads the first stats entry, which getStats fills with the song section, its only
            // entry.
            JSONArray jListenStats = statJson.getJSONArray("stats").getJSONObject(0).getJSONArray("listens");
            // The top-level JSON is read before the transaction starts, so a payload missing those
            // keys fails before any write.
            realm.beginTransaction();
            for (int i = 0; i < jListenStats.length(); i++) {
                // Every listens entry and song entry was built with exactly one key, so
                // keys().next() yields the period time or the song id.
                String time = jListenStats.getJSONObject(i).keys().next();
                JSONArray jListenSongStats = jListenStats.getJSONObject(i).getJSONArray(time);
                ListenPeriod period = realm.where(ListenPeriod.class).equalTo("listenTime", Long.valueOf(time)).findFirst();
                // A period that is no longer stored is skipped, together with all its songs.
                if (period == null) {
                    continue;
                }
                for (int j = 0; j < jListenSongStats.length(); j++) {
                    String songId = jListenSongStats.getJSONObject(j).keys().next();
                    JSONObject sent = jListenSongStats.getJSONObject(j).getJSONObject(songId);
                    for (ListenStat stat : period.getListenStats()) {
                        // Matching is by song id. A song that was sent but is no longer in the
                        // period is ignored.
                        if (stat.getSongId().equals(songId)) {
                            JSONArray jPlaylistStats = sent.optJSONArray("p");
                            for (int k = 0; jPlaylistStats != null && k < jPlaylistStats.length(); k++) {
                                String playlistId = jPlaylistStats.getJSONObject(k).keys().next();
                                for (PlaylistStat playlistStat : stat.getPlaylistStats()) {
                                    if (playlistStat.getPlaylistId().equals(playlistId)) {
                                        // For example, stored 5 with 2 sent leaves 3. Stored 2
                                        // with 2 sent reaches 0, and the playlist row is deleted.
                                        playlistStat.setListenCount(playlistStat.getListenCount() - jPlaylistStats.getJSONObject(k).getInt(playlistId));
                                        if (playlistStat.getListenCount() <= 0) playlistStat.deleteFromRealm();
                                        // Breaks after the first match, which also stops iterating
                                        // over a list that a deletion may have just changed.
                                        break;
                                    }
                                }
                            }
                            JSONArray jAlbumStats = sent.optJSONArray("a");
                            for (int k = 0; jAlbumStats != null && k < jAlbumStats.length(); k++) {
                                String albumId = jAlbumStats.getJSONObject(k).keys().next();
                                for (AlbumStat albumStat : stat.getAlbumStats()) {
                                    if (albumStat.getAlbumId().equals(albumId)) {
                                        albumStat.setListenCount(albumStat.getListenCount() - jAlbumStats.getJSONObject(k).getInt(albumId));
                                        if (albumStat.getListenCount() <= 0) albumStat.deleteFromRealm();
                                        break;
                                    }
                                }
                            }
                            // The total is subtracted last. For example, if a listen arrived while
                            // the request was in flight the stored count is 6, and with 5 sent, 1
                            // remains and the row stays.
                            stat.setListenCount(stat.getListenCount() - sent.getInt("c"));
                            if (stat.getListenCount() <= 0) {
                                // At zero, the song's remaining playlist and album rows are
                                // deleted before the song itself, so none are left behind once
                                // their song is gone.
                                stat.getPlaylistStats().deleteAllFromRealm();
                                stat.getAlbumStats().deleteAllFromRealm();
                                stat.deleteFromRealm();
                            }
                            // Stops at the first row with this song id and moves on to the next
                            // sent song.
                            break;
                        }
                    }
                }
                // Checked after every sent song has been handled, so a period whose sent songs all
                // reached zero is removed.
                if (period.getListenStats().isEmpty()) {
                    period.deleteFromRealm();
                }
            }
            // All subtractions and deletions for the whole payload become visible together here.
            realm.commitTransaction();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
