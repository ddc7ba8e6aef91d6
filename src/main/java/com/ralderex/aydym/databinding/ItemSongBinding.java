/*
 * Describes one song row's views and its two bound variables, a Song and a SongAdapter, for the
 * Android data binding library. The inflate overloads build the view tree from R.layout.item_song,
 * and the bind overloads attach to a view that already exists. Both paths return the concrete
 * binding, which fills the view fields through the constructor. Callers then call setItem and
 * setAdapter, whose implementations record what changed and schedule a rebind; getItem and
 * getAdapter return the last values set.
 */
package com.ralderex.aydym.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.SwitchCompat;
import androidx.constraintlayout.widget.Guideline;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.ralderex.aydym.R;
import com.ralderex.aydym.v2.adapters.SongAdapter;
import com.ralderex.aydym.v2.models.Song;
import com.mikhaellopez.circularimageview.CircularImageView;

import es.claucookie.miniequalizerlibrary.EqualizerView;

/**
 * Kept abstract because setItem and setAdapter are left to a subclass, ItemSongBindingImpl here;
 * every view field is final and assigned once in the constructor.
 */
public abstract class ItemSongBinding extends ViewDataBinding {
  @NonNull
  public final TextView brief;

  @NonNull
  public final TextView duration;

  @NonNull
  public final EqualizerView equalizerView;

  @NonNull
  public final AppCompatImageButton favourite;

  @NonNull
  public final Guideline guideline;

  @NonNull
  public final CircularImageView image;

  @NonNull
  public final TextView lCount;

  @NonNull
  public final AppCompatImageButton more;

  @NonNull
  public final LinearLayout offlineLayout;

  @NonNull
  public final SwitchCompat offlineSwitch;

  @NonNull
  public final AppCompatImageButton playVideoBtn;

  @NonNull
  public final LinearLayout statShowLayout;

  @NonNull
  public final TextView title;

  @NonNull
  public final ImageView viewImg;

  /**
   * Written by the subclass's setItem and read both when views are bound and when a row is tapped;
   * null is accepted.
   */
  @Bindable
  protected Song mItem;

  @Bindable
  protected SongAdapter mAdapter;

  /**
   * The views arrive already found in the inflated layout; _localFieldCount tells the base class
   * how many observable objects this binding can listen to.
   */
  protected ItemSongBinding(Object _bindingComponent, View _root, int _localFieldCount,
      TextView brief, TextView duration, EqualizerView equalizerView,
      AppCompatImageButton favourite, Guideline guideline, CircularImageView image,
      TextView lCount, AppCompatImageButton more, LinearLayout offlineLayout,
      SwitchCompat offlineSwitch, AppCompatImageButton playVideoBtn,
      LinearLayout statShowLayout, TextView title, ImageView viewImg) {
    super(_bindingComponent, _root, _localFieldCount);
    this.brief = brief;
    this.duration = duration;
    this.equalizerView = equalizerView;
    this.favourite = favourite;
    this.guideline = guideline;
    this.image = image;
    this.lCount = lCount;
    this.more = more;
    this.offlineLayout = offlineLayout;
    this.offlineSwitch = offlineSwitch;
    this.playVideoBtn = playVideoBtn;
    this.statShowLayout = statShowLayout;
    this.title = title;
    this.viewImg = viewImg;
  }

  public abstract void setItem(@Nullable Song item);

  @Nullable
  public Song getItem() {
    return mItem;
  }

  public abstract void setAdapter(@Nullable SongAdapter adapter);

  @Nullable
  public SongAdapter getAdapter() {
    return mAdapter;
  }

  /**
   * Uses the library's default binding component; as with LayoutInflater.inflate, attachToRoot
   * true adds the row to root.
   */
  @NonNull
  public static ItemSongBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root,
      boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  /**
   * Every inflate overload ends here or in the root-less variant below, passing the item_song
   * layout id so the library returns the binding for that layout.
   */
  @Deprecated
  @NonNull
  public static ItemSongBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root,
      boolean attachToRoot, @Nullable Object component) {
    return ViewDataBinding.<ItemSongBinding>inflateInternal(inflater, R.layout.item_song, root, attachToRoot, component);
  }

  /**
   * Inflates with no parent, so the parent-dependent layout params of the row's root are not
   * resolved at this point.
   */
  @NonNull
  public static ItemSongBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  @NonNull
  public static ItemSongBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    return ViewDataBinding.<ItemSongBinding>inflateInternal(inflater, R.layout.item_song, null, false, component);
  }

  /**
   * For a view already inflated from item_song; the layout id is passed along, and the cast in the
   * overload below assumes the view really came from that layout.
   */
  public static ItemSongBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static ItemSongBinding bind(@NonNull View view, @Nullable Object component) {
    return (ItemSongBinding)bind(component, view, R.layout.item_song);
  }
}
