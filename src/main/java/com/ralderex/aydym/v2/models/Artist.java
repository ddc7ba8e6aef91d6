/*
 * Holds an artist's id, name, image URL and share URL, filled by Gson and carried between
 * components as a Parcel. The Parcel constructor reads the four strings back in the order
 * writeToParcel writes them, so both methods must change together. The static setBackgroundImage
 * loads an image URL into a circular view through Glide.
 */
package com.ralderex.aydym.v2.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.mikhaellopez.circularimageview.CircularImageView;
import com.ralderex.utils.GlideApp;

/**
 * An artist read from JSON by Gson and passed between components as a Parcelable.
 */
public class Artist implements Parcelable {

    /**
     * Android finds this public static field by name to rebuild an Artist from a Parcel.
     */
    public static final Parcelable.Creator<Artist> CREATOR = new Parcelable.Creator<Artist>() {
        @Override
        public Artist createFromParcel(Parcel source) {
            return new Artist(source);
        }

        @Override
        public Artist[] newArray(int size) {
            return new Artist[size];
        }
    };
    private String id;
    private String name;
    private String imageUrl;
    private String shareUrl;

    public Artist() {
    }

    /**
     * Fields are read in exactly the order writeToParcel writes them.
     */
    protected Artist(Parcel in) {
        id = in.readString();
        name = in.readString();
        imageUrl = in.readString();
        shareUrl = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // writeString accepts null, so fields missing from the JSON come back as null.
        dest.writeString(id);
        dest.writeString(name);
        dest.writeString(imageUrl);
        dest.writeString(shareUrl);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getShareUrl() {
        return shareUrl;
    }

    public static void setBackgroundImage(CircularImageView imageView, String imageUrl) {
        // RGB_565 halves pixel memory and drops alpha; DATA caches only the downloaded source on
        // disk.
        GlideApp.with(imageView.getContext())
                .load(imageUrl)
                .format(DecodeFormat.PREFER_RGB_565)
                .diskCacheStrategy(DiskCacheStrategy.DATA)
                .centerCrop()
                .into(imageView);
    }
}
