/*
 * Fourteen final string fields set once by the constructor. Values that look numeric, such as
 * duration, ratings, views and downloads, are also stored as strings and must be parsed before any
 * arithmetic.
 */
package com.ralderex.item;

/**
 * One song of the legacy API, as LoadHome, LoadSearch and LoadSong read it.
 */
public class ItemSong {

    private final String id, catId, catName, artist, url, imageBig, imageSmall, title, duration,
            description, totalRate, avgRate, views, downloads;

    /**
     * Every parameter is a String, so swapping two of them still compiles; callers must follow
     * exactly this order.
     */
    public ItemSong(String id, String catId, String catName, String artist, String url, String imageBig,
                    String imageSmall, String title, String duration, String description, String totalRate,
                    String avgRate, String views, String downloads) {
        this.id = id;
        this.catId = catId;
        this.catName = catName;
        this.artist = artist;
        this.url = url;
        this.imageBig = imageBig;
        this.imageSmall = imageSmall;
        this.title = title;
        this.duration = duration;
        this.description = description;
        this.totalRate = totalRate;
        this.avgRate = avgRate;
        this.views = views;
        this.downloads = downloads;
    }
}
