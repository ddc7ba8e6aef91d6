package com.ralderex.aydym.v2.models;

import android.widget.ImageView;

import androidx.annotation.NonNull;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.ralderex.utils.GlideApp;

/**
 * A dashboard or search banner read from JSON by Gson. type says what a tap opens (itemId or url);
 * viewCount is the local view count the slider sorts by, so the least seen banner comes first.
 */
public class Banner implements Comparable<Banner> {

    private String id;
    private String type;
    private String itemId;
    private String url;
    private String title;
    private String titleRu;
    private String bannerUrl;
    private boolean gif;
    private int viewCount;

    public Banner() {
    }

    @Override
    public int compareTo(@NonNull Banner other) {
        return Integer.compare(viewCount, other.viewCount);
    }

    public String getId() {
        return id;
    }

    public String getType() {
        return type;
    }

    public String getItemId() {
        return itemId;
    }

    public String getUrl() {
        return url;
    }

    public String getTitle() {
        return title;
    }

    public String getTitleRu() {
        return titleRu;
    }

    public String getBannerUrl() {
        return bannerUrl;
    }

    public boolean isGif() {
        return gif;
    }

    public void setViewCount(int viewCount) {
        this.viewCount = viewCount;
    }

    /**
     * An animated banner is loaded as a GIF, any other as a plain drawable.
     */
    public static void setBackgroundImage(ImageView imageView, String bannerUrl, boolean gif) {
        if (gif) {
            GlideApp.with(imageView.getContext())
                    .asGif()
                    .load(bannerUrl)
                    .diskCacheStrategy(DiskCacheStrategy.DATA)
                    .into(imageView);
        } else {
            GlideApp.with(imageView.getContext())
                    .asDrawable()
                    .load(bannerUrl)
                    .diskCacheStrategy(DiskCacheStrategy.DATA)
                    .into(imageView);
        }
    }
}
