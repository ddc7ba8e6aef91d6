/*
 * Abstract binding for fragment_song_detail. Each inflate and bind overload ends in a
 * ViewDataBinding call with R.layout.fragment_song_detail and casts the result to this type.
 * Overloads without a component fill in DataBindingUtil's default component. A subclass must
 * implement setItem, and getItem returns the mItem field that setItem stores.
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
import com.ralderex.aydym.v2.models.Song;

/**
 * Base binding for the fragment_song_detail layout. It exposes the like button and holds the Song
 * that a subclass binds.
 */
public abstract class FragmentSongDetailBinding extends ViewDataBinding {
    @NonNull
    public final com.google.android.material.floatingactionbutton.FloatingActionButton likeBtn;

    @Bindable
    protected Song mItem;

    /**
     * _localFieldCount is the number of observed objects the subclass tracks;
     * FragmentSongDetailBindingImpl passes 1, for the Song item.
     */
    protected FragmentSongDetailBinding(Object _bindingComponent, View _root, int _localFieldCount
        , com.google.android.material.floatingactionbutton.FloatingActionButton likeBtn
    ) {
        super(_bindingComponent, _root, _localFieldCount);
        this.likeBtn = likeBtn;
    }

    /**
     * FragmentSongDetailBindingImpl stores the song in mItem, observes it and marks the binding
     * dirty; the views change on the next bind pass, not during this call.
     */
    public abstract void setItem(@Nullable Song Item);
    @Nullable
    public Song getItem() {
        return mItem;
    }
    @NonNull
    public static FragmentSongDetailBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot) {
        // Uses DataBindingUtil's default component when the caller gives none.
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }
    @NonNull
    @Deprecated
    public static FragmentSongDetailBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
        // The result is cast to this abstract type; the object is the binding built for the
        // fragment_song_detail layout.
        return (FragmentSongDetailBinding)ViewDataBinding.inflateInternal(inflater, R.layout.fragment_song_detail, root, attachToRoot, component);
    }
    @NonNull
    public static FragmentSongDetailBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, DataBindingUtil.getDefaultComponent());
    }
    @NonNull
    @Deprecated
    public static FragmentSongDetailBinding inflate(@NonNull LayoutInflater inflater, @Nullable Object component) {
        // No parent is given, so the view is inflated detached and attachToRoot is fixed at false.
        return (FragmentSongDetailBinding)ViewDataBinding.inflateInternal(inflater, R.layout.fragment_song_detail, null, false, component);
    }
    /**
     * The view must be the root of a fragment_song_detail layout.
     */
    public static FragmentSongDetailBinding bind(@NonNull View view) {
        return bind(view, DataBindingUtil.getDefaultComponent());
    }
    @Deprecated
    public static FragmentSongDetailBinding bind(@NonNull View view, @Nullable Object component) {
        // Binds against R.layout.fragment_song_detail, so the view must be that layout's root, as
        // bind(View) notes.
        return (FragmentSongDetailBinding)bind(component, view, R.layout.fragment_song_detail);
    }
}
