/*
 * Declares the view binding for one row of the user's own playlists: it exposes the row's image,
 * title and options button, and holds the Playlist and MyPlaylistAdapter bound to them. The bind
 * and inflate overloads without a component argument pass DataBindingUtil's default component to
 * the overloads that take one, and those hand R.layout.item_my_playlist to the ViewDataBinding
 * base. Subclasses must implement setItem and setAdapter so that a new value triggers a rebind.
 * The getters only return the stored fields.
 */
package com.ralderex.aydym.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.ralderex.aydym.R;
import com.ralderex.aydym.v2.adapters.MyPlaylistAdapter;
import com.ralderex.aydym.v2.models.Playlist;

public abstract class ItemMyPlaylistBinding extends androidx.databinding.ViewDataBinding {

    @NonNull
    public final android.widget.ImageView image;

    @NonNull
    public final androidx.appcompat.widget.AppCompatImageButton more;

    @NonNull
    public final android.widget.TextView name;

    /**
     * Playlist last passed to setItem, or null. The subclass reads it when binding the image and
     * title, and again when a click happens.
     */
    @Bindable
    protected Playlist mItem;

    /**
     * Adapter last passed to setAdapter. It supplies the show-options flag and receives click
     * events. While it is null, clicks do nothing in the subclass.
     */
    @Bindable
    protected MyPlaylistAdapter mAdapter;

    /**
     * The three views arrive already located by the subclass. _localFieldCount is forwarded
     * unchanged to the base class.
     */
    protected ItemMyPlaylistBinding(Object _bindingComponent, View _root, int _localFieldCount,
          ImageView image, AppCompatImageButton more, TextView name) {
        super(_bindingComponent, _root, _localFieldCount);
        this.image = image;
        this.more = more;
        this.name = name;
    }

    @NonNull
    public static ItemMyPlaylistBinding bind(@NonNull View root) {
        return bind(root, DataBindingUtil.getDefaultComponent());
    }

    @Deprecated
    public static ItemMyPlaylistBinding bind(@NonNull View root,
                                             @Nullable Object component) {
        // The cast holds only if root was inflated from item_my_playlist, because the base looks
        // up the binding for that layout id.
        return (ItemMyPlaylistBinding)bind(component, root, R.layout.item_my_playlist);
    }

    @NonNull
    public static ItemMyPlaylistBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    public static ItemMyPlaylistBinding inflate(@NonNull LayoutInflater inflater,
                                                @Nullable ViewGroup root, boolean attachToRoot) {
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }

    @Deprecated
    @NonNull
    public static ItemMyPlaylistBinding inflate(@NonNull LayoutInflater inflater,
                                                @Nullable ViewGroup root, boolean attachToRoot,
                                                @Nullable Object component) {
        // root supplies the layout parameters. attachToRoot decides whether the inflated row is
        // also added to root.
        return (ItemMyPlaylistBinding)ViewDataBinding.inflateInternal(inflater, R.layout.item_my_playlist, root, attachToRoot, component);
    }

    @Deprecated
    @NonNull
    public static ItemMyPlaylistBinding inflate(@NonNull LayoutInflater inflater,
                                                @Nullable Object component) {
        // With a null parent and false, the row is inflated without parent layout parameters and
        // is not attached anywhere.
        return (ItemMyPlaylistBinding)ViewDataBinding.inflateInternal(inflater, R.layout.item_my_playlist, null, false, component);
    }

    /**
     * The implementation stores the playlist and schedules a refresh of the image and title.
     */
    public abstract void setItem(@Nullable Playlist item);

    @Nullable
    public Playlist getItem() {
        return mItem;
    }

    /**
     * The implementation stores the adapter and schedules a refresh of the options button's
     * visibility.
     */
    public abstract void setAdapter(@Nullable MyPlaylistAdapter adapter);

    @Nullable
    public MyPlaylistAdapter getAdapter() {
        return mAdapter;
    }

}
