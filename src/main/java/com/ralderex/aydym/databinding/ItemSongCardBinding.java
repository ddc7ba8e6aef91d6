/*
 * Describes a song card, with a cover image and a name text, bound to a Song and a
 * MainSongAdapter. The inflate and bind overloads all use R.layout.item_song_card and return the
 * concrete binding. That binding's setItem and setAdapter schedule the view updates, and the
 * getters return the last values set.
 */
package com.ralderex.aydym.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.ralderex.aydym.R;
import com.ralderex.aydym.v2.adapters.MainSongAdapter;
import com.ralderex.aydym.v2.models.Song;

/**
 * Only two views have public fields; the root and the artist text are kept privately by the
 * implementing class.
 */
public abstract class ItemSongCardBinding extends ViewDataBinding {
  @NonNull
  public final ImageView imageView2;

  @NonNull
  public final TextView name;

  @Bindable
  protected Song mItem;

  /**
   * Read by the card's click handling at tap time rather than by any displayed view.
   */
  @Bindable
  protected MainSongAdapter mAdapter;

  /**
   * imageView2 and name come from the inflated layout; _localFieldCount is the number of
   * observable objects, and here the one is the item.
   */
  protected ItemSongCardBinding(Object _bindingComponent, View _root, int _localFieldCount,
      ImageView imageView2, TextView name) {
    super(_bindingComponent, _root, _localFieldCount);
    this.imageView2 = imageView2;
    this.name = name;
  }

  public abstract void setItem(@Nullable Song item);

  @Nullable
  public Song getItem() {
    return mItem;
  }

  public abstract void setAdapter(@Nullable MainSongAdapter adapter);

  @Nullable
  public MainSongAdapter getAdapter() {
    return mAdapter;
  }

  @NonNull
  public static ItemSongCardBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  @NonNull
  public static ItemSongCardBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    // Every inflate overload ends here or in the root-less variant, passing item_song_card so that
    // the library returns the matching binding.
    return ViewDataBinding.<ItemSongCardBinding>inflateInternal(inflater, R.layout.item_song_card, root, attachToRoot, component);
  }

  @NonNull
  public static ItemSongCardBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  @NonNull
  public static ItemSongCardBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    return ViewDataBinding.<ItemSongCardBinding>inflateInternal(inflater, R.layout.item_song_card, null, false, component);
  }

  public static ItemSongCardBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static ItemSongCardBinding bind(@NonNull View view, @Nullable Object component) {
    // Attaches to a view already inflated from item_song_card; the cast assumes the view came from
    // that layout.
    return (ItemSongCardBinding)bind(component, view, R.layout.item_song_card);
  }
}
