/*
 * Holds one selectable entry as public mutable fields: a title, a value, an icon resource id and,
 * optionally, a main title and a type.
 */
package com.ralderex.aydym.v2.tv.models;

public class Option {

    // title
    public String title;
    // value
    public String value;
    // icon resource
    public int iconResource;
    public String mainTitle;
    public String type;

    /**
     * Parameterized Constructor
     */
    public Option(String title, String value, int iconResource) {
        this.title = title;
        this.value = value;
        this.iconResource = iconResource;
    }

    /**
     * mainTitle and type stay null unless the four- or five-argument constructor sets them, so
     * readers of those fields must allow for null.
     */
    public Option(String title, String value, int iconResource, String mainTitle) {
        this.title = title;
        this.value = value;
        this.iconResource = iconResource;
        this.mainTitle = mainTitle;
    }

    public Option(String title, String value, int iconResource, String mainTitle, String type) {
        this.title = title;
        this.value = value;
        this.iconResource = iconResource;
        this.mainTitle = mainTitle;
        this.type = type;
    }
}
