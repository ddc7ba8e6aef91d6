/*
 * Stores a playlist's metadata as a Realm object keyed by id and passes it between Android
 * components as a Parcel. The Parcel constructor and writeToParcel exchange fields by position, so
 * their order must match. The song list is not written to the Parcel, so a copy rebuilt from one
 * has no songs. createPlaylist turns a stored row into the Playlist model.
 */
package com.ralderex.aydym.v2.realmModels;

import android.os.Parcel;
import android.os.Parcelable;

import com.ralderex.aydym.v2.models.Playlist;

import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.Index;
import io.realm.annotations.PrimaryKey;

public class OfflinePlaylist extends RealmObject implements Parcelable {
    /**
     * Primary key: each stored playlist needs a distinct id, which is separate from playlistId.
     */
    @Index
    @PrimaryKey
    private String id;
    private String playlistId;
    private String code;
    private String name;
    private String imageUrl;
    private String shareUrl;
    private int songCount;
    private String duration;
    private String type;
    private int sortOrder;

    /**
     * Lives only in the Realm row: neither writeToParcel nor createPlaylist carries this list.
     */
    private RealmList<OfflineSong> offlineSongs;

    /**
     * Realm creates instances through this no-argument constructor, and sortOrder starts at 0.
     */
    public OfflinePlaylist(){
        setSortOrder(0);
    }

    /**
     * Reads ten values in the same order writeToParcel writes them. A field added to one method
     * but not the other shifts every later value into the wrong field. The sortOrder of 0 set
     * first is overwritten by the final readInt.
     */
    protected OfflinePlaylist(Parcel in) {
        setSortOrder(0);
        setId(in.readString());
        setPlaylistId(in.readString());
        setCode(in.readString());
        setName(in.readString());
        setImageUrl(in.readString());
        setShareUrl(in.readString());
        setSongCount(in.readInt());
        setDuration(in.readString());
        setType(in.readString());
        setSortOrder(in.readInt());
    }

    /**
     * Lets Android rebuild OfflinePlaylist objects and arrays from a Parcel.
     */
    public static final Creator<OfflinePlaylist> CREATOR = new Creator<OfflinePlaylist>() {
        @Override
        public OfflinePlaylist createFromParcel(Parcel in) {
            return new OfflinePlaylist(in);
        }

        @Override
        public OfflinePlaylist[] newArray(int size) {
            return new OfflinePlaylist[size];
        }
    };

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

    public int getSongCount() {
        return songCount;
    }

    public void setSongCount(int songCount) {
        this.songCount = songCount;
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

    public RealmList<OfflineSong> getOfflineSongs() {
        return offlineSongs;
    }

    public void setOfflineSongs(RealmList<OfflineSong> offlineSongs) {
        this.offlineSongs = offlineSongs;
    }

    public int getSortOrder() {
        return sortOrder;
    }

    public void setSortOrder(int sortOrder) {
        this.sortOrder = sortOrder;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Defines the Parcel layout: songCount is the seventh value and sortOrder the tenth, both
     * written as ints among strings.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(getId());
        dest.writeString(getPlaylistId());
        dest.writeString(getCode());
        dest.writeString(getName());
        dest.writeString(getImageUrl());
        dest.writeString(getShareUrl());
        dest.writeInt(getSongCount());
        dest.writeString(getDuration());
        dest.writeString(getType());
        dest.writeInt(getSortOrder());
    }


    /**
     * Copies nine fields into a new Playlist, each under the same name. sortOrder and offlineSongs
     * are left out, so the result has no songs attached.
     */
    public Playlist createPlaylist() {
        Playlist playlist = new Playlist();
        playlist.setId(getId());
        playlist.setPlaylistId(getPlaylistId());
        playlist.setDuration(getDuration());
        playlist.setName(getName());
        playlist.setCode(getCode());
        playlist.setImageUrl(getImageUrl());
        playlist.setShareUrl(getShareUrl());
        playlist.setSongCount(getSongCount());
        playlist.setType(getType());
        return playlist;
    }
}
