/*
 * Realm record pairing a video file id with its listen count. The index on videoFileId speeds up
 * lookups but does not make ids unique.
 */
package com.ralderex.aydym.v2.realmModels;

import io.realm.RealmObject;
import io.realm.annotations.Index;

public class VideoWatchStat extends RealmObject{
    public VideoWatchStat() {

    }
    @Index
    private String videoFileId;

    /**
     * Defaults to 0. On a managed object, any increment must run inside a Realm write transaction.
     */
    private int listenCount;



    public String getVideoFileId() {
        return videoFileId;
    }

    public void setVideoFileId(String videoFileId) {
        this.videoFileId = videoFileId;
    }

    public int getListenCount() {
        return listenCount;
    }

    public void setListenCount(int listenCount) {
        this.listenCount = listenCount;
    }
}
