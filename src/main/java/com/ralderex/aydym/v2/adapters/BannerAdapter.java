/*
 * Supplies an image slider with banner slides, either from a list given to the constructor or,
 * when that list is null, from a server fetch. The fetch path runs constructor → delayed
 * getBanners → Volley response → generateBanners. generateBanners drops web banners for premium
 * profiles, reads or creates each banner's Realm record to get its local view count, sorts,
 * refreshes the slider and reports the list to the listener. Each slide's binding holds this
 * adapter, so onClickBanner can record a per-period click in Realm and then open the target for
 * the banner type. The context must be an AppCompatActivity, and it must be a HomeActivity for the
 * detail banner types.
 */
package com.ralderex.aydym.v2.adapters;

import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.net.Uri;
import android.os.Handler;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.databinding.DataBindingUtil;
import androidx.preference.PreferenceManager;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkError;
import com.android.volley.Request;
import com.android.volley.TimeoutError;
import com.android.volley.toolbox.StringRequest;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.ralderex.aydym.R;
import com.ralderex.aydym.WebviewManager;
import com.ralderex.aydym.databinding.ItemMainBannerBinding;
import com.ralderex.aydym.v2.activity.HomeActivity;
import com.ralderex.aydym.v2.interfaces.AdapterLoadedListener;
import com.ralderex.aydym.v2.models.Banner;
import com.ralderex.aydym.v2.realmModels.AdEventPeriod;
import com.ralderex.aydym.v2.realmModels.BannerAd;
import com.ralderex.aydym.v2.utils.Utils;
import com.ralderex.utils.MySingleton;
import com.smarteist.autoimageslider.SliderViewAdapter;
import com.yariksoffice.lingver.Lingver;

