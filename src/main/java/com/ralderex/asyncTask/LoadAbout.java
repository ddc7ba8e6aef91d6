/*
 * Fetches app settings from the server in the background and copies them into Constant's static
 * fields, which other code then reads as global configuration. The listener's onStart fires before
 * the request and onEnd after it, receiving "1" or "0" for whether parsing finished, plus any
 * status and message the server sent. Fields are written one at a time, so a failure partway
 * leaves earlier fields updated and later ones, including itemAbout, at their old values.
 */
package com.ralderex.asyncTask;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.ralderex.interfaces.AboutListener;
import com.ralderex.item.ItemAbout;
import com.ralderex.utils.Constant;
import com.ralderex.utils.JsonUtils;
import com.ralderex.utils.Methods;

import okhttp3.RequestBody;

import org.json.JSONArray;
import org.json.JSONObject;

public class LoadAbout extends AsyncTask<String, String, String> {

    /**
     * Defaults passed to onEnd when the reply has no entry carrying a success key.
     */
    private String message = "", verifyStatus = "0";
    private Methods methods;
    private AboutListener aboutListener;

    public LoadAbout(Context context, AboutListener aboutListener) {
        this.aboutListener = aboutListener;
        methods = new Methods(context);
    }

    @Override
    protected void onPreExecute() {
        aboutListener.onStart();
        super.onPreExecute();
    }

    @Override
    protected String doInBackground(String... strings) {
        try {

            // The body is built by Methods for the app_details action; every other argument is
            // empty, zero or null here.
            RequestBody requestBody = methods.getAPIRequest("app_details", 0, "", "", "", "", "", "", "", "", "", "","", "", "", "", "",null);
            String response = JsonUtils.okhttpPost(Constant.SERVER_URL, requestBody);

            Log.i("RESPONSE: ", response);
            JSONObject mainJson = new JSONObject(response);
            // A reply without ONLINE_MP3 changes no settings and still returns "1".
            if (mainJson.has("ONLINE_MP3")) {
                JSONArray jsonArray = mainJson.getJSONArray("ONLINE_MP3");

                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject objJson = jsonArray.getJSONObject(i);
                    // Entries with a success key are status records, not settings; if several
                    // appear, the last one's values are kept.
                    if(!objJson.has("success")) {

                        String appName = objJson.getString("app_name");
                        String appLogo = objJson.getString("app_logo");
                        String appDesc = objJson.getString("app_description");
                        String appVersion = objJson.getString("app_version");
                        String appAuthor = objJson.getString("app_author");
                        String appContact = objJson.getString("app_contact");
                        String appEmail = objJson.getString("app_email");
                        String appWebsite = objJson.getString("app_website");
                        String appPrivacy = objJson.getString("app_privacy_policy");
                        String appDeveloped = objJson.getString("app_developed_by");
                        Constant.ad_banner_id = objJson.getString("banner_ad_id");
                        Constant.ad_inter_id = objJson.getString("interstital_ad_id");
                        // Boolean.parseBoolean gives true only for the text true in any case;
                        // other values, including 1, give false.
                        Constant.isBannerAd = Boolean.parseBoolean(objJson.getString("banner_ad"));
                        Constant.isInterAd = Boolean.parseBoolean(objJson.getString("interstital_ad"));
                        Constant.ad_publisher_id = objJson.getString("publisher_id");
                        // Integer.parseInt throws on non-numeric text, which jumps to the catch
                        // and returns "0" after the fields above have already been set.
                        Constant.adDisplay = Integer.parseInt(objJson.getString("interstital_ad_click"));
                        Constant.isSongDownload = Boolean.parseBoolean(objJson.getString("song_download"));
                        Constant.packageName=objJson.getString("package_name");

                        Constant.is_top_banner_bar = Boolean.parseBoolean(objJson.getString("top_banner_bar"));
                        Constant.is_middle_banner_bar = Boolean.parseBoolean(objJson.getString("middle_banner_bar"));
                        Constant.is_player_banner_bar = Boolean.parseBoolean(objJson.getString("player_banner_bar"));

                        Constant.playerBannerTitle = objJson.getString("player_banner_txt");
                        Constant.playerBannerImage = objJson.getString("player_banner_image");
                        Constant.playerBannerUrl = objJson.getString("player_banner_url");

                        Constant.banner_scroll_sekunt = Integer.parseInt(objJson.getString("banner_sekund"));

                        Constant.appYouTube = objJson.getString("app_youtube");

                        // Built last, after every setting has parsed, so it is only replaced when
                        // the whole entry was read without error.
                        Constant.itemAbout = new ItemAbout(appName, appLogo, appDesc, appVersion, appAuthor, appContact, appEmail, appWebsite, appPrivacy, appDeveloped);
                    }else {
                        verifyStatus = objJson.getString("success");
                        message = objJson.getString("msg");
                    }

                }
            }
            return "1";
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "0";
    }

    @Override
    protected void onPostExecute(String s) {
        // Runs on the UI thread, so the listener may update views; verifyStatus and message keep
        // their defaults unless a status record was seen.
        aboutListener.onEnd(s, verifyStatus, message);
        super.onPostExecute(s);
    }
}
