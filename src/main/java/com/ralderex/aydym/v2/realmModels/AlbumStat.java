package com.ralderex.aydym.v2.realmModels;

import io.realm.RealmObject;
import io.realm.annotations.Index;

/**
 * Listen counter per album within one ListenStat. albumId is indexed for lookup but not unique, so
 * one id can have several rows.
 */
public class AlbumStat extends RealmObject {
    @Index
    private String albumId;

    private int listenCount;


    public AlbumStat() {

    }

    public String getAlbumId() {
        return albumId;
    }

    public void setAlbumId(String albumId) {
        this.albumId = albumId;
    }

    public int getListenCount() {
        return listenCount;
    }

    public void setListenCount(int listenCount) {
        this.listenCount = listenCount;
    }
}
