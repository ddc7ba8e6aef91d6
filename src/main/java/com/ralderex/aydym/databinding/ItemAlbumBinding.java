/*
 * Gives typed access to an inflated item_album row. The static inflate and bind methods pass the
 * layout id to ViewDataBinding, which returns the binding, and this class casts it back to its own
 * type. Callers then hand the row its Album and AlbumAdapter through abstract setters that a
 * subclass implements, and the getters read mItem and mAdapter back. The three view references are
 * set once in the constructor and are final.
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
import com.ralderex.aydym.v2.adapters.AlbumAdapter;
import com.ralderex.aydym.v2.models.Album;

/**
 * Base binding for the item_album layout. It exposes the name, artist and cover views
 * and holds the Album and AlbumAdapter that a subclass binds.
 */
public abstract class ItemAlbumBinding extends ViewDataBinding {
    @NonNull
    public final android.widget.TextView artistName;
    @NonNull
    public final com.makeramen.roundedimageview.RoundedImageView imageView2;
    @NonNull
    public final android.widget.TextView name;

    /**
     * Null until something assigns it. getItem returns it as is, so callers must handle null.
     */
    @Bindable
    protected Album mItem;
    @Bindable
    protected AlbumAdapter mAdapter;

    /**
     * The three views arrive already located in the inflated layout and are stored once.
     * _localFieldCount goes unchanged to ViewDataBinding.
     */
    protected ItemAlbumBinding(Object _bindingComponent, View _root, int _localFieldCount
        , android.widget.TextView artistName
        , com.makeramen.roundedimageview.RoundedImageView imageView2
        , android.widget.TextView name
    ) {
        super(_bindingComponent, _root, _localFieldCount);
        this.artistName = artistName;
        this.imageView2 = imageView2;
        this.name = name;
    }
    /**
     * ItemAlbumBindingImpl observes no fields (local field count 0), so no field change concerns
     * it.
     */
    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }
    public abstract void setItem(@Nullable Album Item);
    @Nullable
    public Album getItem() {
        return mItem;
    }
    public abstract void setAdapter(@Nullable AlbumAdapter Adapter);
    @Nullable
    public AlbumAdapter getAdapter() {
        return mAdapter;
    }
    @NonNull
    public static ItemAlbumBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot) {
        // Uses the default binding component, so callers need no component of their own.
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }
    @NonNull
    @Deprecated
    public static ItemAlbumBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
        // ViewDataBinding returns its general type, so the cast narrows it to this layout's
        // binding.
        return (ItemAlbumBinding)ViewDataBinding.inflateInternal(inflater, R.layout.item_album, root, attachToRoot, component);
    }
    @NonNull
    public static ItemAlbumBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, DataBindingUtil.getDefaultComponent());
    }
    @NonNull
    @Deprecated
    public static ItemAlbumBinding inflate(@NonNull LayoutInflater inflater, @Nullable Object component) {
        // With no parent and attachToRoot false, the row comes back detached, and the caller must
        // add its root to a parent.
        return (ItemAlbumBinding)ViewDataBinding.inflateInternal(inflater, com.ralderex.aydym.R.layout.item_album, null, false, component);
    }
    /**
     * The view must be the root of an item_album layout.
     */
    public static ItemAlbumBinding bind(@NonNull View view) {
        return bind(view, DataBindingUtil.getDefaultComponent());
    }
    @Deprecated
    public static ItemAlbumBinding bind(@NonNull View view, @Nullable Object component) {
        return (ItemAlbumBinding)bind(component, view, com.ralderex.aydym.R.layout.item_album);
    }
}
