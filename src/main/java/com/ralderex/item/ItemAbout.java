/*
 * Ten final string fields, set once by the constructor in parameter order. The class has no
 * accessors, so the values cannot be read back from outside it.
 */
package com.ralderex.item;

/**
 * The app details of the legacy "app_details" answer.
 */
public class ItemAbout {

    private final String name, logo, description, version, author, contact, email, website, privacy,
            developedBy;

    /**
     * All parameters are Strings, so passing two of them in the wrong order still compiles.
     */
    public ItemAbout(String name, String logo, String description, String version, String author,
                     String contact, String email, String website, String privacy, String developedBy) {
        this.name = name;
        this.logo = logo;
        this.description = description;
        this.version = version;
        this.author = author;
        this.contact = contact;
        this.email = email;
        this.website = website;
        this.privacy = privacy;
        this.developedBy = developedBy;
    }
}
