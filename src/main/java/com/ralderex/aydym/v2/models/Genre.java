package com.ralderex.aydym.v2.models;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A genre read from JSON by Gson and passed between components as a Parcelable. Its cards load
 * the image through Album.setBackgroundImage.
 */
public class Genre implements Parcelable {

    public static final Parcelable.Creator<Genre> CREATOR = new Parcelable.Creator<Genre>() {
        @Override
        public Genre createFromParcel(Parcel source) {
            return new Genre(source);
        }

        @Override
        public Genre[] newArray(int size) {
            return new Genre[size];
        }
    };
    private String id;
    private String name;
    private String imageUrl;

    public Genre() {
    }

    /**
     * Fields are read in exactly the order writeToParcel writes them.
     */
    protected Genre(Parcel in) {
        id = in.readString();
        name = in.readString();
        imageUrl = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(name);
        dest.writeString(imageUrl);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getImageUrl() {
        return imageUrl;
    }
}
