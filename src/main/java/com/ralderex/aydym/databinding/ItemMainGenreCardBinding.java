/*
 * Declares the binding for the genre card layout: two view references, a Genre and a
 * MainGenreAdapter held as bindable variables, and static factories that inflate or bind the
 * layout through ViewDataBinding. Callers get an instance from inflate or bind and then call
 * setItem and setAdapter. The setters are abstract and are implemented by the concrete subclass,
 * which turns them into view updates and click handling. Either variable may be null, and each
 * getter returns whatever was last set.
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
import com.ralderex.aydym.v2.adapters.MainGenreAdapter;
import com.ralderex.aydym.v2.models.Genre;
import com.makeramen.roundedimageview.RoundedImageView;

public abstract class ItemMainGenreCardBinding extends ViewDataBinding {
  @NonNull
  public final RoundedImageView imageView2;

  @NonNull
  public final TextView textView;

  @Bindable
  protected Genre mItem;

  @Bindable
  protected MainGenreAdapter mAdapter;

  /**
   * The views arrive already located by the subclass; the local field count is the number of
   * observable fields the binding watches, and the subclass passes zero.
   */
  protected ItemMainGenreCardBinding(Object _bindingComponent, View _root, int _localFieldCount,
      RoundedImageView imageView2, TextView textView) {
    super(_bindingComponent, _root, _localFieldCount);
    this.imageView2 = imageView2;
    this.textView = textView;
  }

  public abstract void setItem(@Nullable Genre item);

  @Nullable
  public Genre getItem() {
    return mItem;
  }

  public abstract void setAdapter(@Nullable MainGenreAdapter adapter);

  @Nullable
  public MainGenreAdapter getAdapter() {
    return mAdapter;
  }

  @NonNull
  public static ItemMainGenreCardBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    // Supplies the default component registered with DataBindingUtil, so callers need not pass
    // one.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ItemMainGenreCardBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    return ViewDataBinding.inflateInternal(inflater, R.layout.item_main_genre_card, root, attachToRoot, component);
  }

  @NonNull
  public static ItemMainGenreCardBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ItemMainGenreCardBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // Inflates with no parent and without attaching, so the caller must add the returned root view
    // to a hierarchy itself.
    return ViewDataBinding.inflateInternal(inflater, R.layout.item_main_genre_card, null, false, component);
  }

  public static ItemMainGenreCardBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static ItemMainGenreCardBinding bind(@NonNull View view, @Nullable Object component) {
    // The cast holds only for a view whose layout is item_main_genre_card, since that layout id
    // picks the binding class.
    return (ItemMainGenreCardBinding)bind(component, view, R.layout.item_main_genre_card);
  }
}
