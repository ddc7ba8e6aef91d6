/*
 * Two-step callback of the home loader. onStart comes first, and onEnd then carries the status
 * together with every home-screen list in a single call.
 */
package com.ralderex.interfaces;

import com.ralderex.item.ItemAlbums;
import com.ralderex.item.ItemArtist;
import com.ralderex.item.ItemHomeBanner;
import com.ralderex.item.ItemLocalBanner;
import com.ralderex.item.ItemSong;

import java.util.ArrayList;

/**
 * Callbacks of LoadHome on the UI thread.
 */
public interface HomeListener {

    void onStart();

    /**
     * success is a status string, not a boolean. The last three lists all hold ItemLocalBanner, so
     * argument order alone tells main, top and middle banners apart.
     */
    void onEnd(String success, ArrayList<ItemHomeBanner> arrayListBanner, ArrayList<ItemAlbums> arrayListAlbums,
               ArrayList<ItemArtist> arrayListArtist, ArrayList<ItemSong> arrayListSongs,
               ArrayList<ItemLocalBanner> arrayListMainBanners, ArrayList<ItemLocalBanner> arrayListTopBanners,
               ArrayList<ItemLocalBanner> arrayListMiddleBanners);
}
