package com.ralderex.aydym.v2.realmModels;

import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * An audio ad from the settings response. url is downloaded to filePath (downloadStatus goes
 * IN_QUEUE, then DOWNLOADED or FAILURE); the downloaded ad with the lowest sortCount plays next,
 * and each play adds 1/adCount to it. justValidated marks the ads present in the latest response.
 */
public class ItemAd extends RealmObject {

    @PrimaryKey
    private String id;
    private String name;
    private String url;
    private String img;
    private String downloadStatus;
    private String filePath;
    private int adCount;
    private double sortCount;
    private boolean justValidated;
    private RealmList<AdEventPeriod> listenPeriods;

    /**
     * Realm needs a public no-argument constructor. The list is created here so a new object never
     * returns null from getListenPeriods.
     */
    public ItemAd() {
        listenPeriods = new RealmList<>();
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getImg() {
        return img;
    }

    public void setImg(String img) {
        this.img = img;
    }

    public String getDownloadStatus() {
        return downloadStatus;
    }

    public void setDownloadStatus(String downloadStatus) {
        this.downloadStatus = downloadStatus;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public int getAdCount() {
        return adCount;
    }

    public void setAdCount(int adCount) {
        this.adCount = adCount;
    }

    public double getSortCount() {
        return sortCount;
    }

    public void setSortCount(double sortCount) {
        this.sortCount = sortCount;
    }

    public boolean isJustValidated() {
        return justValidated;
    }

    public void setJustValidated(boolean justValidated) {
        this.justValidated = justValidated;
    }

    public RealmList<AdEventPeriod> getListenPeriods() {
        return listenPeriods;
    }

    public void setListenPeriods(RealmList<AdEventPeriod> listenPeriods) {
        this.listenPeriods = listenPeriods;
    }
}
