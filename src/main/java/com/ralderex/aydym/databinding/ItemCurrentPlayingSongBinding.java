/*
 * Holds the views of the item_current_playing_song layout and two bindable values, a Song and a
 * CurrentPlayingPagerAdapter, whose change handling is left to a subclass. Two ConstraintLayouts,
 * miniPlayer and miniPlayerExpanded, each hold their own text and image views, alongside buttons,
 * a SwitchCompat and a playlist frame. The static inflate and bind methods produce or attach a
 * binding for that layout, and the overloads without a component use DataBindingUtil's default
 * component.
 */
package com.ralderex.aydym.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.SwitchCompat;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.ralderex.aydym.R;
import com.ralderex.aydym.v2.adapters.CurrentPlayingPagerAdapter;
import com.ralderex.aydym.v2.models.Song;
import com.makeramen.roundedimageview.RoundedImageView;
import com.mikhaellopez.circularimageview.CircularImageView;

/**
 * Every view is exposed as a public final field that is set once in the constructor, so callers
 * can reach views without looking them up by id.
 */
public abstract class ItemCurrentPlayingSongBinding extends ViewDataBinding {
  @NonNull
  public final TextView artistName;

  @NonNull
  public final TextView artistNameExp;

  /**
   * A ConstraintLayout Guideline serves only as a positioning reference for other views and draws
   * nothing itself.
   */
  @NonNull
  public final Guideline guideline;

  @NonNull
  public final RoundedImageView imageExp;

  @NonNull
  public final LinearLayout mediaActions;

  @NonNull
  public final AppCompatImageButton miniPlayPause;

  @NonNull
  public final ConstraintLayout miniPlayer;

  @NonNull
  public final ConstraintLayout miniPlayerExpanded;

  @NonNull
  public final AppCompatImageButton miniPlayerMinimize;

  @NonNull
  public final TextView name;

  @NonNull
  public final TextView nameExp;

  @NonNull
  public final SwitchCompat offlineSwitch;

  @NonNull
  public final AppCompatImageButton optionsBtn;

  @NonNull
  public final AppCompatImageButton playlistBtn;

  @NonNull
  public final RelativeLayout playlistFrame;

  @NonNull
  public final TextView playlistName;

  @NonNull
  public final CircularImageView smallImage;

  /**
   * Marked bindable so that a subclass can announce changes by id through notifyPropertyChanged;
   * getItem returns this field as stored.
   */
  @Bindable
  protected Song mItem;

  @Bindable
  protected CurrentPlayingPagerAdapter mAdapter;

  /**
   * The subclass supplies all 17 views, already found in the inflated hierarchy, in this argument
   * order; _localFieldCount goes to ViewDataBinding unchanged.
   */
  protected ItemCurrentPlayingSongBinding(Object _bindingComponent, View _root,
      int _localFieldCount, TextView artistName, TextView artistNameExp, Guideline guideline,
      RoundedImageView imageExp, LinearLayout mediaActions, AppCompatImageButton miniPlayPause,
      ConstraintLayout miniPlayer, ConstraintLayout miniPlayerExpanded,
      AppCompatImageButton miniPlayerMinimize, TextView name, TextView nameExp,
      SwitchCompat offlineSwitch, AppCompatImageButton optionsBtn,
      AppCompatImageButton playlistBtn, RelativeLayout playlistFrame, TextView playlistName,
      CircularImageView smallImage) {
    super(_bindingComponent, _root, _localFieldCount);
    this.artistName = artistName;
    this.artistNameExp = artistNameExp;
    this.guideline = guideline;
    this.imageExp = imageExp;
    this.mediaActions = mediaActions;
    this.miniPlayPause = miniPlayPause;
    this.miniPlayer = miniPlayer;
    this.miniPlayerExpanded = miniPlayerExpanded;
    this.miniPlayerMinimize = miniPlayerMinimize;
    this.name = name;
    this.nameExp = nameExp;
    this.offlineSwitch = offlineSwitch;
    this.optionsBtn = optionsBtn;
    this.playlistBtn = playlistBtn;
    this.playlistFrame = playlistFrame;
    this.playlistName = playlistName;
    this.smallImage = smallImage;
  }

  /**
   * An implementation decides how a new Song reaches the views; until it stores the value, getItem
   * keeps returning the previous one.
   */
  public abstract void setItem(@Nullable Song Item);

  @Nullable
  public Song getItem() {
    return mItem;
  }

  /**
   * There is no getter-side fallback: getAdapter returns null until an adapter has been stored.
   */
  public abstract void setAdapter(@Nullable CurrentPlayingPagerAdapter Adapter);

  @Nullable
  public CurrentPlayingPagerAdapter getAdapter() {
    return mAdapter;
  }

  @NonNull
  public static ItemCurrentPlayingSongBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    // Passes DataBindingUtil's default component, so callers of this overload never need a
    // component of their own.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ItemCurrentPlayingSongBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    // When root is given and attachToRoot is false, root only supplies layout parameters and the
    // view is returned unattached.
    return ViewDataBinding.<ItemCurrentPlayingSongBinding>inflateInternal(inflater, R.layout.item_current_playing_song, root, attachToRoot, component);
  }

  @NonNull
  public static ItemCurrentPlayingSongBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ItemCurrentPlayingSongBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // Inflates without any parent, so layout parameters from a container are not applied and the
    // caller attaches the root view itself.
    return ViewDataBinding.<ItemCurrentPlayingSongBinding>inflateInternal(inflater, R.layout.item_current_playing_song, null, false, component);
  }

  @NonNull
  public static ItemCurrentPlayingSongBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ItemCurrentPlayingSongBinding bind(@NonNull View view, @Nullable Object component) {
    // The cast holds only for a view whose layout is item_current_playing_song, since bind builds
    // the binding from that layout id.
    return (ItemCurrentPlayingSongBinding)bind(component, view, R.layout.item_current_playing_song);
  }
}
