/*
 * Declares the view binding for a playlist card: a rounded image and a title, plus the Playlist
 * and PlaylistAdapter bound to them. The bind and inflate overloads load
 * R.layout.item_playlist_card. The overloads without a component argument fill in
 * DataBindingUtil's default component and forward to the ones that take it. Subclasses implement
 * setItem and setAdapter to store a value and schedule a rebind, and the getters just return the
 * stored fields.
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
import com.ralderex.aydym.v2.adapters.PlaylistAdapter;
import com.ralderex.aydym.v2.models.Playlist;
import com.makeramen.roundedimageview.RoundedImageView;

public abstract class ItemPlaylistCardBinding extends androidx.databinding.ViewDataBinding {

    /**
     * A RoundedImageView rather than a plain ImageView. The subclass fills it through
     * Playlist.setBackgroundImage.
     */
    @NonNull
    public final com.makeramen.roundedimageview.RoundedImageView image;

    @NonNull
    public final android.widget.TextView name;

    /**
     * Playlist last passed to setItem, or null. It is read for the image and title and handed over
     * on a tap.
     */
    @Bindable
    protected Playlist mItem;

    /**
     * Adapter that receives card taps. No view shows any of its values.
     */
    @Bindable
    protected PlaylistAdapter mAdapter;

    /**
     * The subclass finds both views and passes them in. _localFieldCount goes to the base
     * unchanged.
     */
    protected ItemPlaylistCardBinding(Object _bindingComponent, View _root, int _localFieldCount,
                                      RoundedImageView image, TextView name) {
        super(_bindingComponent, _root, _localFieldCount);
        this.image = image;
        this.name = name;
    }

    @NonNull
    public static ItemPlaylistCardBinding bind(@NonNull View root) {
        return bind(root, DataBindingUtil.getDefaultComponent());
    }

    @Deprecated
    public static ItemPlaylistCardBinding bind(@NonNull View root,
                                               @Nullable Object component) {
        // The cast assumes root came from item_playlist_card, because the base resolves the
        // binding by that layout id.
        return (ItemPlaylistCardBinding)bind(component, root, R.layout.item_playlist_card);
    }

    @NonNull
    public static ItemPlaylistCardBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    public static ItemPlaylistCardBinding inflate(@NonNull LayoutInflater inflater,
                                                  @Nullable ViewGroup root, boolean attachToRoot) {
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }

    @Deprecated
    @NonNull
    public static ItemPlaylistCardBinding inflate(@NonNull LayoutInflater inflater,
                                                  @Nullable ViewGroup root, boolean attachToRoot,
                                                  @Nullable Object component) {
        // attachToRoot decides whether the card is added to root. Either way, root provides the
        // layout parameters.
        return (ItemPlaylistCardBinding)ViewDataBinding.inflateInternal(inflater, R.layout.item_playlist_card, root, attachToRoot, component);
    }

    @Deprecated
    @NonNull
    public static ItemPlaylistCardBinding inflate(@NonNull LayoutInflater inflater,
                                                  @Nullable Object component) {
        // Inflates with no parent and no attachment, so no parent layout parameters are applied.
        return (ItemPlaylistCardBinding)ViewDataBinding.inflateInternal(inflater, R.layout.item_playlist_card, null, false, component);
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
     * The implementation stores the adapter and requests a rebind, but no view depends on the
     * adapter.
     */
    public abstract void setAdapter(@Nullable PlaylistAdapter adapter);

    @Nullable
    public PlaylistAdapter getAdapter() {
        return mAdapter;
    }

}
