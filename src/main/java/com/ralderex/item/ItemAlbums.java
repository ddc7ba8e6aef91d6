package com.ralderex.item;

/**
 * One album of the legacy API: id, name, full image and thumbnail.
 */
public class ItemAlbums {

    private final String id, name, image, imageThumb;

    public ItemAlbums(String id, String name, String image, String imageThumb) {
        this.id = id;
        this.name = name;
        this.image = image;
        this.imageThumb = imageThumb;
    }
}
