/*
 * Records a listen count for one songId and links that song to lists of PlaylistStat and AlbumStat
 * records. songId is indexed but is not a primary key, so nothing in this class stops two entries
 * from sharing the same songId.
 */
package com.ralderex.aydym.v2.realmModels;

import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.Index;

public class ListenStat extends RealmObject {

    @Index
    private String songId;
    private int listenCount;
    private RealmList<PlaylistStat> playlistStats;
    private RealmList<AlbumStat> albumStats;

    public RealmList<PlaylistStat> getPlaylistStats() {
        return playlistStats;
    }

    public void setPlaylistStats(RealmList<PlaylistStat> playlistStats) {
        this.playlistStats = playlistStats;
    }

    public RealmList<AlbumStat> getAlbumStats() {
        return albumStats;
    }

    public void setAlbumStats(RealmList<AlbumStat> albumStats) {
        this.albumStats = albumStats;
    }

    public String getSongId() {
        return songId;
    }

    public void setSongId(String songId) {
        this.songId = songId;
    }

    public int getListenCount() {
        return listenCount;
    }

    public void setListenCount(int listenCount) {
        this.listenCount = listenCount;
    }
}
