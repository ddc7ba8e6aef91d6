/*
 * Realm-persisted record of a downloaded video that stores its display metadata, URLs, part count
 * and a list of parts whose downloads are still pending. createVideoClip turns the stored metadata
 * into a VideoClip, which is always flagged free and offline. sortOrder, partCount, mediaFileName
 * and the pending-part list stay on this record and are not carried into the clip.
 */
package com.ralderex.aydym.v2.realmModels;

import com.ralderex.aydym.v2.models.VideoClip;

import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.Index;

public class OfflineVideo extends RealmObject {
    /**
     * The index speeds up Realm queries that filter by id, but it is not a primary key, so Realm
     * accepts several records with the same id.
     */
    @Index
    private String id;

    private String name;

    private String streamUrl;
    private String shareUrl;
    private String coverUrl;
    private int sortOrder;

    private String mediaFileName;
    private String date;

    /**
     * Pending parts of this video. The constructor starts it as an empty list, so a new unmanaged
     * instance never returns null here unless null is passed to the setter.
     */
    private RealmList<UnCompletedVideoFile> unCompletedVideoFiles;

    private int partCount;

    private String videoTypeId;


    /**
     * Realm needs this public no-argument constructor. Setting sortOrder to 0 matches the int
     * default, so new records sort as 0 until a value is set.
     */
    public OfflineVideo() {
        unCompletedVideoFiles = new RealmList<>();
        sortOrder = 0;
    }

    public int getSortOrder() {
        return sortOrder;
    }

    public void setSortOrder(int sortOrder) {
        this.sortOrder = sortOrder;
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

    public String getStreamUrl() {
        return streamUrl;
    }

    public void setStreamUrl(String streamUrl) {
        this.streamUrl = streamUrl;
    }

    public String getCoverUrl() {
        return coverUrl;
    }

    public void setCoverUrl(String coverUrl) {
        this.coverUrl = coverUrl;
    }

    public String getShareUrl() {
        return shareUrl;
    }

    public void setShareUrl(String shareUrl) {
        this.shareUrl = shareUrl;
    }

    public RealmList<UnCompletedVideoFile> getUnCompletedVideoFiles() {
        return unCompletedVideoFiles;
    }

    public void setUnCompletedVideoFiles(RealmList<UnCompletedVideoFile> unCompletedVideoFiles) {
        this.unCompletedVideoFiles = unCompletedVideoFiles;
    }

    public int getPartCount() {
        return partCount;
    }

    public void setPartCount(int partCount) {
        this.partCount = partCount;
    }

    public String getMediaFileName() {
        return mediaFileName;
    }

    public void setMediaFileName(String mediaFileName) {
        this.mediaFileName = mediaFileName;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getVideoTypeId() {
        return videoTypeId;
    }

    public void setVideoTypeId(String videoTypeId) {
        this.videoTypeId = videoTypeId;
    }

    /**
     * Builds a detached VideoClip by copying id, name, URLs, date and videoTypeId, then forces
     * free and offline to true whatever the source clip had. For example, a record with id "a"
     * becomes a clip with id "a", free true and offline true.
     */
    public VideoClip createVideoClip() {
        VideoClip videoClip = new VideoClip();
        videoClip.setId(id);
        videoClip.setName(name);
        videoClip.setShareUrl(shareUrl);
        videoClip.setCoverUrl(coverUrl);
        videoClip.setFree(true);
        videoClip.setStreamUrl(streamUrl);
        videoClip.setOffline(true);
        videoClip.setDate(date);
        videoClip.setVideoTypeId(videoTypeId);

        return videoClip;
    }
}
