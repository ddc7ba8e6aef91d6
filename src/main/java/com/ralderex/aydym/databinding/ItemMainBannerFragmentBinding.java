/*
 * Declares the typed binding for the item_main_banner_fragment layout, exposing the image slider
 * and the title loader text view as final fields. It holds a DashboardItem and a
 * MainVerticalAdapter as bindable state. Its static inflate and bind methods all pass
 * R.layout.item_main_banner_fragment to ViewDataBinding, using DataBindingUtil's default component
 * when none is given.
 */
package com.ralderex.aydym.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.elyeproj.loaderviewlibrary.LoaderTextView;
import com.ralderex.aydym.R;
import com.ralderex.aydym.v2.adapters.MainVerticalAdapter;
import com.ralderex.aydym.v2.models.DashboardItem;
import com.smarteist.autoimageslider.SliderView;

public abstract class ItemMainBannerFragmentBinding extends ViewDataBinding {
  @NonNull
  public final SliderView imageSliderMain;

  @NonNull
  public final LoaderTextView title;

  /**
   * setItem's implementation sets this, marks it dirty and requests a rebind. Writing the field
   * alone refreshes nothing.
   */
  @Bindable
  protected DashboardItem mItem;

  /**
   * The implementation's setAdapter only stores this value, so getAdapter reflects it but no view
   * depends on it.
   */
  @Bindable
  protected MainVerticalAdapter mAdapter;

  /**
   * The slider and title arrive from the subclass, already cast from the view slots that
   * mapBindings produced.
   */
  protected ItemMainBannerFragmentBinding(Object _bindingComponent, View _root,
      int _localFieldCount, SliderView imageSliderMain, LoaderTextView title) {
    super(_bindingComponent, _root, _localFieldCount);
    this.imageSliderMain = imageSliderMain;
    this.title = title;
  }

  public abstract void setItem(@Nullable DashboardItem item);

  @Nullable
  public DashboardItem getItem() {
    return mItem;
  }

  public abstract void setAdapter(@Nullable MainVerticalAdapter adapter);

  @Nullable
  public MainVerticalAdapter getAdapter() {
    return mAdapter;
  }

  @NonNull
  public static ItemMainBannerFragmentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ItemMainBannerFragmentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    return ViewDataBinding.<ItemMainBannerFragmentBinding>inflateInternal(inflater, R.layout.item_main_banner_fragment, root, attachToRoot, component);
  }

  /**
   * Inflates with no parent, so the result is detached and has no parent layout parameters.
   */
  @NonNull
  public static ItemMainBannerFragmentBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ItemMainBannerFragmentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    return ViewDataBinding.<ItemMainBannerFragmentBinding>inflateInternal(inflater, R.layout.item_main_banner_fragment, null, false, component);
  }

  public static ItemMainBannerFragmentBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static ItemMainBannerFragmentBinding bind(@NonNull View view, @Nullable Object component) {
    return (ItemMainBannerFragmentBinding) bind(component, view, R.layout.item_main_banner_fragment);
  }
}
