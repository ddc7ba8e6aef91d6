/*
 * Holds one song as a Realm object keyed by id, along with its download status, local file path
 * and playlist membership, and passes it between Android components as a Parcel. The Parcel
 * constructor and writeToParcel exchange twenty strings and then two ints by position, so the two
 * lists must stay in the same order. createSong maps a stored row to the Song model, renaming
 * songPath to filePath. Some fields travel only one way: downloadStatus is parceled but not copied
 * into Song, and createdAt goes into neither.
 */
package com.ralderex.aydym.v2.realmModels;

import android.os.Parcel;
import android.os.Parcelable;

import com.ralderex.aydym.v2.models.Song;

import io.realm.RealmObject;
import io.realm.annotations.Index;
import io.realm.annotations.PrimaryKey;

import java.util.Date;

public class OfflineSong extends RealmObject implements Parcelable {
    /**
     * Primary key: two songs with the same id cannot both be stored as separate rows.
     */
    @Index
    @PrimaryKey
    private String id;
    private String artistId;
    private String name;
    private String artistName;
    private String shareUrl;
    private String coverUrl;
    private String duration;
    private String dUrl;
    private String videoFileId;
    private String downloadStatus;
    private String songPath;
    private String artistCode;
    private String dinlemeSany;
    private String gocurmeSany;
    private String bitRate;
    private String fileSize;
    private String date;
    private String playlistId;
    private String albumId;
    private String songUrl;
    /**
     * Written to the Parcel as the first of the two trailing ints, and left out of createSong.
     */
    private int sortOrder;
    /**
     * Sent through the Parcel as the int 1 or 0 rather than as a boolean.
     */
    private boolean inPlaylist;
    /**
     * Not parceled, so a copy rebuilt from a Parcel has a null createdAt even if the original had
     * a value.
     */
    private Date createdAt;

    /**
     * Realm creates instances through this no-argument constructor. New songs start outside any
     * playlist with sortOrder 0.
     */
    public OfflineSong(){
        setInPlaylist(false);
        setSortOrder(0);
    }

    /**
     * Reads twenty strings in writeToParcel's order, from id through songUrl, then sortOrder, then
     * the inPlaylist flag. The defaults set first are overwritten by the last two reads.
     */
    protected OfflineSong(Parcel in) {
        setInPlaylist(false);
        setSortOrder(0);
        setId(in.readString());
        setArtistId(in.readString());
        setName(in.readString());
        setArtistName(in.readString());
        setShareUrl(in.readString());
        setCoverUrl(in.readString());
        setDuration(in.readString());
        setdUrl(in.readString());
        setVideoFileId(in.readString());
        setDownloadStatus(in.readString());
        setSongPath(in.readString());
        setArtistCode(in.readString());
        setDinlemeSany(in.readString());
        setGocurmeSany(in.readString());
        setBitRate(in.readString());
        setFileSize(in.readString());
        setDate(in.readString());
        setPlaylistId(in.readString());
        setAlbumId(in.readString());
        setSongUrl(in.readString());
        setSortOrder(in.readInt());
        // Only 1 counts as true, so any other int read here leaves the song outside a playlist;
        // writeToParcel writes only 1 or 0.
        setInPlaylist(in.readInt()==1);
    }

    /**
     * Lets Android rebuild OfflineSong objects and arrays from a Parcel.
     */
    public static final Creator<OfflineSong> CREATOR = new Creator<OfflineSong>() {
        @Override
        public OfflineSong createFromParcel(Parcel in) {
            return new OfflineSong(in);
        }

        @Override
        public OfflineSong[] newArray(int size) {
            return new OfflineSong[size];
        }
    };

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

    public String getDownloadStatus() {
        return downloadStatus;
    }

    public void setDownloadStatus(String downloadStatus) {
        this.downloadStatus = downloadStatus;
    }

    public String getSongPath() {
        return songPath;
    }

    public void setSongPath(String songPath) {
        this.songPath = songPath;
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

    public boolean isInPlaylist() {
        return inPlaylist;
    }

    public void setInPlaylist(boolean inPlaylist) {
        this.inPlaylist = inPlaylist;
    }

    public Date getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(Date createdAt) {
        this.createdAt = createdAt;
    }

    public int getSortOrder() {
        return sortOrder;
    }

    public void setSortOrder(int sortOrder) {
        this.sortOrder = sortOrder;
    }

    /**
     * Returns 0 because the Parcel holds only strings and ints and no file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Copies nineteen fields into a new Song. downloadStatus, sortOrder, inPlaylist and createdAt
     * are not carried over, so the Song reflects only the song's descriptive and location data.
     */
    public Song createSong() {
        Song song = new Song();
        song.setId(getId());
        song.setArtistId(getArtistId());
        song.setName(getName());
        song.setArtistName(getArtistName());
        song.setShareUrl(getShareUrl());
        song.setCoverUrl(getCoverUrl());
        song.setDuration(getDuration());
        song.setdUrl(getdUrl());
        song.setVideoFileId(getVideoFileId());
        // This is the only field whose name changes: the stored songPath becomes the Song's
        // filePath.
        song.setFilePath(getSongPath());
        song.setArtistCode(getArtistCode());
        song.setDinlemeSany(getDinlemeSany());
        song.setGocurmeSany(getGocurmeSany());
        song.setBitRate(getBitRate());
        song.setFileSize(getFileSize());
        song.setDate(getDate());
        song.setPlaylistId(getPlaylistId());
        song.setAlbumId(getAlbumId());
        song.setSongUrl(getSongUrl());
        return song;
    }

    /**
     * Sets the Parcel layout: twenty strings, with downloadStatus tenth and songUrl twentieth,
     * followed by sortOrder and inPlaylist as ints. A change in this order must also be made in
     * the Parcel constructor.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(getId());
        dest.writeString(getArtistId());
        dest.writeString(getName());
        dest.writeString(getArtistName());
        dest.writeString(getShareUrl());
        dest.writeString(getCoverUrl());
        dest.writeString(getDuration());
        dest.writeString(getdUrl());
        dest.writeString(getVideoFileId());
        dest.writeString(getDownloadStatus());
        dest.writeString(getSongPath());
        dest.writeString(getArtistCode());
        dest.writeString(getDinlemeSany());
        dest.writeString(getGocurmeSany());
        dest.writeString(getBitRate());
        dest.writeString(getFileSize());
        dest.writeString(getDate());
        dest.writeString(getPlaylistId());
        dest.writeString(getAlbumId());
        dest.writeString(getSongUrl());
        dest.writeInt(getSortOrder());
        // Writes true as 1 and false as 0 to match the readInt()==1 test in the constructor.
        dest.writeInt(isInPlaylist()?1:0);
    }
}
