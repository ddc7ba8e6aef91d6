package com.ralderex.item;

/**
 * One artist of the legacy API: id, name, full image and thumbnail.
 */
public class ItemArtist {

    private final String id, name, image, imageThumb;

    public ItemArtist(String id, String name, String image, String imageThumb) {
        this.id = id;
        this.name = name;
        this.image = image;
        this.imageThumb = imageThumb;
    }
}
