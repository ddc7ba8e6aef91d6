/*
 * Declares the binding for the playlist card layout: an image and a name view, a Playlist and a
 * MainPlaylistAdapter as bindable variables, and static factories that inflate or bind the layout
 * through ViewDataBinding. Callers obtain an instance from a factory and then supply the item and
 * adapter. The subclass implements the abstract setters and turns them into view updates and click
 * forwarding. Either variable may be null, and each getter returns the value last set.
 */
package com.ralderex.aydym.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.ralderex.aydym.R;
import com.ralderex.aydym.v2.adapters.MainPlaylistAdapter;
import com.ralderex.aydym.v2.models.Playlist;
import com.makeramen.roundedimageview.RoundedImageView;

public abstract class ItemMainPlaylistCardBinding extends ViewDataBinding {
  @NonNull
  public final RoundedImageView image;

  @NonNull
  public final TextView name;

  @Bindable
  protected Playlist mItem;

  @Bindable
  protected MainPlaylistAdapter mAdapter;

  /**
   * The subclass supplies the views already looked up, and passes zero observable fields as the
   * local field count.
   */
  protected ItemMainPlaylistCardBinding(Object _bindingComponent, View _root, int _localFieldCount,
      RoundedImageView image, TextView name) {
    super(_bindingComponent, _root, _localFieldCount);
    this.image = image;
    this.name = name;
  }

  public abstract void setItem(@Nullable Playlist item);

  @Nullable
  public Playlist getItem() {
    return mItem;
  }

  public abstract void setAdapter(@Nullable MainPlaylistAdapter adapter);

  @Nullable
  public MainPlaylistAdapter getAdapter() {
    return mAdapter;
  }

  @NonNull
  public static ItemMainPlaylistCardBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    // Uses the default binding component registered with DataBindingUtil.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ItemMainPlaylistCardBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    return ViewDataBinding.inflateInternal(inflater, R.layout.item_main_playlist_card, root, attachToRoot, component);
  }

  @NonNull
  public static ItemMainPlaylistCardBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ItemMainPlaylistCardBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // No parent and no attaching here, so layout parameters from a parent are not applied and the
    // caller adds the root view itself.
    return ViewDataBinding.inflateInternal(inflater, R.layout.item_main_playlist_card, null, false, component);
  }

  public static ItemMainPlaylistCardBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static ItemMainPlaylistCardBinding bind(@NonNull View view, @Nullable Object component) {
    // The cast is valid only for a view inflated from item_main_playlist_card, since that layout
    // id selects the binding class.
    return (ItemMainPlaylistCardBinding)bind(component, view, R.layout.item_main_playlist_card);
  }
}
