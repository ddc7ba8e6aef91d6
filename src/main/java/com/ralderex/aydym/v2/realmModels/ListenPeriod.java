/*
 * Groups ListenStat entries under one listenTime, which Realm indexes so that queries filtering on
 * it can use the index. The stats are held as a RealmList.
 */
package com.ralderex.aydym.v2.realmModels;

import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.Index;

public class ListenPeriod extends RealmObject {

    @Index
    private long listenTime;
    private RealmList<ListenStat> listenStats;

    public long getListenTime() {
        return listenTime;
    }

    public void setListenTime(long listenTime) {
        this.listenTime = listenTime;
    }

    public RealmList<ListenStat> getListenStats() {
        return listenStats;
    }

    public void setListenStats(RealmList<ListenStat> listenStats) {
        this.listenStats = listenStats;
    }
}
