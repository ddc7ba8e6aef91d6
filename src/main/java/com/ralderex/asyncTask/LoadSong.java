/*
 * Fetches a song list in the background using a request body from the caller and reports it, with
 * any server status, to the listener on the UI thread. Entries in songs_list are either songs,
 * turned into ItemSong objects in reply order, or status records carrying success and msg.
 */
package com.ralderex.asyncTask;

import android.os.AsyncTask;
import android.util.Log;

import com.ralderex.interfaces.SongListener;
import com.ralderex.item.ItemSong;
import com.ralderex.utils.Constant;
import com.ralderex.utils.JsonUtils;

import java.util.ArrayList;

import okhttp3.RequestBody;

import org.json.JSONArray;
import org.json.JSONObject;

public class LoadSong extends AsyncTask<String, String, String> {

    private SongListener songListener;
    private ArrayList<ItemSong> arrayList;
    /**
     * Stay at "0" and empty unless songs_list holds a status record; with several, the last one
     * wins.
     */
    private String verifyStatus = "0";
    private String message = "";
    private RequestBody requestBody;

    public LoadSong(SongListener songListener, RequestBody requestBody) {
        this.arrayList = new ArrayList<>();
        this.songListener = songListener;
        this.requestBody = requestBody;
    }

    @Override
    protected void onPreExecute() {
        songListener.onStart();
        super.onPreExecute();
    }

    @Override
    protected String doInBackground(String... strings) {
        try {
            String response = JsonUtils.okhttpPost(Constant.SERVER_URL, requestBody);

            JSONObject mainJson = new JSONObject(response);
            JSONObject jsonObject = mainJson.getJSONObject("ONLINE_MP3");
            // A missing ONLINE_MP3 or songs_list throws, so the result is "0" with an empty list.
            JSONArray jsonArray = jsonObject.getJSONArray("songs_list");
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject objJson = jsonArray.getJSONObject(i);

                // Status records and songs can share one array, so three songs plus one success
                // entry give a list of three and that entry's success and msg.
                if (!objJson.has("success")) {

                    String id = objJson.getString("id");
                    String cId = objJson.getString("cat_id");
                    String catName = objJson.getString("category_name");
                    String artistName = objJson.getString("mp3_artist");
                    String songTitle = objJson.getString("mp3_title");
                    String url = objJson.getString("mp3_url");
                    String desc = objJson.getString("mp3_description");
                    String duration = objJson.getString("mp3_duration");
                    String imageB = objJson.getString("mp3_thumbnail_b").replace(" ", "%20");
                    String imageS = objJson.getString("mp3_thumbnail_s").replace(" ", "%20");
                    String totalRate = objJson.getString("total_rate");
                    String avgRate = objJson.getString("user_rate");
                    String viewCount = objJson.getString("total_views");
                    String downloadCount = objJson.getString("total_download");
                    Log.i("CLIP_LINK_LOAD_SONG", "CLIP_LINK_LOAD_SONG: " + avgRate);
                    ItemSong objSong = new ItemSong(id, cId, catName, artistName, url, imageB, imageS, songTitle, duration, desc, totalRate, avgRate, viewCount, downloadCount);
                    arrayList.add(objSong);
                } else {
                    verifyStatus = objJson.getString("success");
                    message = objJson.getString("msg");
                }
            }
            // "1" means the whole array parsed, even if it held only status records and the list
            // is empty.
            return "1";
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "0";
    }

    @Override
    protected void onPostExecute(String s) {
        // On "0" the list may hold songs parsed before the failure; the result code is what tells
        // a partial list from a complete one.
        songListener.onEnd(s, verifyStatus, message, arrayList);
        super.onPostExecute(s);
    }
}
