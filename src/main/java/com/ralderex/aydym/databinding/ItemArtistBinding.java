/*
 * Holds the views and the bindable Artist and ArtistAdapter values for the item_artist layout,
 * leaving setItem and setAdapter to a subclass that reacts to changes. Static inflate and bind
 * methods create a binding for that layout or attach one to an existing view. The overloads
 * without a component pass DataBindingUtil's default component to the deprecated forms that take
 * one.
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
import com.ralderex.aydym.v2.adapters.ArtistAdapter;
import com.ralderex.aydym.v2.models.Artist;
import com.mikhaellopez.circularimageview.CircularImageView;

public abstract class ItemArtistBinding extends ViewDataBinding {
  @NonNull
  public final CircularImageView image;

  @NonNull
  public final ConstraintLayout itemView;

  @Bindable
  protected Artist mItem;

  @Bindable
  protected ArtistAdapter mAdapter;

  /**
   * The subclass has already located both views; they are stored as final and never reassigned.
   */
  protected ItemArtistBinding(Object _bindingComponent, View _root, int _localFieldCount,
      CircularImageView image, ConstraintLayout itemView) {
    super(_bindingComponent, _root, _localFieldCount);
    this.image = image;
    this.itemView = itemView;
  }

  /**
   * getItem reports only what an implementation has stored in mItem.
   */
  public abstract void setItem(@Nullable Artist Item);

  @Nullable
  public Artist getItem() {
    return mItem;
  }

  public abstract void setAdapter(@Nullable ArtistAdapter Adapter);

  @Nullable
  public ArtistAdapter getAdapter() {
    return mAdapter;
  }

  @NonNull
  public static ItemArtistBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    // With attachToRoot false, root is used only for layout parameters and the inflated view is
    // returned unattached.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ItemArtistBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    return ViewDataBinding.<ItemArtistBinding>inflateInternal(inflater, R.layout.item_artist, root, attachToRoot, component);
  }

  @NonNull
  public static ItemArtistBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ItemArtistBinding inflate(@NonNull LayoutInflater inflater, @Nullable Object component) {
    // Inflates with no parent and no attachment, so the caller must add the returned root view to
    // a hierarchy.
    return ViewDataBinding.<ItemArtistBinding>inflateInternal(inflater, R.layout.item_artist, null, false, component);
  }

  @NonNull
  public static ItemArtistBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ItemArtistBinding bind(@NonNull View view, @Nullable Object component) {
    // The cast relies on the view having been inflated from item_artist, the layout id that bind
    // uses to build the binding.
    return (ItemArtistBinding)bind(component, view, R.layout.item_artist);
  }
}
