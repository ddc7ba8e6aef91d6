/*
 * Realm record that counts how often a playlist has been listened to, keyed by an indexed
 * playlistId that Realm does not force to be unique.
 */
package com.ralderex.aydym.v2.realmModels;

import io.realm.RealmObject;
import io.realm.annotations.Index;

public class PlaylistStat extends RealmObject {
    @Index
    private String playlistId;

    private int listenCount;


    /**
     * Realm requires this empty constructor. listenCount starts at 0.
     */
    public PlaylistStat() {

    }

    public String getPlaylistId() {
        return playlistId;
    }

    public void setPlaylistId(String playlistId) {
        this.playlistId = playlistId;
    }

    public int getListenCount() {
        return listenCount;
    }

    public void setListenCount(int listenCount) {
        this.listenCount = listenCount;
    }
}
