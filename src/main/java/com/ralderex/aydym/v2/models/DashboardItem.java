package com.ralderex.aydym.v2.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.yariksoffice.lingver.Lingver;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * One dashboard row, read from the homeItems JSON by Gson or built by the app (tabs, search). The
 * row adapters fetch their content with params and store it in the matching list; a null list
 * means not loaded yet. Only the row description travels in a Parcel, not the loaded lists.
 */
public class DashboardItem implements Parcelable {

    public static final Parcelable.Creator<DashboardItem> CREATOR = new Parcelable.Creator<DashboardItem>() {
        @Override
        public DashboardItem createFromParcel(Parcel source) {
            return new DashboardItem(source);
        }

        @Override
        public DashboardItem[] newArray(int size) {
            return new DashboardItem[size];
        }
    };
    private String id;
    private String type;
    private String title;
    private String titleRu;
    private HashMap<String, String> params;
    private ArrayList<Song> songs;
    private ArrayList<Artist> artists;
    private ArrayList<Album> albums;
    private ArrayList<Genre> genres;
    private ArrayList<Playlist> playlists;
    private ArrayList<VideoClip> videoClips;
    private ArrayList<Banner> banners;
    private boolean loaded;
    private boolean showAllArrow;
    private boolean fromSearch;

    public DashboardItem() {
    }

    public DashboardItem(String type, String title, String titleRu, HashMap<String, String> params) {
        this.type = type;
        this.title = title;
        this.titleRu = titleRu;
        this.params = params;
    }

    /**
     * Fields are read in exactly the order writeToParcel writes them. params is written as its
     * size (-1 for null) followed by key/value pairs.
     */
    protected DashboardItem(Parcel in) {
        id = in.readString();
        type = in.readString();
        title = in.readString();
        titleRu = in.readString();
        int size = in.readInt();
        if (size >= 0) {
            params = new HashMap<>();
            for (int i = 0; i < size; i++) {
                String key = in.readString();
                params.put(key, in.readString());
            }
        }
        loaded = (in.readByte() != 0x00);
        showAllArrow = (in.readByte() != 0x00);
        fromSearch = (in.readByte() != 0x00);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(type);
        dest.writeString(title);
        dest.writeString(titleRu);
        if (params == null) {
            dest.writeInt(-1);
        } else {
            dest.writeInt(params.size());
            for (Map.Entry<String, String> entry : params.entrySet()) {
                dest.writeString(entry.getKey());
                dest.writeString(entry.getValue());
            }
        }
        dest.writeByte((byte) (loaded ? 0x01 : 0x00));
        dest.writeByte((byte) (showAllArrow ? 0x01 : 0x00));
        dest.writeByte((byte) (fromSearch ? 0x01 : 0x00));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getId() {
        return id;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * The Turkmen locale shows title and every other language titleRu, as the banner and ad
     * titles do. Rows built by the search set only title (already in the app's language), so it
     * stands in when titleRu is missing.
     */
    public String getLocaleTitle() {
        if (Lingver.getInstance().getLanguage().equalsIgnoreCase("tk") || titleRu == null) {
            return title;
        }
        return titleRu;
    }

    public HashMap<String, String> getParams() {
        return params;
    }

    /**
     * The map is copied, so later changes to the caller's map do not reach this row.
     */
    public void setParams(Map<String, String> params) {
        this.params = params == null ? null : new HashMap<>(params);
    }

    public ArrayList<Song> getSongs() {
        return songs;
    }

    public void setSongs(ArrayList<Song> songs) {
        this.songs = songs;
    }

    public ArrayList<Artist> getArtists() {
        return artists;
    }

    public void setArtists(ArrayList<Artist> artists) {
        this.artists = artists;
    }

    public ArrayList<Album> getAlbums() {
        return albums;
    }

    public void setAlbums(ArrayList<Album> albums) {
        this.albums = albums;
    }

    public ArrayList<Genre> getGenres() {
        return genres;
    }

    public void setGenres(ArrayList<Genre> genres) {
        this.genres = genres;
    }

    public ArrayList<Playlist> getPlaylists() {
        return playlists;
    }

    public void setPlaylists(ArrayList<Playlist> playlists) {
        this.playlists = playlists;
    }

    public ArrayList<VideoClip> getVideoClips() {
        return videoClips;
    }

    public void setVideoClips(ArrayList<VideoClip> videoClips) {
        this.videoClips = videoClips;
    }

    public ArrayList<Banner> getBanners() {
        return banners;
    }

    public void setBanners(ArrayList<Banner> banners) {
        this.banners = banners;
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void setLoaded(boolean loaded) {
        this.loaded = loaded;
    }

    public boolean isShowAllArrow() {
        return showAllArrow;
    }

    public void setShowAllArrow(boolean showAllArrow) {
        this.showAllArrow = showAllArrow;
    }

    public boolean isFromSearch() {
        return fromSearch;
    }

    public void setFromSearch(boolean fromSearch) {
        this.fromSearch = fromSearch;
    }
}
