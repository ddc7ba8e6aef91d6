/*
 * Declares the binding for a dashboard row layout: a horizontal RecyclerView, a title
 * LoaderTextView inside a FrameLayout, and a DashboardItem and MainVerticalAdapter as bindable
 * variables. Static factories inflate or bind the layout through ViewDataBinding. The subclass
 * implements the abstract setters, deriving the title and arrow display from the item and sending
 * title clicks to the adapter. The recycler view is exposed for other code to fill, because the
 * binding itself sets nothing on it.
 */
package com.ralderex.aydym.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

import com.elyeproj.loaderviewlibrary.LoaderTextView;
import com.ralderex.aydym.R;
import com.ralderex.aydym.v2.adapters.MainVerticalAdapter;
import com.ralderex.aydym.v2.models.DashboardItem;

public abstract class ItemMainVerticalBinding extends ViewDataBinding {
  @NonNull
  public final RecyclerView horizontalRecyclerView;

  @NonNull
  public final LoaderTextView title;

  @NonNull
  public final FrameLayout titleLayout;

  @Bindable
  protected DashboardItem mItem;

  @Bindable
  protected MainVerticalAdapter mAdapter;

  /**
   * Views come in already found by the subclass, and the local field count it passes is zero.
   */
  protected ItemMainVerticalBinding(Object _bindingComponent, View _root, int _localFieldCount,
      RecyclerView horizontalRecyclerView, LoaderTextView title, FrameLayout titleLayout) {
    super(_bindingComponent, _root, _localFieldCount);
    this.horizontalRecyclerView = horizontalRecyclerView;
    this.title = title;
    this.titleLayout = titleLayout;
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
  public static ItemMainVerticalBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    // Supplies DataBindingUtil's default component.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ItemMainVerticalBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    return ViewDataBinding.inflateInternal(inflater, R.layout.item_main_vertical, root, attachToRoot, component);
  }

  @NonNull
  public static ItemMainVerticalBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ItemMainVerticalBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // Inflates detached and without a parent, leaving the caller to place the root view.
    return ViewDataBinding.inflateInternal(inflater, R.layout.item_main_vertical, null, false, component);
  }

  public static ItemMainVerticalBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static ItemMainVerticalBinding bind(@NonNull View view, @Nullable Object component) {
    // The cast relies on the view coming from item_main_vertical, because that layout id decides
    // which binding class is built.
    return (ItemMainVerticalBinding)bind(component, view, R.layout.item_main_vertical);
  }
}
