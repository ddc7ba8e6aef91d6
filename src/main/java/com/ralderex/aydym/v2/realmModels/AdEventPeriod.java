package com.ralderex.aydym.v2.realmModels;

import io.realm.RealmObject;

/**
 * Count of one ad event (a listen, a view or a click) within one time period. eventTime is the
 * period start from Utils.getCurrentTimePeriod, in epoch milliseconds.
 */
public class AdEventPeriod extends RealmObject {

    private long eventTime;
    private int eventCount;

    public AdEventPeriod() {

    }

    public long getEventTime() {
        return eventTime;
    }

    public void setEventTime(long eventTime) {
        this.eventTime = eventTime;
    }

    public int getEventCount() {
        return eventCount;
    }

    public void setEventCount(int eventCount) {
        this.eventCount = eventCount;
    }
}
