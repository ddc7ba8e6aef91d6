/*
 * Posts the caller's prepared request body to the server in the background and turns the
 * ONLINE_MP3 object of the reply into seven lists for the home screen: song groups each with its
 * own songs, latest artists, latest albums, trending songs, and main, top and middle banners. The
 * lists are created in the constructor, filled in doInBackground and handed to the listener in
 * onPostExecute with "1" for a complete parse or "0" after any exception. Sections are read in a
 * fixed order and any missing key stops the rest, so on "0" earlier lists may already hold items
 * while later ones stay empty.
 */
package com.ralderex.asyncTask;

import android.os.AsyncTask;

import com.ralderex.aydym.v2.utils.Utils;
import com.ralderex.interfaces.HomeListener;
import com.ralderex.item.ItemAlbums;
import com.ralderex.item.ItemArtist;
import com.ralderex.item.ItemHomeBanner;
import com.ralderex.item.ItemLocalBanner;
import com.ralderex.item.ItemSong;
import com.ralderex.utils.Constant;
import com.ralderex.utils.JsonUtils;

import java.util.ArrayList;

import okhttp3.RequestBody;

import org.json.JSONArray;
import org.json.JSONObject;

public class LoadHome extends AsyncTask<String, String, String> {

    /**
     * Each list starts empty and is only appended to, so the listener never receives null, only
     * possibly empty, lists.
     */
    private ArrayList<ItemHomeBanner> arrayListBanner;
    private ArrayList<ItemAlbums> arrayListAlbums;
    private ArrayList<ItemArtist> arrayListArtist;
    private ArrayList<ItemSong> arrayListSongs;
    private ArrayList<ItemLocalBanner> arrayListMainBanners, arrayListTopBanners,arrayListMiddleBanners;
    private HomeListener homeListener;
    /**
     * Supplied whole by the caller, so this task does not choose the API action; the reply must
     * still contain every section parsed below.
     */
    private RequestBody requestBody;

    public LoadHome(HomeListener homeListener, RequestBody requestBody) {
        this.arrayListBanner = new ArrayList<>();
        this.arrayListAlbums = new ArrayList<>();
        this.arrayListArtist = new ArrayList<>();
        this.arrayListSongs = new ArrayList<>();
        this.arrayListMainBanners = new ArrayList<>();
        this.arrayListTopBanners = new ArrayList<>();
        this.arrayListMiddleBanners = new ArrayList<>();
        this.homeListener = homeListener;
        this.requestBody = requestBody;

    }

    @Override
    protected void onPreExecute() {
        homeListener.onStart();
        super.onPreExecute();
    }

