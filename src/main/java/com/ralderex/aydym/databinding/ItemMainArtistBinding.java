/*
 * Declares the typed binding for the item_main_artist layout: the circular image and root
 * ConstraintLayout as final fields, the Artist item and MainArtistAdapter as bindable state for
 * subclasses, and static inflate and bind entry points. Each entry point ends in
 * ViewDataBinding.inflateInternal or bind with R.layout.item_main_artist, using DataBindingUtil's
 * default component when none is passed.
 */
package com.ralderex.aydym.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.ralderex.aydym.R;
import com.ralderex.aydym.v2.adapters.MainArtistAdapter;
import com.ralderex.aydym.v2.models.Artist;
import com.mikhaellopez.circularimageview.CircularImageView;

public abstract class ItemMainArtistBinding extends ViewDataBinding {
  @NonNull
  public final CircularImageView image;

  @NonNull
  public final ConstraintLayout itemView;

  /**
   * setItem's implementation sets this, marks it dirty and requests a rebind. A direct write to
   * this field refreshes no view.
   */
  @Bindable
  protected Artist mItem;

  @Bindable
  protected MainArtistAdapter mAdapter;

  /**
   * _localFieldCount is how many observable fields the subclass tracks; the implementation passes
   * 0.
   */
  protected ItemMainArtistBinding(Object _bindingComponent, View _root, int _localFieldCount,
      CircularImageView image, ConstraintLayout itemView) {
    super(_bindingComponent, _root, _localFieldCount);
    this.image = image;
    this.itemView = itemView;
  }

  public abstract void setItem(@Nullable Artist item);

  @Nullable
  public Artist getItem() {
    return mItem;
  }

  public abstract void setAdapter(@Nullable MainArtistAdapter adapter);

  @Nullable
  public MainArtistAdapter getAdapter() {
    return mAdapter;
  }

  /**
   * With attachToRoot false, root only supplies layout parameters and the new view is not added to
   * it.
   */
  @NonNull
  public static ItemMainArtistBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ItemMainArtistBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    return ViewDataBinding.<ItemMainArtistBinding>inflateInternal(inflater, R.layout.item_main_artist, root, attachToRoot, component);
  }

  @NonNull
  public static ItemMainArtistBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ItemMainArtistBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    return ViewDataBinding.<ItemMainArtistBinding>inflateInternal(inflater, R.layout.item_main_artist, null, false, component);
  }

  /**
   * Binds an already inflated item_main_artist view using the default component and casts the
   * result to this type.
   */
  public static ItemMainArtistBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static ItemMainArtistBinding bind(@NonNull View view, @Nullable Object component) {
    return (ItemMainArtistBinding) bind(component, view, R.layout.item_main_artist);
  }
}
