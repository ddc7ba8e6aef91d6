/*
 * Receives a chosen playlist, either as an object or by name only.
 */
package com.ralderex.aydym.v2.interfaces;

import com.ralderex.aydym.v2.models.Playlist;

public interface OnPlaylistSelectedListener {
    void onSelectPlaylist(Playlist playlist);
    void onSelectPlaylist(String name);
}
