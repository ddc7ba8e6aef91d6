package com.ralderex.aydym.v2.models;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;
import androidx.databinding.BaseObservable;
import androidx.databinding.Bindable;
import androidx.leanback.widget.MultiActionsProvider;

import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.gson.annotations.SerializedName;
import com.makeramen.roundedimageview.RoundedImageView;
import com.mikhaellopez.circularimageview.CircularImageView;
import com.ralderex.aydym.BR;
import com.ralderex.aydym.R;
import com.ralderex.aydym.v2.realmModels.OfflineSong;
import com.ralderex.utils.GlideApp;

import io.realm.Realm;

/**
 * A song read from JSON by Gson. It travels between components as a Parcelable (never as a
 * Serializable, so putExtra stays unambiguous) and is the tag of its ExoPlayer MediaItem. The
 * playing flag is observable for the list bindings; the cover bitmap and the TV row actions are
 * kept in memory only.
 */
public class Song extends BaseObservable implements Parcelable, MultiActionsProvider {

    public static final Parcelable.Creator<Song> CREATOR = new Parcelable.Creator<Song>() {
        @Override
        public Song createFromParcel(Parcel source) {
            return new Song(source);
        }

        @Override
        public Song[] newArray(int size) {
            return new Song[size];
        }
    };
    private String id;
    private String name;
    private String artistName;
    private String artistId;
    private String coverUrl;
    private String shareUrl;
    /**
     * Display text, e.g. "3:25". The length in milliseconds is durationInMs.
     */
    private String duration;
    private long durationInMs;
    private String dUrl;
    private String videoFileId;
    private String artistCode;
    /**
     * Listen count; the server sends it as lCount.
     */
    @SerializedName("lCount")
    private String dinlemeSany;
    /**
     * Download count; the server sends it as dCount.
     */
    @SerializedName("dCount")
    private String gocurmeSany;
    private String bitRate;
    private String fileSize;
    private String date;
    private String playlistId;
    private String albumId;
    /**
     * Stream URL played when there is no local file.
     */
    private String songUrl;
    /**
     * Local file of a downloaded song. The lists write it into the JSON before parsing.
     */
    private String filePath;
    private int sortOrder;
    private int preDateOrder;
    private boolean liked;
    private boolean playing;
    private transient Bitmap coverBitmap;
    private transient MultiAction[] mediaRowActions;

    public Song() {
    }

