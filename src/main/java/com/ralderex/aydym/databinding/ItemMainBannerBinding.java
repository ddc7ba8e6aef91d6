/*
 * Declares the typed binding for the item_main_banner layout, whose only bound view is an
 * ImageView. It holds the Banner item and BannerAdapter as bindable state for the subclass to read
 * and offers static inflate and bind methods. All of them pass R.layout.item_main_banner to
 * ViewDataBinding, falling back to DataBindingUtil's default component when none is given.
 */
package com.ralderex.aydym.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.ralderex.aydym.R;
import com.ralderex.aydym.v2.adapters.BannerAdapter;
import com.ralderex.aydym.v2.models.Banner;

public abstract class ItemMainBannerBinding extends ViewDataBinding {
  @NonNull
  public final ImageView imageView;

  /**
   * setItem's implementation sets this and also marks it dirty. Assigning the field alone updates
   * no view.
   */
  @Bindable
  protected Banner mItem;

  @Bindable
  protected BannerAdapter mAdapter;

  /**
   * _localFieldCount is passed through to ViewDataBinding; the implementation uses 0.
   */
  protected ItemMainBannerBinding(Object _bindingComponent, View _root, int _localFieldCount,
      ImageView imageView) {
    super(_bindingComponent, _root, _localFieldCount);
    this.imageView = imageView;
  }

  public abstract void setItem(@Nullable Banner item);

  @Nullable
  public Banner getItem() {
    return mItem;
  }

  public abstract void setAdapter(@Nullable BannerAdapter adapter);

  @Nullable
  public BannerAdapter getAdapter() {
    return mAdapter;
  }

  @NonNull
  public static ItemMainBannerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ItemMainBannerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    return ViewDataBinding.<ItemMainBannerBinding>inflateInternal(inflater, R.layout.item_main_banner, root, attachToRoot, component);
  }

  /**
   * With no parent, the inflated view gets no parent layout parameters and is not attached
   * anywhere.
   */
  @NonNull
  public static ItemMainBannerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ItemMainBannerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    return ViewDataBinding.<ItemMainBannerBinding>inflateInternal(inflater, R.layout.item_main_banner, null, false, component);
  }

  /**
   * Wraps a view already inflated from item_main_banner, using the default component.
   */
  public static ItemMainBannerBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static ItemMainBannerBinding bind(@NonNull View view, @Nullable Object component) {
    return (ItemMainBannerBinding) bind(component, view, R.layout.item_main_banner);
  }
}
