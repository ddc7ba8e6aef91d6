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
 * Callbacks for a loaded page of each content type. Each passes the position of the row it was
 * loaded for and whether the load succeeded.
 */
public interface AdapterLoadedListener {
    void onLoadedBanners(int position, boolean success, ArrayList<Banner> items);
    void onLoadedSongs(int position, boolean success, ArrayList<Song> items);
    void onLoadedAlbums(int position, boolean success, ArrayList<Album> items);
    void onLoadedArtists(int position, boolean success, ArrayList<Artist> items);
    void onLoadedGenres(int position, boolean success, ArrayList<Genre> items);
    void onLoadedPlayLists(int position, boolean success, ArrayList<Playlist> items);
    void onLoadedVideoClips(int position, boolean success, ArrayList<VideoClip> items);
}
