package com.ralderex.aydym.v2.tv.music;

import androidx.leanback.widget.Row;

/**
 * Row object of the track list's header; MusicConsumptionExampleFragment maps this class to its
 * TrackListHeaderPresenter.
 */
public class TrackListHeader extends Row {
}
