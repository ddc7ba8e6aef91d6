package com.ralderex.utils;

import android.content.Context;

import java.io.File;

import okhttp3.FormBody;
import okhttp3.RequestBody;

/**
 * Builds the form bodies the legacy loaders post to Constant.SERVER_URL.
 */
public class Methods {

    private final Context context;

    public Methods(Context context) {
        this.context = context;
    }

    /**
     * A form with the action, the page (0 = first page) and every text field, empty ones included.
     * The file is not sent: a form body carries text only, and the only caller passes null.
     */
    public RequestBody getAPIRequest(String action, int page, String songId, String catId, String albumId,
                                     String artistId, String bannerId, String searchText, String type,
                                     String userId, String name, String email, String password,
                                     String phone, String rate, String report, String deviceId, File file) {
        return new FormBody.Builder()
                .add("action", action)
                .add("page", String.valueOf(page))
                .add("song_id", songId)
                .add("cat_id", catId)
                .add("album_id", albumId)
                .add("artist_id", artistId)
                .add("banner_id", bannerId)
                .add("search_text", searchText)
                .add("type", type)
                .add("user_id", userId)
                .add("name", name)
                .add("email", email)
                .add("password", password)
                .add("phone", phone)
                .add("rate", rate)
                .add("report", report)
                .add("device_id", deviceId)
                .build();
    }
}
