/*
 * Holds a playlist's identifiers, display text, song count and two flags; Gson fills it, and it
 * crosses component boundaries as a Parcel. writeToParcel writes eleven fields and the Parcel
 * constructor reads them back in the same order: eight strings, one int, then liked and statShow
 * as one byte each. Adding or moving a field therefore means changing both methods together. Every
 * field but statShow has a setter, so statShow is set only by Gson or by unparcelling.
 */
package com.ralderex.aydym.v2.models;

import android.os.Parcel;
import android.os.Parcelable;
import android.widget.ImageView;

import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.ralderex.utils.GlideApp;

/**
 * A playlist read from JSON by Gson and passed between components as a Parcelable. type is
 * "PUBLIC" for catalogue playlists; statShow marks a chart whose songs show their movement.
 */
public class Playlist implements Parcelable {

    /**
     * Android finds this public static field by name to rebuild a Playlist from a Parcel and to
     * size arrays of them.
     */
    public static final Parcelable.Creator<Playlist> CREATOR = new Parcelable.Creator<Playlist>() {
        @Override
        public Playlist createFromParcel(Parcel source) {
            return new Playlist(source);
        }

        @Override
        public Playlist[] newArray(int size) {
            return new Playlist[size];
        }
    };
    private String id;
    private String playlistId;
    private String code;
    private String name;
    private String imageUrl;
    private String shareUrl;
    private String duration;
    private String type;
    private int songCount;
    private boolean liked;
    private boolean statShow;

    public Playlist() {
    }

    /**
     * Fields are read in exactly the order writeToParcel writes them.
     */
    protected Playlist(Parcel in) {
        id = in.readString();
        playlistId = in.readString();
        code = in.readString();
        name = in.readString();
        imageUrl = in.readString();
        shareUrl = in.readString();
        duration = in.readString();
        type = in.readString();
        // The int sits between the strings and the flag bytes; reading it with another width would
        // shift every later read.
        songCount = in.readInt();
        // Any nonzero byte reads as true; writeToParcel only writes 1 or 0.
        liked = (in.readByte() != 0x00);
        statShow = (in.readByte() != 0x00);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(playlistId);
        dest.writeString(code);
        dest.writeString(name);
        dest.writeString(imageUrl);
        dest.writeString(shareUrl);
        dest.writeString(duration);
        dest.writeString(type);
        dest.writeInt(songCount);
        dest.writeByte((byte) (liked ? 0x01 : 0x00));
        dest.writeByte((byte) (statShow ? 0x01 : 0x00));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getPlaylistId() {
        return playlistId;
    }

    public void setPlaylistId(String playlistId) {
        this.playlistId = playlistId;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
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

    public String getDuration() {
        return duration;
    }

    public void setDuration(String duration) {
        this.duration = duration;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public int getSongCount() {
        return songCount;
    }

    public void setSongCount(int songCount) {
        this.songCount = songCount;
    }

    public boolean isLiked() {
        return liked;
    }

    /**
     * Changes only this instance; a Playlist rebuilt from a Parcel is a separate object, so the
     * other side keeps the old value.
     */
    public void setLiked(boolean liked) {
        this.liked = liked;
    }

    public boolean isStatShow() {
        return statShow;
    }

    /**
     * Bound both to plain ImageViews (my playlists) and to RoundedImageViews (cards).
     */
    public static void setBackgroundImage(ImageView imageView, String imageUrl) {
        // RGB_565 uses two bytes per pixel instead of four and drops alpha; DATA keeps only the
        // downloaded source on disk, and centerCrop fills the view by cropping the overflow.
        GlideApp.with(imageView.getContext())
                .load(imageUrl)
                .format(DecodeFormat.PREFER_RGB_565)
                .diskCacheStrategy(DiskCacheStrategy.DATA)
                .centerCrop()
                .into(imageView);
    }
}
