/*
 * Realm record that groups per-file watch counts (VideoWatchStat) under an indexed listenTime. The
 * index speeds up lookups of a period by its time value.
 */
package com.ralderex.aydym.v2.realmModels;

import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.Index;

public class VideoWatchPeriod extends RealmObject {
    @Index
    private long listenTime;
    /**
     * Unlike OfflineVideo's list, this one is not created in the constructor. On an unmanaged
     * instance the getter returns null until a list is set.
     */
    private RealmList<VideoWatchStat> videWatchStats;


    public VideoWatchPeriod() {

    }

    public long getListenTime() {
        return listenTime;
    }

    public void setListenTime(long listenTime) {
        this.listenTime = listenTime;
    }

    public RealmList<VideoWatchStat> getVideWatchStats() {
        return videWatchStats;
    }

    public void setVideWatchStats(RealmList<VideoWatchStat> videWatchStats) {
        this.videWatchStats = videWatchStats;
    }

}
