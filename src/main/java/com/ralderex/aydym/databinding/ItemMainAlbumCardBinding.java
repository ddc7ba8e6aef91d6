/*
 * Declares the binding for the album card layout. It holds the artist name, cover image and title
 * views, an Album item and a MainAlbumAdapter as bindable variables, and static factories that
 * inflate or bind item_main_album_card. The setters are abstract, so values reach the views only
 * through a concrete subclass, and the getters return the last stored value.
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

import com.ralderex.aydym.R;
import com.ralderex.aydym.v2.adapters.MainAlbumAdapter;
import com.ralderex.aydym.v2.models.Album;

public abstract class ItemMainAlbumCardBinding extends ViewDataBinding {
    @NonNull
    public final android.widget.TextView artistName;
    @NonNull
    public final com.makeramen.roundedimageview.RoundedImageView imageView2;
    @NonNull
    public final android.widget.TextView name;

    @Bindable
    protected Album mItem;
    @Bindable
    protected MainAlbumAdapter mAdapter;

    /**
     * The views are final and assigned once here, so each binding keeps the views from its own
     * inflation.
     */
    protected ItemMainAlbumCardBinding(Object _bindingComponent, View _root, int _localFieldCount
        , android.widget.TextView artistName
        , com.makeramen.roundedimageview.RoundedImageView imageView2
        , android.widget.TextView name
    ) {
        super(_bindingComponent, _root, _localFieldCount);
        this.artistName = artistName;
        this.imageView2 = imageView2;
        this.name = name;
    }
    public abstract void setItem(@Nullable Album Item);
    @Nullable
    public Album getItem() {
        return mItem;
    }
    public abstract void setAdapter(@Nullable MainAlbumAdapter Adapter);
    @Nullable
    public MainAlbumAdapter getAdapter() {
        return mAdapter;
    }
    /**
     * Uses the default DataBindingComponent; root and attachToRoot behave as in
     * LayoutInflater.inflate.
     */
    @NonNull
    public static ItemMainAlbumCardBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot) {
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }
    @NonNull
    @Deprecated
    public static ItemMainAlbumCardBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
        return (ItemMainAlbumCardBinding)ViewDataBinding.inflateInternal(inflater, R.layout.item_main_album_card, root, attachToRoot, component);
    }
    /**
     * Inflates without a parent, so the caller must attach the returned root view itself.
     */
    @NonNull
    public static ItemMainAlbumCardBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, DataBindingUtil.getDefaultComponent());
    }
    @NonNull
    @Deprecated
    public static ItemMainAlbumCardBinding inflate(@NonNull LayoutInflater inflater, @Nullable Object component) {
        return (ItemMainAlbumCardBinding)ViewDataBinding.inflateInternal(inflater, com.ralderex.aydym.R.layout.item_main_album_card, null, false, component);
    }
    /**
     * Creates the binding for a view already inflated from item_main_album_card, using the default
     * component.
     */
    public static ItemMainAlbumCardBinding bind(@NonNull View view) {
        return bind(view, DataBindingUtil.getDefaultComponent());
    }
    @Deprecated
    public static ItemMainAlbumCardBinding bind(@NonNull View view, @Nullable Object component) {
        return (ItemMainAlbumCardBinding)bind(component, view, com.ralderex.aydym.R.layout.item_main_album_card);
    }
}
