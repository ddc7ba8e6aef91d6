package com.ralderex.item;

/**
 * A picture banner of the legacy API that opens a web page.
 */
public class ItemLocalBanner {

    private final String id, title, imageUrl, webUrl;

    public ItemLocalBanner(String id, String title, String imageUrl, String webUrl) {
        this.id = id;
        this.title = title;
        this.imageUrl = imageUrl;
        this.webUrl = webUrl;
    }

    public String getTitle() {
        return title;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getWebUrl() {
        return webUrl;
    }
}
