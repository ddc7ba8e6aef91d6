package com.ralderex.item;

import java.util.ArrayList;

/**
 * A home-screen banner of the legacy API with the songs it opens.
 */
public class ItemHomeBanner {

    private final String id, title, image, sortInfo, totalSongs;
    private final ArrayList<ItemSong> songs;

    public ItemHomeBanner(String id, String title, String image, String sortInfo, String totalSongs,
                          ArrayList<ItemSong> songs) {
        this.id = id;
        this.title = title;
        this.image = image;
        this.sortInfo = sortInfo;
        this.totalSongs = totalSongs;
        this.songs = songs;
    }
}
