/*
 * Runs a search request built by the caller in the background and splits the ONLINE_MP3 reply into
 * album, artist and song lists. onStart fires before the request; onEnd then receives "1" with all
 * three lists, or "0" if any section was missing or malformed. Parsing goes albums, artists,
 * songs, so after a failure the earlier lists may hold items while the later ones stay empty.
 */
package com.ralderex.asyncTask;

import android.os.AsyncTask;

import com.ralderex.interfaces.SearchListener;
import com.ralderex.item.ItemAlbums;
import com.ralderex.item.ItemArtist;
import com.ralderex.item.ItemSong;
import com.ralderex.utils.Constant;
import com.ralderex.utils.JsonUtils;

import java.util.ArrayList;

import okhttp3.RequestBody;

import org.json.JSONArray;
import org.json.JSONObject;

public class LoadSearch extends AsyncTask<String, String, String> {

    private SearchListener searchListener;
    /**
     * Created empty in the constructor and only appended to, so onEnd never gets a null list, even
     * when a search matches nothing.
     */
    private ArrayList<ItemSong> arrayListSong;
    private ArrayList<ItemAlbums> arrayListAlbum;
    private ArrayList<ItemArtist> arrayListArtist;
    private RequestBody requestBody;

    public LoadSearch(SearchListener searchListener, RequestBody requestBody) {
        this.arrayListSong = new ArrayList<>();
        this.arrayListAlbum = new ArrayList<>();
        this.arrayListArtist = new ArrayList<>();
        this.searchListener = searchListener;
        this.requestBody = requestBody;
    }

    @Override
    protected void onPreExecute() {
        searchListener.onStart();
        super.onPreExecute();
    }

    @Override
    protected String doInBackground(String... strings) {
        try {
            String response = JsonUtils.okhttpPost(Constant.SERVER_URL, requestBody);
            JSONObject mainJson = new JSONObject(response);
            JSONObject jsonObject = mainJson.getJSONObject("ONLINE_MP3");

            // search_album, search_artist and search_songs must each be present, even if empty;
            // getJSONArray throws on a missing key and the remaining sections are skipped.
            JSONArray jsonArrayAlbum = jsonObject.getJSONArray("search_album");
            for (int i = 0; i < jsonArrayAlbum.length(); i++) {
                JSONObject jsonObjectCat = jsonArrayAlbum.getJSONObject(i);
                String categoryId = jsonObjectCat.getString("aid");
                String categoryName = jsonObjectCat.getString("album_name");
                String categoryImage = jsonObjectCat.getString("album_image");
                // album_image_thumb goes into the fourth constructor slot, the same position
                // LoadHome uses for latest_album thumbnails.
                String categoryImageB = jsonObjectCat.getString("album_image_thumb");
                ItemAlbums objAlbums = new ItemAlbums(categoryId, categoryName, categoryImage, categoryImageB);
                arrayListAlbum.add(objAlbums);
            }

            JSONArray jsonArrayArtist = jsonObject.getJSONArray("search_artist");
            for (int i = 0; i < jsonArrayArtist.length(); i++) {
                JSONObject jsonObject1 = jsonArrayArtist.getJSONObject(i);
                // Artists use id as their key, while albums above use aid.
                String artistId = jsonObject1.getString("id");
                String artistName = jsonObject1.getString("artist_name");
                String artistImage = jsonObject1.getString("artist_image");
                String artistImageS = jsonObject1.getString("artist_image_thumb");
                ItemArtist objArtist = new ItemArtist(artistId, artistName, artistImage, artistImageS);
                arrayListArtist.add(objArtist);
            }

            JSONArray jsonArraySong = jsonObject.getJSONArray("search_songs");
            for (int i = 0; i < jsonArraySong.length(); i++) {
                JSONObject objJson = jsonArraySong.getJSONObject(i);
                String id = objJson.getString("id");
                String cId = objJson.getString("cat_id");
                String catName = objJson.getString("category_name");
                String artistName = objJson.getString("mp3_artist");
                String songTitle = objJson.getString("mp3_title");
                String url = objJson.getString("mp3_url");
                String desc = objJson.getString("mp3_description");
                String duration = objJson.getString("mp3_duration");
                // Spaces in thumbnail URLs become %20, as in the other loaders; no other character
                // is encoded.
                String imageB = objJson.getString("mp3_thumbnail_b").replace(" ", "%20");
                String imageS = objJson.getString("mp3_thumbnail_s").replace(" ", "%20");
                String totalRate = objJson.getString("total_rate");
                String avgRate = objJson.getString("user_rate");
                String viewCount = objJson.getString("total_views");
                String downloadCount = objJson.getString("total_download");
                ItemSong objSong = new ItemSong(id, cId, catName, artistName, url, imageB, imageS, songTitle, duration, desc, totalRate, avgRate, viewCount, downloadCount);
                arrayListSong.add(objSong);
            }
            return "1";
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "0";
    }

    @Override
    protected void onPostExecute(String s) {
        // Lists go out as songs, artists, albums, the reverse of the parse order; the listener's
        // parameter order must follow this call.
        searchListener.onEnd(s, arrayListSong, arrayListArtist,arrayListAlbum);
        super.onPostExecute(s);
    }
}
