/*
 * Declares the binding for the genre card layout. It holds the two views that have binding
 * expressions, a Genre item and a GenreAdapter as bindable variables, and static factories that
 * inflate or bind item_genre_card. The setters are abstract and ItemGenreCardBindingImpl
 * implements them, while the getters return the last stored value.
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
import com.ralderex.aydym.v2.adapters.GenreAdapter;
import com.ralderex.aydym.v2.models.Genre;

public abstract class ItemGenreCardBinding extends ViewDataBinding {
    @NonNull
    public final com.makeramen.roundedimageview.RoundedImageView imageView2;
    @NonNull
    public final android.widget.TextView textView;

    @Bindable
    protected Genre mItem;
    @Bindable
    protected GenreAdapter mAdapter;

    /**
     * The local field count tells the base class how many objects it observes; the shown
     * implementation passes 0.
     */
    protected ItemGenreCardBinding(Object _bindingComponent, View _root, int _localFieldCount
        , com.makeramen.roundedimageview.RoundedImageView imageView2
        , android.widget.TextView textView
    ) {
        super(_bindingComponent, _root, _localFieldCount);
        this.imageView2 = imageView2;
        this.textView = textView;
    }
    public abstract void setItem(@Nullable Genre Item);
    @Nullable
    public Genre getItem() {
        return mItem;
    }
    public abstract void setAdapter(@Nullable GenreAdapter Adapter);
    @Nullable
    public GenreAdapter getAdapter() {
        return mAdapter;
    }
    /**
     * Uses the default DataBindingComponent; root and attachToRoot behave as in
     * LayoutInflater.inflate.
     */
    @NonNull
    public static ItemGenreCardBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot) {
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }
    @NonNull
    @Deprecated
    public static ItemGenreCardBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
        return (ItemGenreCardBinding)ViewDataBinding.inflateInternal(inflater, R.layout.item_genre_card, root, attachToRoot, component);
    }
    /**
     * Inflates without a parent, so the caller must attach the returned root view itself.
     */
    @NonNull
    public static ItemGenreCardBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, DataBindingUtil.getDefaultComponent());
    }
    @NonNull
    @Deprecated
    public static ItemGenreCardBinding inflate(@NonNull LayoutInflater inflater, @Nullable Object component) {
        return (ItemGenreCardBinding)ViewDataBinding.inflateInternal(inflater, com.ralderex.aydym.R.layout.item_genre_card, null, false, component);
    }
    /**
     * Creates the binding for a view already inflated from item_genre_card, using the default
     * component.
     */
    public static ItemGenreCardBinding bind(@NonNull View view) {
        return bind(view, DataBindingUtil.getDefaultComponent());
    }
    @Deprecated
    public static ItemGenreCardBinding bind(@NonNull View view, @Nullable Object component) {
        return (ItemGenreCardBinding)bind(component, view, com.ralderex.aydym.R.layout.item_genre_card);
    }
}
