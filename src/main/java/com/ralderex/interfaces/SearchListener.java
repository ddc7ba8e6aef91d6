/*
 * onStart comes before a search, and onEnd follows once with its status string and the song,
 * artist and album result lists.
 */
package com.ralderex.interfaces;

import com.ralderex.item.ItemAlbums;
import com.ralderex.item.ItemArtist;
import com.ralderex.item.ItemSong;

import java.util.ArrayList;

/**
 * Callbacks of LoadSearch on the UI thread.
 */
public interface SearchListener {

    void onStart();

    void onEnd(String success, ArrayList<ItemSong> arrayListSong, ArrayList<ItemArtist> arrayListArtist,
               ArrayList<ItemAlbums> arrayListAlbums);
}