    /**
     * Fields are read in exactly the order writeToParcel writes them. The playing flag, the cover
     * bitmap and the row actions are not parcelled.
     */
    protected Song(Parcel in) {
        id = in.readString();
        name = in.readString();
        artistName = in.readString();
        artistId = in.readString();
        coverUrl = in.readString();
        shareUrl = in.readString();
        duration = in.readString();
        durationInMs = in.readLong();
        dUrl = in.readString();
        videoFileId = in.readString();
        artistCode = in.readString();
        dinlemeSany = in.readString();
        gocurmeSany = in.readString();
        bitRate = in.readString();
        fileSize = in.readString();
        date = in.readString();
        playlistId = in.readString();
        albumId = in.readString();
        songUrl = in.readString();
        filePath = in.readString();
        sortOrder = in.readInt();
        preDateOrder = in.readInt();
        liked = (in.readByte() != 0x00);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(name);
        dest.writeString(artistName);
        dest.writeString(artistId);
        dest.writeString(coverUrl);
        dest.writeString(shareUrl);
        dest.writeString(duration);
        dest.writeLong(durationInMs);
        dest.writeString(dUrl);
        dest.writeString(videoFileId);
        dest.writeString(artistCode);
        dest.writeString(dinlemeSany);
        dest.writeString(gocurmeSany);
        dest.writeString(bitRate);
        dest.writeString(fileSize);
        dest.writeString(date);
        dest.writeString(playlistId);
        dest.writeString(albumId);
        dest.writeString(songUrl);
        dest.writeString(filePath);
        dest.writeInt(sortOrder);
        dest.writeInt(preDateOrder);
        dest.writeByte((byte) (liked ? 0x01 : 0x00));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Two songs are the same song when their ids match, so a copy (e.g. an offline one) is found
     * by indexOf in a list holding the original. Songs without an id equal only themselves.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Song)) return false;
        return id != null && id.equals(((Song) o).id);
    }

    @Override
    public int hashCode() {
        return id == null ? 0 : id.hashCode();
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

    public String getCoverUrl() {
        return coverUrl;
    }

    public void setCoverUrl(String coverUrl) {
        this.coverUrl = coverUrl;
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

    public long getDurationInMs() {
        return durationInMs;
    }

    public String getdUrl() {
        return dUrl;
    }

    public void setdUrl(String dUrl) {
        this.dUrl = dUrl;
    }

    public String getVideoFileId() {
        return videoFileId;
    }

    public void setVideoFileId(String videoFileId) {
        this.videoFileId = videoFileId;
    }

    public String getArtistCode() {
        return artistCode;
    }

    public void setArtistCode(String artistCode) {
        this.artistCode = artistCode;
    }

    public String getDinlemeSany() {
        return dinlemeSany;
    }

    public void setDinlemeSany(String dinlemeSany) {
        this.dinlemeSany = dinlemeSany;
    }

    public String getGocurmeSany() {
        return gocurmeSany;
    }

    public void setGocurmeSany(String gocurmeSany) {
        this.gocurmeSany = gocurmeSany;
    }

    public String getBitRate() {
        return bitRate;
    }

    public void setBitRate(String bitRate) {
        this.bitRate = bitRate;
    }

    public String getFileSize() {
        return fileSize;
    }

    public void setFileSize(String fileSize) {
        this.fileSize = fileSize;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getPlaylistId() {
        return playlistId;
    }

    public void setPlaylistId(String playlistId) {
        this.playlistId = playlistId;
    }

    public String getAlbumId() {
        return albumId;
    }

    public void setAlbumId(String albumId) {
        this.albumId = albumId;
    }

    public String getSongUrl() {
        return songUrl;
    }

    public void setSongUrl(String songUrl) {
        this.songUrl = songUrl;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public int getSortOrder() {
        return sortOrder;
    }

    public int getPreDateOrder() {
        return preDateOrder;
    }

    public boolean isLiked() {
        return liked;
    }

    public void setLiked(boolean liked) {
        this.liked = liked;
    }

    @Bindable
    public boolean isPlaying() {
        return playing;
    }

    /**
     * Bound rows observing this song refresh their playing views.
     */
    public void setPlaying(boolean playing) {
        this.playing = playing;
        notifyPropertyChanged(BR.playing);
    }

    public Bitmap getCoverBitmap() {
        return coverBitmap;
    }

    public void setCoverBitmap(Bitmap coverBitmap) {
        this.coverBitmap = coverBitmap;
    }

    public void setMediaRowActions(MultiAction[] mediaRowActions) {
        this.mediaRowActions = mediaRowActions;
    }

    /**
     * The TV track list presenter shows these actions on the song's row.
     */
    @Override
    public MultiAction[] getActions() {
        return mediaRowActions;
    }

    public static void setBackgroundImage(ImageView imageView, String coverUrl) {
        GlideApp.with(imageView.getContext())
                .load(coverUrl)
                .format(DecodeFormat.PREFER_RGB_565)
                .diskCacheStrategy(DiskCacheStrategy.DATA)
                .centerCrop()
                .into(imageView);
    }

    public static void setBackgroundImageSmall(CircularImageView imageView, String coverUrl) {
        GlideApp.with(imageView.getContext())
                .load(coverUrl)
                .format(DecodeFormat.PREFER_RGB_565)
                .diskCacheStrategy(DiskCacheStrategy.DATA)
                .centerCrop()
                .into(imageView);
    }

    /**
     * While an audio ad plays, the expanded player shows the ad's image instead of the song cover.
     */
    public static void setBackgroundImageCurrentPlaying(RoundedImageView imageView, String coverUrl, boolean adPlaying, String adImgUrl) {
        GlideApp.with(imageView.getContext())
                .load(adPlaying ? adImgUrl : coverUrl)
                .format(DecodeFormat.PREFER_RGB_565)
                .diskCacheStrategy(DiskCacheStrategy.DATA)
                .centerCrop()
                .into(imageView);
    }

    /**
     * Chart movement since the previous chart: a lower place number than before is a climb (green
     * up arrow), a higher one a fall (red down arrow). A song without a previous place (0) is new
     * and gets a star; an unchanged place shows no icon.
     */
    public static void showStatIcon(ImageView imageView, int sortOrder, int preDateOrder) {
        imageView.clearColorFilter();
        if (preDateOrder <= 0) {
            imageView.setImageResource(android.R.drawable.star_on);
            imageView.setVisibility(View.VISIBLE);
        } else if (preDateOrder > sortOrder) {
            imageView.setImageResource(android.R.drawable.arrow_up_float);
            imageView.setColorFilter(ContextCompat.getColor(imageView.getContext(), R.color.green_600));
            imageView.setVisibility(View.VISIBLE);
        } else if (preDateOrder < sortOrder) {
            imageView.setImageResource(android.R.drawable.arrow_down_float);
            imageView.setColorFilter(ContextCompat.getColor(imageView.getContext(), R.color.red_600));
            imageView.setVisibility(View.VISIBLE);
        } else {
            imageView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * The number of places moved, e.g. from 7 to 3 shows "4" in green. New and unchanged songs show
     * no number.
     */
    public static void showStatDiff(TextView textView, int sortOrder, int preDateOrder) {
        if (preDateOrder <= 0 || preDateOrder == sortOrder) {
            textView.setText("");
            return;
        }
        textView.setText(String.valueOf(Math.abs(preDateOrder - sortOrder)));
        textView.setTextColor(ContextCompat.getColor(textView.getContext(),
                preDateOrder > sortOrder ? R.color.green_600 : R.color.red_600));
    }

    /**
     * The switch is on while the song has a stored offline row, whatever its download status, as
     * the download and remove actions expect.
     */
    public static void showDownloadStatus(SwitchCompat switchCompat, String songId) {
        if (songId == null) {
            switchCompat.setChecked(false);
            return;
        }
        try (Realm realm = Realm.getDefaultInstance()) {
            OfflineSong offlineSong = realm.where(OfflineSong.class).equalTo("id", songId).findFirst();
            switchCompat.setChecked(offlineSong != null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
