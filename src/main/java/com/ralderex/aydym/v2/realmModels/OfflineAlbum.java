/*
 * Persists an album in Realm, keyed by id, together with a list of OfflineSong rows and an int
 * sortOrder. The album can also move between Android components as a Parcel. writeToParcel and the
 * Parcel constructor must agree on field order. createAlbum turns the stored metadata into an
 * Album model.
 */
package com.ralderex.aydym.v2.realmModels;

import android.os.Parcel;
import android.os.Parcelable;

import com.ralderex.aydym.v2.models.Album;

import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.Index;
import io.realm.annotations.PrimaryKey;

public class OfflineAlbum extends RealmObject implements android.os.Parcelable {
    @Index
    @PrimaryKey
    private String id;
    private String name;
    private String imageUrl;
    private String shareUrl;
    private String artistName;
    private String artistId;
    /**
     * Starts at 0 until set. It is written to the parcel but not copied by createAlbum.
     */
    private int sortOrder = 0;
    /**
     * This is the only field without a parcel counterpart. An album rebuilt from a Parcel
     * therefore has a null offlineSongs.
     */
    private RealmList<OfflineSong> offlineSongs;

    public OfflineAlbum() {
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

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(this.id);
        parcel.writeString(this.name);
        parcel.writeString(this.imageUrl);
        parcel.writeString(this.shareUrl);
        parcel.writeString(this.artistName);
        parcel.writeString(this.artistId);
        parcel.writeInt(this.sortOrder);
    }

    protected OfflineAlbum(Parcel parcel) {
        // Reads in the same order writeToParcel writes. Changing either method alone would shift
        // every later value into the wrong field.
        this.id = parcel.readString();
        this.name = parcel.readString();
        this.imageUrl = parcel.readString();
        this.shareUrl = parcel.readString();
        this.artistName = parcel.readString();
        this.artistId = parcel.readString();
        this.sortOrder = parcel.readInt();
    }

    /**
     * Android finds the factory through this exact field name. createFromParcel delegates to the
     * Parcel constructor, and newArray allocates the typed array.
     */
    public static final Parcelable.Creator<OfflineAlbum> CREATOR = new Parcelable.Creator<OfflineAlbum>() {
        @Override
        public OfflineAlbum createFromParcel(Parcel source) {
            return new OfflineAlbum(source);
        }

        @Override
        public OfflineAlbum[] newArray(int size) {
            return new OfflineAlbum[size];
        }
    };

    /**
     * Copies the six string fields into a new Album. sortOrder and offlineSongs are not passed on.
     */
    public Album createAlbum() {
        Album album = new Album();
        album.setId(id);
        album.setName(name);
        album.setImageUrl(imageUrl);
        album.setShareUrl(shareUrl);
        album.setArtistName(artistName);
        album.setArtistId(artistId);
        return album;
    }
}
