package com.ralderex.aydym.v2.models;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.databinding.BaseObservable;
import androidx.databinding.Bindable;

import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.makeramen.roundedimageview.RoundedImageView;
import com.ralderex.aydym.BR;
import com.ralderex.utils.GlideApp;

import es.claucookie.miniequalizerlibrary.EqualizerView;

/**
 * A video clip read from JSON by Gson and passed between components as a Parcelable (the TV
 * player gets it as the "Movie" extra). free is null when the server leaves it out, which counts
 * as free. offline marks a clip built from a stored OfflineVideo; playing is observable for the
 * clip cards.
 */
public class VideoClip extends BaseObservable implements Parcelable {

    public static final Parcelable.Creator<VideoClip> CREATOR = new Parcelable.Creator<VideoClip>() {
        @Override
        public VideoClip createFromParcel(Parcel source) {
            return new VideoClip(source);
        }

        @Override
        public VideoClip[] newArray(int size) {
            return new VideoClip[size];
        }
    };
    private String id;
    private String name;
    /**
     * HLS master playlist.
     */
    private String streamUrl;
    private String coverUrl;
    private String shareUrl;
    private String date;
    private String videoTypeId;
    private Boolean free;
    private boolean offline;
    private boolean playing;

    public VideoClip() {
    }

    /**
     * Fields are read in exactly the order writeToParcel writes them. free travels as a value so
     * that null survives; playing is not parcelled.
     */
    protected VideoClip(Parcel in) {
        id = in.readString();
        name = in.readString();
        streamUrl = in.readString();
        coverUrl = in.readString();
        shareUrl = in.readString();
        date = in.readString();
        videoTypeId = in.readString();
        free = (Boolean) in.readValue(Boolean.class.getClassLoader());
        offline = (in.readByte() != 0x00);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(name);
        dest.writeString(streamUrl);
        dest.writeString(coverUrl);
        dest.writeString(shareUrl);
        dest.writeString(date);
        dest.writeString(videoTypeId);
        dest.writeValue(free);
        dest.writeByte((byte) (offline ? 0x01 : 0x00));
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

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getStreamUrl() {
        return streamUrl;
    }

    public void setStreamUrl(String streamUrl) {
        this.streamUrl = streamUrl;
    }

    public String getCoverUrl() {
        return coverUrl;
    }

    public void setCoverUrl(String coverUrl) {
        this.coverUrl = coverUrl;
    }

    public void setShareUrl(String shareUrl) {
        this.shareUrl = shareUrl;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getVideoTypeId() {
        return videoTypeId;
    }

    public void setVideoTypeId(String videoTypeId) {
        this.videoTypeId = videoTypeId;
    }

    public Boolean getFree() {
        return free;
    }

    public void setFree(boolean free) {
        this.free = free;
    }

    public boolean isOffline() {
        return offline;
    }

    public void setOffline(boolean offline) {
        this.offline = offline;
    }

    @Bindable
    public boolean isPlaying() {
        return playing;
    }

    /**
     * Bound cards observing this clip refresh their equalizer.
     */
    public void setPlaying(boolean playing) {
        this.playing = playing;
        notifyPropertyChanged(BR.playing);
    }

    public static void setBackgroundImage(RoundedImageView imageView, String coverUrl) {
        GlideApp.with(imageView.getContext())
                .load(coverUrl)
                .format(DecodeFormat.PREFER_RGB_565)
                .diskCacheStrategy(DiskCacheStrategy.DATA)
                .centerCrop()
                .into(imageView);
    }

    /**
     * Also used by the song rows: the bars move only while the item plays.
     */
    public static void setAnimation(EqualizerView equalizerView, boolean playing) {
        if (playing) {
            equalizerView.animateBars();
        } else {
            equalizerView.stopBars();
        }
    }
}
