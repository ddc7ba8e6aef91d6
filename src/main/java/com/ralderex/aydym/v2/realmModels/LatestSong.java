/*
 * Stores one song as a Realm row keyed by id, holding fifteen string fields and an int sortOrder.
 * The same object can be passed between Android components as a Parcel. writeToParcel flattens the
 * fields in a fixed sequence and the Parcel constructor reads them back in that sequence, with
 * CREATOR tying the two together for Android. createSong copies the stored strings into a Song
 * model for code that works with Song rather than the Realm class.
 */
package com.ralderex.aydym.v2.realmModels;

import android.os.Parcel;
import android.os.Parcelable;

import com.ralderex.aydym.v2.models.Song;

import io.realm.RealmObject;
import io.realm.annotations.Index;
import io.realm.annotations.PrimaryKey;

public class LatestSong extends RealmObject implements android.os.Parcelable {

    /**
     * Realm keeps one row per id. copyToRealm throws on an id that is already stored, while
     * copyToRealmOrUpdate overwrites that row instead of adding a second one.
     */
    @PrimaryKey
    @Index
    private String id;
    private String artistId;
    private String name;
    private String artistName;
    private String shareUrl;
    private String coverUrl;
    private String duration;
    private String dUrl;
    private String videoFileId;
    private String artistCode;
    private String dinlemeSany;
    private String gocurmeSany;
    private String playlistId;
    private String albumId;
    private String songUrl;
    /**
     * Defaults to 0 until setSortOrder is called. It travels through the Parcel but is not copied
     * by createSong.
     */
    private int sortOrder = 0;

    /**
     * Realm needs a public no-argument constructor to build managed instances of the class.
     */
    public LatestSong() {
    }
    
    public int getSortOrder() {
        return sortOrder;
    }
    
    public void setSortOrder(int sortOrder) {
        this.sortOrder = sortOrder;
    }
    
    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getArtistId() {
        return artistId;
    }

    public void setArtistId(String artistId) {
        this.artistId = artistId;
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

    public String getShareUrl() {
        return shareUrl;
    }

    public void setShareUrl(String shareUrl) {
        this.shareUrl = shareUrl;
    }

    public String getCoverUrl() {
        return coverUrl;
    }

    public void setCoverUrl(String coverUrl) {
        this.coverUrl = coverUrl;
    }

    public String getDuration() {
        return duration;
    }

    public void setDuration(String duration) {
        this.duration = duration;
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

    @Override
    public int describeContents() {
        // Returning 0 declares that the parcel carries no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(this.id);
        parcel.writeString(this.artistId);
        parcel.writeString(this.name);
        parcel.writeString(this.artistName);
        parcel.writeString(this.shareUrl);
        parcel.writeString(this.coverUrl);
        parcel.writeString(this.duration);
        parcel.writeString(this.dUrl);
        parcel.writeString(this.videoFileId);
        parcel.writeString(this.artistCode);
        parcel.writeString(this.dinlemeSany);
        parcel.writeString(this.gocurmeSany);
        parcel.writeString(this.playlistId);
        parcel.writeString(this.albumId);
        parcel.writeString(this.songUrl);
        parcel.writeInt(this.sortOrder);
    }

    /**
     * Reads the values back in writeToParcel's order, ending with sortOrder as an int. Any field
     * added to one method must be added at the same position in the other.
     */
    protected LatestSong(Parcel parcel) {
        this.id = parcel.readString();
        this.artistId = parcel.readString();
        this.name = parcel.readString();
        this.artistName = parcel.readString();
        this.shareUrl = parcel.readString();
        this.coverUrl = parcel.readString();
        this.duration = parcel.readString();
        this.dUrl = parcel.readString();
        this.videoFileId = parcel.readString();
        this.artistCode = parcel.readString();
        this.dinlemeSany = parcel.readString();
        this.gocurmeSany = parcel.readString();
        this.playlistId = parcel.readString();
        this.albumId = parcel.readString();
        this.songUrl = parcel.readString();
        this.sortOrder = parcel.readInt();
    }

    /**
     * Android locates the unmarshalling factory through a public static field with exactly this
     * name. createFromParcel delegates to the Parcel constructor, and newArray allocates the typed
     * array that Android needs when handling arrays of this type.
     */
    public static final Parcelable.Creator<LatestSong> CREATOR = new Parcelable.Creator<LatestSong>() {
        @Override
        public LatestSong createFromParcel(Parcel source) {
            return new LatestSong(source);
        }

        @Override
        public LatestSong[] newArray(int size) {
            return new LatestSong[size];
        }
    };

    /**
     * Copies each string field into a new Song through its setters. sortOrder has no counterpart
     * there and is left behind.
     */
    public Song createSong() {
        Song song = new Song();
        song.setId(this.id);
        song.setArtistId(this.artistId);
        song.setName(this.name);
        song.setArtistName(this.artistName);
        song.setShareUrl(this.shareUrl);
        song.setCoverUrl(this.coverUrl);
        song.setDuration(this.duration);
        song.setdUrl(this.dUrl);
        song.setVideoFileId(this.videoFileId);
        song.setArtistCode(this.artistCode);
        song.setDinlemeSany(this.dinlemeSany);
        song.setGocurmeSany(this.gocurmeSany);
        song.setPlaylistId(this.playlistId);
        song.setAlbumId(this.albumId);
        song.setSongUrl(this.songUrl);
        return song;
    }
}