    @Override
    protected String doInBackground(String... strings) {
        try {
            // Runs off the UI thread; a network or parse failure anywhere below jumps to the catch
            // and yields "0".
            String response = JsonUtils.okhttpPost(Constant.SERVER_URL, requestBody);

            Utils.log("response home: " + response);

            JSONObject mainJson = new JSONObject(response);
            // getJSONObject throws if ONLINE_MP3 is absent or not an object, so unlike LoadAbout a
            // missing root counts as failure.
            JSONObject jsonObject = mainJson.getJSONObject("ONLINE_MP3");
            JSONArray jsonArray = jsonObject.getJSONArray("home_banner");

            // Each home_banner entry becomes one group holding its own songs_list, which the inner
            // loop parses into a fresh list per group.
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject objJson = jsonArray.getJSONObject(i);
                String catid = objJson.getString("bid");
                String cName = objJson.getString("banner_title");
                String sortInfo = objJson.getString("banner_sort_info");
                String cImage = objJson.getString("banner_image");

                // total_songs is kept as the server's text and is not compared with the number of
                // songs actually parsed.
                String totalSongs = objJson.getString("total_songs");
                JSONArray jsonArraySubCat = objJson.getJSONArray("songs_list");

                ArrayList<ItemSong> subArrayList = new ArrayList<>();

                for (int j = 0; j < jsonArraySubCat.length(); j++) {
                    JSONObject jsonObj = jsonArraySubCat.getJSONObject(j);
                    String id = jsonObj.getString("id");
                    String cId = jsonObj.getString("cat_id");
                    String catName = jsonObj.getString("category_name");
                    String artistName = jsonObj.getString("mp3_artist");
                    String songTitle = jsonObj.getString("mp3_title");
                    String url = jsonObj.getString("mp3_url");
                    String desc = jsonObj.getString("mp3_description");
                    String duration = jsonObj.getString("mp3_duration");
                    // Only spaces are percent-encoded, so a thumbnail path like my cover.jpg
                    // becomes my%20cover.jpg; other characters pass through unchanged.
                    String imageB = jsonObj.getString("mp3_thumbnail_b").replace(" ", "%20");
                    String imageS = jsonObj.getString("mp3_thumbnail_s").replace(" ", "%20");
                    String totalRate = jsonObj.getString("total_rate");
                    String avgRate = jsonObj.getString("user_rate");
                    String viewCount = jsonObj.getString("total_views");
                    String downloadCount = jsonObj.getString("total_download");
                    // ItemSong takes its fourteen values by position, with url before the two
                    // images and the title after them; every ItemSong call in these loaders uses
                    // this same order.
                    ItemSong objSongList = new ItemSong(id, cId, catName, artistName, url, imageB, imageS, songTitle, duration, desc, totalRate, avgRate, viewCount, downloadCount);

                    subArrayList.add(objSongList);
                }
                ItemHomeBanner objCategory = new ItemHomeBanner(catid, cName, cImage, sortInfo, totalSongs, subArrayList);
                arrayListBanner.add(objCategory);
            }


            // Artists and albums each carry a full image and a thumbnail; albums use aid as their
            // id key while artists use id.
            JSONArray jsonArrayArtist =  jsonObject.getJSONArray("latest_artist");
            for (int j = 0; j < jsonArrayArtist.length(); j++) {
                JSONObject jsonObj = jsonArrayArtist.getJSONObject(j);
                String id = jsonObj.getString("id");
                String name = jsonObj.getString("artist_name");
                String image = jsonObj.getString("artist_image");
                String imageS = jsonObj.getString("artist_image_thumb");
                ItemArtist itemArtist = new ItemArtist(id, name, image, imageS);
                arrayListArtist.add(itemArtist);
            }

            JSONArray jsonArrayAlbum =  jsonObject.getJSONArray("latest_album");
            for (int j = 0; j < jsonArrayAlbum.length(); j++) {
                JSONObject jsonObj = jsonArrayAlbum.getJSONObject(j);
                String id = jsonObj.getString("aid");
                String name = jsonObj.getString("album_name");
                String image = jsonObj.getString("album_image");
                String imageS = jsonObj.getString("album_image_thumb");
                ItemAlbums objAlbums = new ItemAlbums(id, name, image,imageS);
                arrayListAlbums.add(objAlbums);
            }


            // Trending songs use the same per-song fields as the grouped songs above but go into
            // one flat list.
            JSONArray jsonArrayNewSongs =  jsonObject.getJSONArray("trending_songs");
            for (int j = 0; j < jsonArrayNewSongs.length(); j++) {
                JSONObject jsonObj = jsonArrayNewSongs.getJSONObject(j);
                String id = jsonObj.getString("id");
                String cId = jsonObj.getString("cat_id");
                String catName = jsonObj.getString("category_name");
                String artistName = jsonObj.getString("mp3_artist");
                String songTitle = jsonObj.getString("mp3_title");
                String url = jsonObj.getString("mp3_url");
                String desc = jsonObj.getString("mp3_description");
                String duration = jsonObj.getString("mp3_duration");
                String imageB = jsonObj.getString("mp3_thumbnail_b").replace(" ", "%20");
                String imageS = jsonObj.getString("mp3_thumbnail_s").replace(" ", "%20");
                String totalRate = jsonObj.getString("total_rate");
                String avgRate = jsonObj.getString("user_rate");
                String viewCount = jsonObj.getString("total_views");
                String downloadCount = jsonObj.getString("total_download");
                ItemSong objSongList = new ItemSong(id, cId, catName, artistName, url, imageB, imageS, songTitle, duration, desc, totalRate, avgRate, viewCount, downloadCount);
                arrayListSongs.add(objSongList);
            }


            // The three banner arrays share one shape, banner_txt, bannerid, image_url and
            // web_url, and differ only in which list receives them; ItemLocalBanner takes the id
            // before the title.
            JSONArray jsonArray1 =  jsonObject.getJSONArray("banners_main");
            for (int i=0;i< jsonArray1.length(); i++){
                JSONObject jsonObject1 = jsonArray1.getJSONObject(i);
                String title = jsonObject1.getString("banner_txt");
                String id = jsonObject1.getString("bannerid");
                String imageUrl = jsonObject1.getString("image_url");
                String webUrl = jsonObject1.getString("web_url");

                ItemLocalBanner itemLocalBanner = new ItemLocalBanner(id, title, imageUrl, webUrl);
                arrayListMainBanners.add(itemLocalBanner);
            }

            JSONArray jsonArray2 =  jsonObject.getJSONArray("banners_top");
            for (int i=0;i< jsonArray2.length(); i++){
                JSONObject jsonObject1 = jsonArray2.getJSONObject(i);

                String title = jsonObject1.getString("banner_txt");
                String id = jsonObject1.getString("bannerid");
                String imageUrl = jsonObject1.getString("image_url");
                String webUrl = jsonObject1.getString("web_url");

                ItemLocalBanner itemLocalBanner = new ItemLocalBanner(id, title, imageUrl, webUrl);

                arrayListTopBanners.add(itemLocalBanner);
            }

            JSONArray jsonArray3 =  jsonObject.getJSONArray("banners_middle");
            for (int i=0;i< jsonArray3.length(); i++){
                JSONObject jsonObject1 = jsonArray3.getJSONObject(i);

                String title = jsonObject1.getString("banner_txt");
                String id = jsonObject1.getString("bannerid");
                String imageUrl = jsonObject1.getString("image_url");
                String webUrl = jsonObject1.getString("web_url");

                ItemLocalBanner itemLocalBanner = new ItemLocalBanner(id, title, imageUrl, webUrl);

                arrayListMiddleBanners.add(itemLocalBanner);
            }

            // Reached only after every section has parsed, so "1" means all seven lists are
            // complete.
            return "1";
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "0";
    }

    @Override
    protected void onPostExecute(String s) {
        // Called on the UI thread with the lists in this order, which the listener's parameters
        // must follow: groups, albums, artists, trending songs, then main, top and middle banners.
        homeListener.onEnd(s, arrayListBanner, arrayListAlbums, arrayListArtist, arrayListSongs,arrayListMainBanners,arrayListTopBanners, arrayListMiddleBanners);
        super.onPostExecute(s);
    }
}
