/*
 * Six string fields with plain getters and setters. They are written to and read from a Parcel in
 * one fixed order, and CREATOR rebuilds an Album through the Parcel constructor.
 * setBackgroundImage is a static Glide helper that does not use any instance field.
 */
package com.ralderex.aydym.v2.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.makeramen.roundedimageview.RoundedImageView;
import com.ralderex.utils.GlideApp;

/**
 * An album read from JSON by Gson and passed between components as a Parcelable.
 */
public class Album implements Parcelable {

    /**
     * Android looks up this public static CREATOR field to turn a Parcel back into an Album.
     */
    public static final Parcelable.Creator<Album> CREATOR = new Parcelable.Creator<Album>() {
        @Override
        public Album createFromParcel(Parcel source) {
            return new Album(source);
        }

        @Override
        public Album[] newArray(int size) {
            return new Album[size];
        }
    };
    private String id;
    private String name;
    private String imageUrl;
    private String shareUrl;
    private String artistName;
    private String artistId;

    /**
     * Leaves every field null until the setters fill them.
     */
    public Album() {
    }

    /**
     * Fields are read in exactly the order writeToParcel writes them.
     */
    protected Album(Parcel in) {
        id = in.readString();
        name = in.readString();
        imageUrl = in.readString();
        shareUrl = in.readString();
        artistName = in.readString();
        artistId = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order must match the Parcel constructor. All six fields are strings, so swapping two
        // writes raises no error and silently swaps those two values after unparcelling.
        dest.writeString(id);
        dest.writeString(name);
        dest.writeString(imageUrl);
        dest.writeString(shareUrl);
        dest.writeString(artistName);
        dest.writeString(artistId);
    }

    @Override
    public int describeContents() {
        // 0 means the parcelled contents hold no file descriptors.
        return 0;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getShareUrl() {
        return shareUrl;
    }

    public void setShareUrl(String shareUrl) {
        this.shareUrl = shareUrl;
    }

    public String getArtistName() {
        return artistName;
    }

    public void setArtistName(String artistName) {
        this.artistName = artistName;
    }

    public String getArtistId() {
        return artistId;
    }

    public void setArtistId(String artistId) {
        this.artistId = artistId;
    }

    /**
     * Also used by the genre cards, which have the same rounded image.
     */
    public static void setBackgroundImage(RoundedImageView imageView, String imageUrl) {
        // RGB_565 decodes at two bytes per pixel instead of four and drops alpha. DATA caches the
        // original downloaded data rather than the transformed image. centerCrop fills the view
        // and crops the overflow.
        GlideApp.with(imageView.getContext())
                .load(imageUrl)
                .format(DecodeFormat.PREFER_RGB_565)
                .diskCacheStrategy(DiskCacheStrategy.DATA)
                .centerCrop()
                .into(imageView);
    }
}
