/*
 * Realm record of one banner entry, pairing what is shown and where it leads (bannerUrl, url,
 * titles in two languages, gif flag, position) with counters kept on the device: a plain view
 * counter and two lists of per-period counts for views and for clicks. All fields are plain values
 * with getters and setters; the constructor is the only code that sets anything itself, and it
 * only creates the two empty period lists.
 */
package com.ralderex.aydym.v2.realmModels;

import io.realm.RealmList;
import io.realm.RealmObject;

/**
 * A banner of the settings response's advList (listType MAIN_BOTTOM or MAIN_PLAYER). It has no
 * primary key: id is the list entry's id and bannerId the banner's own id, sent with the stats.
 * The schema matches MyMigration steps 18 and 19.
 */
public class AdvBanner extends RealmObject {

    /**
     * Since this is not a key, nothing stops two stored rows from holding the same id, and a query
     * by id can match several banners.
     */
    private String id;
    private String listType;
    private String bannerId;
    private String itemId;
    private String bannerUrl;
    private String url;
    private String title;
    private String titleRu;
    private String type;
    /**
     * Plain int with no range check; a new object holds 0 until set, as every int field here does.
     */
    private int position;
    /**
     * Stored as given by its setter; nothing in this class increments it.
     */
    private int viewCountLocal;
    private boolean gif;
    private boolean justValidated;
    /**
     * Each entry is one AdEventPeriod, a count for one period start, so the list grows with the
     * number of periods seen.
     */
    private RealmList<AdEventPeriod> viewPeriods;
    /**
     * Same layout as viewPeriods, counting clicks instead of views.
     */
    private RealmList<AdEventPeriod> clickPeriods;

    /**
     * Realm needs a public no-argument constructor. The lists are created here so a new object
     * never returns null from its period getters.
     */
    public AdvBanner() {
        viewPeriods = new RealmList<>();
        clickPeriods = new RealmList<>();
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getListType() {
        return listType;
    }

    public void setListType(String listType) {
        this.listType = listType;
    }

    public String getBannerId() {
        return bannerId;
    }

    public void setBannerId(String bannerId) {
        this.bannerId = bannerId;
    }

    public String getItemId() {
        return itemId;
    }

    public void setItemId(String itemId) {
        this.itemId = itemId;
    }

    public String getBannerUrl() {
        return bannerUrl;
    }

    public void setBannerUrl(String bannerUrl) {
        this.bannerUrl = bannerUrl;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getTitleRu() {
        return titleRu;
    }

    public void setTitleRu(String titleRu) {
        this.titleRu = titleRu;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public int getViewCountLocal() {
        return viewCountLocal;
    }

    public void setViewCountLocal(int viewCountLocal) {
        this.viewCountLocal = viewCountLocal;
    }

    public boolean isGif() {
        return gif;
    }

    public void setGif(boolean gif) {
        this.gif = gif;
    }

    public boolean isJustValidated() {
        return justValidated;
    }

    public void setJustValidated(boolean justValidated) {
        this.justValidated = justValidated;
    }

    public RealmList<AdEventPeriod> getViewPeriods() {
        return viewPeriods;
    }

    /**
     * Replaces the whole list, so passing null brings back the null getter result that the
     * constructor otherwise rules out.
     */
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
