package com.ralderex.aydym.v2.realmModels;

import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * Local statistics of one dashboard banner, keyed by the banner's id: the view count used to
 * order the slider, and the views and clicks per time period waiting to be uploaded.
 */
public class BannerAd extends RealmObject {

    @PrimaryKey
    private String id;
    private int viewCountLocal;
    private RealmList<AdEventPeriod> viewPeriods;
    private RealmList<AdEventPeriod> clickPeriods;

    /**
     * Realm needs a public no-argument constructor. The lists are created here so a new object
     * never returns null from its period getters.
     */
    public BannerAd() {
        viewPeriods = new RealmList<>();
        clickPeriods = new RealmList<>();
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public int getViewCountLocal() {
        return viewCountLocal;
    }

    public void setViewCountLocal(int viewCountLocal) {
        this.viewCountLocal = viewCountLocal;
    }

    public RealmList<AdEventPeriod> getViewPeriods() {
        return viewPeriods;
    }

    public void setViewPeriods(RealmList<AdEventPeriod> viewPeriods) {
        this.viewPeriods = viewPeriods;
    }

    public RealmList<AdEventPeriod> getClickPeriods() {
        return clickPeriods;
    }

    public void setClickPeriods(RealmList<AdEventPeriod> clickPeriods) {
        this.clickPeriods = clickPeriods;
    }
}
