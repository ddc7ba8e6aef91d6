/*
 * Realm record for one video file whose download has not finished. It holds the source URL, local
 * file name, file id, a status string and a sort position. OfflineVideo keeps these records in its
 * unCompletedVideoFiles list.
 */
package com.ralderex.aydym.v2.realmModels;

import io.realm.RealmObject;

public class UnCompletedVideoFile extends RealmObject {
    private String downloadUrl;
    private String fileName;
    private String videoFileId;
    /**
     * Free-form status string. Nothing here limits which values it may take.
     */
    private String downloadStatus;
    /**
     * Position of this part among its siblings. It defaults to 0, and nothing here prevents two
     * parts from sharing the same value.
     */
    private int sortOrder;

    public UnCompletedVideoFile() {

    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public void setDownloadUrl(String downloadUrl) {
        this.downloadUrl = downloadUrl;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getVideoFileId() {
        return videoFileId;
    }

    public void setVideoFileId(String videoFileId) {
        this.videoFileId = videoFileId;
    }

    public String getDownloadStatus() {
        return downloadStatus;
    }

    public void setDownloadStatus(String downloadStatus) {
        this.downloadStatus = downloadStatus;
    }

    public int getSortOrder() {
        return sortOrder;
    }

    public void setSortOrder(int sortOrder) {
        this.sortOrder = sortOrder;
    }
}
