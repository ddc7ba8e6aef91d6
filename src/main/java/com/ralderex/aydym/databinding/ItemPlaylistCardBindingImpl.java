/*
 * Binds a Playlist to a card and routes card taps to a PlaylistAdapter. Each setter stores its
 * value, sets dirty bit 0x1 or 0x2 and requests a rebind. executeBindings copies and clears the
 * bits, refreshes the image and title when the item bit or the initial bit is set, and attaches
 * the single click listener on the initial bind. The adapter is never written into a view. It is
 * only read on a tap in _internalCallbackOnClick, which hands it the current item.
 */
package com.ralderex.aydym.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Acts as the click Listener that the single OnClickListener calls back into.
 */
public class ItemPlaylistCardBindingImpl extends ItemPlaylistCardBinding implements com.ralderex.aydym.generated.callback.OnClickListener.Listener {

    @Nullable
    private static final androidx.databinding.ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        // Both are null, so mapBindings collects only the three tagged views.
        sIncludes = null;
        sViewsWithIds = null;
    }
    // views
    @NonNull
    private final androidx.constraintlayout.widget.ConstraintLayout mboundView0;
    // listeners
    @Nullable
    private final android.view.View.OnClickListener mCallback22;

    public ItemPlaylistCardBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        // Three views: index 0 is the root ConstraintLayout, 1 the rounded image and 2 the name.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 3, sIncludes, sViewsWithIds));
    }
    private ItemPlaylistCardBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0
            , (com.makeramen.roundedimageview.RoundedImageView) bindings[1]
            , (android.widget.TextView) bindings[2]
            );
        // Clears each mapped view's tag. The root then gets this binding as its tag through
        // setRootTag.
        this.image.setTag(null);
        this.mboundView0 = (androidx.constraintlayout.widget.ConstraintLayout) bindings[0];
        this.mboundView0.setTag(null);
        this.name.setTag(null);
        setRootTag(root);
        // listeners
        mCallback22 = new com.ralderex.aydym.generated.callback.OnClickListener(this, 1);
        // Must follow the listener's creation, because the first bind attaches it.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Only the initial bit 0x4 is set. It falls inside mask 0x5, so the first pass
                // still refreshes the image and title.
                mDirtyFlags = 0x4L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        // Ids 2 and 1 match the notifyPropertyChanged ids used by the setters. Any other id
        // returns false without changing anything.
        boolean variableSet = true;
        // item
        if (2 == variableId) {
            setItem((com.ralderex.aydym.v2.models.Playlist) variable);
        }
        // adapter
        else if (1 == variableId) {
            setAdapter((com.ralderex.aydym.v2.adapters.PlaylistAdapter) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    @Override
    public void setItem(@Nullable com.ralderex.aydym.v2.models.Playlist Item) {
        // The field is assigned before the bit, so the coming rebind reads the new playlist.
        this.mItem = Item;
        synchronized(this) {
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(2);
        super.requestRebind();
    }
    @Override
    public void setAdapter(@Nullable com.ralderex.aydym.v2.adapters.PlaylistAdapter Adapter) {
        this.mAdapter = Adapter;
        synchronized(this) {
            mDirtyFlags |= 0x2L;
        }
        // Bit 0x2 is outside mask 0x5, so an adapter change alone updates no view. A tap reads
        // mAdapter when it happens and picks up the new adapter anyway.
        notifyPropertyChanged(1);
        super.requestRebind();
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized(this) {
            // Clearing the bits under the lock means a setter that runs during this pass sets new
            // bits and schedules another rebind, instead of its change being dropped.
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        com.ralderex.aydym.v2.models.Playlist item = mItem;
        com.ralderex.aydym.v2.adapters.PlaylistAdapter adapter = mAdapter;
        java.lang.String itemImageUrl = null;
        java.lang.String itemName = null;

        // With a null item, the url and name stay null and are bound as nulls.
        if ((dirtyFlags & 0x5L) != 0) {



                if (item != null) {
                    // read item.imageUrl
                    itemImageUrl = item.getImageUrl();
                    // read item.name
                    itemName = item.getName();
                }
        }
        if ((dirtyFlags & 0x5L) != 0) {

            com.ralderex.aydym.v2.models.Playlist.setBackgroundImage(this.image, itemImageUrl);
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.name, itemName);
        }
        if ((dirtyFlags & 0x4L) != 0) {

            // Attached only on the initial bind. The handler reads the current fields on each tap,
            // so it never needs refreshing.
            this.mboundView0.setOnClickListener(mCallback22);
        }
    }
    @Override
    public final void _internalCallbackOnClick(int sourceId , android.view.View callbackArg_0) {
        // item
        com.ralderex.aydym.v2.models.Playlist item = mItem;
        // adapter != null
        boolean adapterJavaLangObjectNull = false;
        // adapter
        com.ralderex.aydym.v2.adapters.PlaylistAdapter adapter = mAdapter;


        // adapter != null
        adapterJavaLangObjectNull = (adapter) != (null);
        // Without an adapter the tap is ignored. Otherwise the adapter gets mItem as it is at tap
        // time, which may be null.
        if (adapterJavaLangObjectNull) {




            adapter.onClickItem(item);
        }
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // There are no observable fields (local field count 0), so this always returns false.
        return false;
    }

    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
    /* flag mapping
        flag 0 (0x1L): item
        flag 1 (0x2L): adapter
        flag 2 (0x4L): initial binding
    flag mapping end*/
}
