package com.ralderex.aydym.v2.models;

/**
 * One video category tab, read from JSON by Gson. The id is a string because it goes into the
 * request parameters as is.
 */
public class VideoType {

    private String id;
    private String name;
    private String nameRu;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getNameRu() {
        return nameRu;
    }
}
