/*
 * Declares the binding for one video card in a list. It exposes four child views as final fields
 * and holds two bindable variables: the clip, and the adapter that handles clicks. Static
 * factories either inflate the item_video_card layout or attach to a view already inflated from
 * it. The setters are abstract, so the subclass decides how a new variable schedules a view
 * update, while the getters return the last value stored.
 */
package com.ralderex.aydym.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.ralderex.aydym.R;
import com.ralderex.aydym.v2.adapters.KlipAdapter;
import com.ralderex.aydym.v2.models.VideoClip;
import com.makeramen.roundedimageview.RoundedImageView;

import es.claucookie.miniequalizerlibrary.EqualizerView;

public abstract class ItemVideoCardBinding extends ViewDataBinding {
  /**
   * Child views of the inflated card, handed in by the constructor and never null after
   * construction.
   */
  @NonNull
  public final EqualizerView equalizerView;

  @NonNull
  public final RoundedImageView image;

  @NonNull
  public final RelativeLayout imageView;

  @NonNull
  public final TextView name;

  /**
   * Last clip and adapter passed to the setters; both are null until set, and the getters return
   * them unchanged.
   */
  @Bindable
  protected VideoClip mItem;

  @Bindable
  protected KlipAdapter mAdapter;

  protected ItemVideoCardBinding(Object _bindingComponent, View _root, int _localFieldCount,
      EqualizerView equalizerView, RoundedImageView image, RelativeLayout imageView,
      TextView name) {
    super(_bindingComponent, _root, _localFieldCount);
    this.equalizerView = equalizerView;
    this.image = image;
    this.imageView = imageView;
    this.name = name;
  }

  public abstract void setItem(@Nullable VideoClip item);

  @Nullable
  public VideoClip getItem() {
    return mItem;
  }

  public abstract void setAdapter(@Nullable KlipAdapter adapter);

  @Nullable
  public KlipAdapter getAdapter() {
    return mAdapter;
  }

  @NonNull
  public static ItemVideoCardBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    // Uses the default binding component held by DataBindingUtil; the deprecated overloads let a
    // caller pass one explicitly.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  @NonNull
  public static ItemVideoCardBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    // With attachToRoot false, the root only supplies layout parameters and the caller adds the
    // card to a parent itself, which is what list adapters expect.
    return ViewDataBinding.<ItemVideoCardBinding>inflateInternal(inflater, R.layout.item_video_card, root, attachToRoot, component);
  }

  @NonNull
  public static ItemVideoCardBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  @NonNull
  public static ItemVideoCardBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // No parent is given, so the card is inflated without parent layout parameters and is never
    // attached.
    return ViewDataBinding.<ItemVideoCardBinding>inflateInternal(inflater, R.layout.item_video_card, null, false, component);
  }

  public static ItemVideoCardBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static ItemVideoCardBinding bind(@NonNull View view, @Nullable Object component) {
    // Binds to a view already inflated from item_video_card and casts the resulting binding to
    // this type.
    return (ItemVideoCardBinding)bind(component, view, R.layout.item_video_card);
  }
}
