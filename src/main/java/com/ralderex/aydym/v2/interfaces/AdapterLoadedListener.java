package com.ralderex.aydym.v2.interfaces;

import com.ralderex.aydym.v2.models.Album;
import com.ralderex.aydym.v2.models.Artist;
import com.ralderex.aydym.v2.models.Banner;
import com.ralderex.aydym.v2.models.Genre;
import com.ralderex.aydym.v2.models.Playlist;
import com.ralderex.aydym.v2.models.Song;
import com.ralderex.aydym.v2.models.VideoClip;

import java.util.ArrayList;

/**
 * Callbacks for a loaded page of each content type. Each passes the offset that was requested and
 * whether more pages remain.
 */
public interface AdapterLoadedListener {
    void onLoadedBanners(int offset, boolean hasMoreData, ArrayList<Banner> arrayList);
    void onLoadedSongs(int offset, boolean hasMoreData, ArrayList<Song> arrayList);
    void onLoadedAlbums(int offset, boolean hasMoreData, ArrayList<Album> arrayList);
    void onLoadedArtists(int offset, boolean hasMoreData, ArrayList<Artist> arrayList);
    void onLoadedGenres(int offset, boolean hasMoreData, ArrayList<Genre> arrayList);
    void onLoadedPlayLists(int offset, boolean hasMoreData, ArrayList<Playlist> arrayList);
    void onLoadedVideoClips(int offset, boolean hasMoreData, ArrayList<VideoClip> arrayList);
}