import io.realm.Realm;
import io.realm.RealmList;
import io.realm.RealmResults;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class BannerAdapter extends SliderViewAdapter<BannerAdapter.BannerViewHolder> {

    /**
     * Null means the banners have not been loaded yet, and getCount reports 0. generateBanners
     * replaces the whole list rather than changing it in place.
     */
    private ArrayList<Banner> items;
    private final Context context;
    private LayoutInflater layoutInflater;
    /**
     * Only created on the fetch path, which is the only path that reaches generateBanners, so it
     * is set whenever it is used.
     */
    private Gson gson;
    /**
     * Screen width in pixels, read once here and used to size every slide.
     */
    private final int windowWidth;
    /**
     * Query parameters for the banner request. getBanners copies this map before adding "max" and
     * "offset", so the caller's map stays unchanged.
     */
    private final HashMap hashMap;
    /**
     * Passed back to the listener unchanged so it knows which row of its own list these banners
     * belong to.
     */
    private final int positionVertical;
    private final AdapterLoadedListener loadedListener;

    public BannerAdapter(
            Context context,
            ArrayList<Banner> items,
            HashMap hashMap,
            MainVerticalAdapter loadedListener,
            int positionVertical,
            String itemId
    ) {
        this.items = items;
        this.context = context;
        this.hashMap = hashMap;
        this.loadedListener = loadedListener;
        this.positionVertical = positionVertical;
        //Determine window width to dynamically calculate image height
        Display display = ((AppCompatActivity) context).getWindowManager().getDefaultDisplay();
        Point windowSize = new Point();
        display.getSize(windowSize);
        windowWidth = windowSize.x;

        // Only a null list starts a fetch. An empty non-null list leaves the slider empty and
        // requests nothing.
        if (this.items == null) {
            gson = new GsonBuilder().create();
            // The request runs 200 ms later on the main looper. changeBaseUrl=true allows one
            // fallback server attempt.
            new Handler().postDelayed(() -> getBanners(context.getString(R.string.serverUrl), true, itemId), 200L);
        }
        else if (this.items.size() > 0) {
            Utils.log("banner count: " + this.items.size());
            notifyDataSetChanged();
        }

    }

    @Override
    public BannerViewHolder onCreateViewHolder(ViewGroup parent) {

        if (layoutInflater == null) {
            layoutInflater = LayoutInflater.from(parent.getContext());
        }

        ItemMainBannerBinding binding = DataBindingUtil.inflate(layoutInflater, R.layout.item_main_banner, parent, false);
        binding.setAdapter(this);

        //Banner spans the window width and is half as high
        ViewGroup.LayoutParams params = binding.getRoot().getLayoutParams();
        params.width = windowWidth;
        // Integer division keeps a 2:1 ratio: a width of 1080 px gives a height of 540 px.
        params.height = (windowWidth / 2);
        binding.getRoot().setLayoutParams(params);

        return new BannerViewHolder(binding);
    }

    @Override
    public void onBindViewHolder(BannerViewHolder viewHolder, int position) {

        if (viewHolder != null) {
            Banner banner = items.get(position);
            viewHolder.binding.setItem(banner);
        }

    }

    @Override
    public int getCount() {
        // Stays 0 until a fetch fills items, which stops the slider from binding into a null list.
        return items == null ? 0 : items.size();
    }

    public static class BannerViewHolder extends SliderViewAdapter.ViewHolder {
        private final ItemMainBannerBinding binding;

        public BannerViewHolder(ItemMainBannerBinding binding) {
            super(binding.getRoot());
            this.binding = binding;
        }

    }

    private void getBanners(String baseURL, boolean changeBaseUrl, String itemId) {

        try {

            // Raw HashMap copy; the caller's own entries, including any "max", are kept.
            HashMap param = new HashMap<>(hashMap);

            // The default page size of 10 applies only when the caller gave none. The offset is
            // always forced to 0, so only the first page is requested.
            if (!hashMap.containsKey("max")) {
                param.put("max", String.valueOf(10));
            }

            param.put("offset", String.valueOf(0));

            String encryptedData = Utils.getParamsDataString(param);
            // For example, base + bannersUrl + "/" + itemId. The encoded parameter string is
            // appended directly after this path.
            String bannerUrl = baseURL + context.getString(R.string.bannersUrl) + "/" + itemId;

            StringRequest banners = new StringRequest(
                    Request.Method.GET,
                    bannerUrl + encryptedData,
                    response -> {
                        try {
                            Utils.log("response banners: " + response);
                            JSONObject json = Utils.getJsonFromString(response);
                            // A response without "data" is ignored, so the slider stays empty and
                            // the listener is never called.
                            if (json.has("data")) {
                                generateBanners(json.getJSONArray("data"));
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    },
                    error -> {
                        error.printStackTrace();
                        // Only connection and timeout failures trigger a fallback. Other Volley
                        // errors just log.
                        if ((error instanceof NetworkError) || (error instanceof TimeoutError)) {
                            // The recursive call passes false, so each fetch tries at most one
                            // alternate server, and only while the device reports a network
                            // connection.
                            if (Utils.isNetworkConnected(context) && changeBaseUrl) {
                                getBanners(Utils.getAvailableServerUrl(baseURL, context), false, itemId);
                            }
                        }
                    }
            );

            // Tagging with the adapter lets the queue cancel all of this adapter's requests
            // together.
            banners.setTag(this);
            // The timeout is 10 s with one retry. With a backoff multiplier of 1.0, Volley doubles
            // the retry's timeout to 20 s.
            banners.setRetryPolicy(new DefaultRetryPolicy(
                    10000,
                    1,
                    1.0f)
            );
            MySingleton.getInstance(context).addToRequestQueue(banners);

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public void onClickBanner(Banner item) {

        // A banner without a type records no click and opens nothing.
        if (item.getType() == null) {
            return;
        }

        try {
            try (Realm realm = Realm.getDefaultInstance()) {
                //look up the stored ad for this banner
                BannerAd bannerAd = realm.where(BannerAd.class).equalTo("id", item.getId()).findFirst();

                //only record the click if the ad exists in db
                if (bannerAd != null) {
                    // The transaction is opened only once the stored ad is found, so banners never
                    // stored by generateBanners are not counted.
                    realm.beginTransaction();

                    //increment click period count
                    long currentPeriod = Utils.getCurrentTimePeriod().getTime();
                    RealmList<AdEventPeriod> clickPeriods = bannerAd.getClickPeriods();

                    if (clickPeriods == null) {
                        clickPeriods = new RealmList<>();
                    }

                    boolean periodExists = false;

                    // Exact match on the period value. For example, a second click in the same
                    // period raises its count from 1 to 2.
                    for (AdEventPeriod adEventPeriod : clickPeriods) {
                        if (adEventPeriod.getEventTime() == currentPeriod) {
                            adEventPeriod.setEventCount(adEventPeriod.getEventCount() + 1);
                            periodExists = true;
                            break;
                        }
                    }

                    // The first click in a new period adds an entry with a count of 1.
                    if (!periodExists) {
                        AdEventPeriod adEventPeriod = realm.createObject(AdEventPeriod.class);
                        adEventPeriod.setEventTime(currentPeriod);
                        adEventPeriod.setEventCount(1);

                        clickPeriods.add(adEventPeriod);
                    }

                    realm.commitTransaction();
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        // The type checks are separate ifs, but the strings differ, so at most one target opens
        // per click.
        if (item.getType().equalsIgnoreCase("WEBVIEW_DETAIL")) {
            // The literal text "null" is treated the same as a missing URL.
            if (item.getUrl() != null && !item.getUrl().equalsIgnoreCase("null")) {
                Intent intent = new Intent(context, WebviewManager.class);
                intent.putExtra("webUrl", item.getUrl());
                // The title matches the app language: "tk" uses the title, and any other language
                // uses the Russian title.
                if (Lingver.getInstance().getLanguage().equalsIgnoreCase("tk")) {
                    intent.putExtra("pageTitle", item.getTitle());
                }
                else {
                    intent.putExtra("pageTitle", item.getTitleRu());
                }
                context.startActivity(intent);
            }
        }

        if (item.getType().equalsIgnoreCase("SONG_DETAIL")) {
            ((HomeActivity) context).onClickSongDetail(item.getItemId());
        }

        if (item.getType().equalsIgnoreCase("ARTIST_DETAIL")) {
            ((HomeActivity) context).onClickArtistDetail(item.getItemId());
        }

        if (item.getType().equalsIgnoreCase("ALBUM_DETAIL")) {
            ((HomeActivity) context).onClickAlbumDetail(item.getItemId());
        }

        if (item.getType().equalsIgnoreCase("PLAYLIST_DETAIL")) {
            ((HomeActivity) context).onClickPlaylistDetail(item.getItemId());
        }

        if (item.getType().equalsIgnoreCase("GENRE_DETAIL")) {
            ((HomeActivity) context).onClickGenreDetail(item.getItemId());
        }

        if (item.getType().equalsIgnoreCase("WEB_LINK")) {
            if (item.getUrl() != null && !item.getUrl().equalsIgnoreCase("null")) {
                try {
                    //set up browser intent params
                    CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
                    builder.addDefaultShareMenuItem();
                    builder.setShowTitle(true);
                    CustomTabsIntent customTabsIntent = builder.build();
                    customTabsIntent.launchUrl(context, Uri.parse(item.getUrl()));
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        if (item.getType().equalsIgnoreCase("VIDEO_DETAIL")) {
            // Playback is paused before the clip opens.
            try {
                ((HomeActivity) context).pause();
                ((HomeActivity) context).openKlip(item.getItemId());
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    private void generateBanners(JSONArray response) {

        // An empty array changes nothing and does not notify the listener.
        if (response.length() > 0) {

            Banner[] bannerItems = gson.fromJson(response.toString(), Banner[].class);

            // Profiles with no stored type count as "STANDARD" and get every banner.
            if (PreferenceManager.getDefaultSharedPreferences(context).getString("profileType", "STANDARD").equalsIgnoreCase("PREMIUM")) {
                Utils.log("generating banners for premium");

                //filter webview and weblinks for premium users
                ArrayList<Banner> adsList = new ArrayList<>(Arrays.asList(bannerItems));

                items = new ArrayList<>();

                for (Banner item : adsList) {
                    // The premium filter also drops banners with a null type, while standard
                    // profiles keep them.
                    if (item.getType() != null && !item.getType().equalsIgnoreCase("WEBVIEW_DETAIL") && !item.getType().equalsIgnoreCase("WEB_LINK")) {
                        items.add(item);
                    }

                }
            }
            else {
                items = new ArrayList<>(Arrays.asList(bannerItems));
            }

            //store every banner for its view and click counts and order them by their local view counts
            if (items.size() > 0) {
                try (Realm realm = Realm.getDefaultInstance()) {

                    realm.beginTransaction();

                    boolean reset = false;
                    int maxViewCount = 0;

                    for (Banner item : items) {
                        BannerAd _bannerAd = realm.where(BannerAd.class).equalTo("id", item.getId()).findFirst();
                        if (_bannerAd == null) {
                            // The banner id is the primary key, so a later lookup by "id" finds
                            // this record.
                            _bannerAd = realm.createObject(BannerAd.class, item.getId());
                            _bannerAd.setViewCountLocal(0);
                            reset = true;
                        }

                        // The maximum is taken over the banners in this response only, although a
                        // reset clears every stored ad.
                        if (_bannerAd.getViewCountLocal() > maxViewCount) {
                            maxViewCount = _bannerAd.getViewCountLocal();
                        }

                        item.setViewCount(_bannerAd.getViewCountLocal());
                    }

                    //reset banner counters if one of the ads is new or if max view count has exceeded 100,000
                    if (reset || maxViewCount > 100000) {
                        //reset all local ad counters
                        RealmResults<BannerAd> bannerAdIds = realm.where(BannerAd.class).findAll();
                        // For example, one unseen banner id resets every stored ad, including ads
                        // no longer returned, so all banners restart at 0.
                        for (BannerAd _bannerAd : bannerAdIds) {
                            _bannerAd.setViewCountLocal(0);
                        }

                        for (Banner banner : items) {
                            banner.setViewCount(0);
                        }
                    }

                    // Uses Banner's natural ordering, applied after the view counts are copied
                    // into the items.
                    Collections.sort(items);
                    realm.commitTransaction();
                }
                catch (Exception e) {
                    e.printStackTrace();
                }

            }

            notifyDataSetChanged();
            // The listener receives the same list instance that the adapter slides over.
            loadedListener.onLoadedBanners(positionVertical, true, items);
        }

    }

    public Banner getItemWithPosition(int position) {
        // Returns null when no banners are loaded or the position is past the end.
        if (getCount() == 0 || position >= getCount()) {
            return null;
        }
        return items.get(position);
    }

}
