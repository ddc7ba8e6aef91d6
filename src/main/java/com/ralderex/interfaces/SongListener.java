package com.ralderex.interfaces;

import com.ralderex.item.ItemSong;

import java.util.ArrayList;

/**
 * Callbacks of LoadSong on the UI thread.
 */
public interface SongListener {

    void onStart();

    void onEnd(String success, String verifyStatus, String message, ArrayList<ItemSong> arrayListSong);
}
