/*
 * Implements the playlist card binding. Setters record the item in bit 0x1 and the adapter in bit
 * 0x2, and invalidateAll records the initial binding in bit 0x4. Each setter then requests a
 * rebind, and executeBindings clears the bits under the object lock and refreshes the covered
 * views. The cover image and name follow the item, and the root view's click listener is attached
 * once on the initial pass. A click goes through _internalCallbackOnClick to the adapter's
 * onClickItem with the current item.
 */
package com.ralderex.aydym.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class ItemMainPlaylistCardBindingImpl extends ItemMainPlaylistCardBinding implements com.ralderex.aydym.generated.callback.OnClickListener.Listener {

    @Nullable
    private static final androidx.databinding.ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        // Every bound view is found by its binding tag; none is found by id alone and no layouts
        // are included.
        sIncludes = null;
        sViewsWithIds = null;
    }
    // views
    @NonNull
    private final androidx.constraintlayout.widget.ConstraintLayout mboundView0;
    // listeners
    private final View.OnClickListener mCallback7;

    public ItemMainPlaylistCardBindingImpl(@NonNull androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        // Slots 0, 1 and 2 hold the root ConstraintLayout, the image and the name, as the casts
        // below expect.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 3, sIncludes, sViewsWithIds));
    }
    private ItemMainPlaylistCardBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0
            , (com.makeramen.roundedimageview.RoundedImageView) bindings[1]
            , (android.widget.TextView) bindings[2]
            );
        // Clearing each tag drops the binding marker that located the view.
        this.image.setTag(null);
        this.mboundView0 = (androidx.constraintlayout.widget.ConstraintLayout) bindings[0];
        this.mboundView0.setTag(null);
        this.name.setTag(null);
        setRootTag(root);
        // listeners
        mCallback7 = new com.ralderex.aydym.generated.callback.OnClickListener(this, 1);
        // Must follow the assignment of mCallback7, because the initial-binding bit set here
        // attaches that listener on the first pass.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Plain assignment replaces the all-ones starting value with 0x4, which selects
                // every binding block on the first pass.
                mDirtyFlags = 0x4L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            // A bit left by any setter or by invalidateAll counts as pending until executeBindings
            // clears it.
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        // Id 2 maps to item and id 1 to adapter; other ids leave the binding unchanged and return
        // false, and a value of the wrong type throws at the cast.
        boolean variableSet = true;
        // 2: item
        if (2 == variableId) {
            setItem((com.ralderex.aydym.v2.models.Playlist) variable);
        }
        // 1: adapter
        else if (1 == variableId) {
            setAdapter((com.ralderex.aydym.v2.adapters.MainPlaylistAdapter) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    @Override
    public void setItem(@Nullable com.ralderex.aydym.v2.models.Playlist Item) {
        this.mItem = Item;
        synchronized(this) {
            mDirtyFlags |= 0x1L;
        }
        // Property 2 listeners are notified before the rebind request.
        notifyPropertyChanged(2);
        super.requestRebind();
    }
    @Override
    public void setAdapter(@Nullable com.ralderex.aydym.v2.adapters.MainPlaylistAdapter Adapter) {
        this.mAdapter = Adapter;
        synchronized(this) {
            // No block in executeBindings tests 0x2 alone; the adapter takes effect at the next
            // click because the callback reads mAdapter then.
            mDirtyFlags |= 0x2L;
        }
        notifyPropertyChanged(1);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // Returns false because the item is not observed for field changes; only the setters and
        // invalidateAll mark the binding dirty.
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized(this) {
            // Reading and zeroing under the lock keeps a concurrent setter's bit for the following
            // pass.
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        com.ralderex.aydym.v2.models.Playlist item = mItem;
        com.ralderex.aydym.v2.adapters.MainPlaylistAdapter adapter = mAdapter;
        String androidXDatabindingViewDataBindingSafeUnboxItemImageUrl = null;
        java.lang.String androidXDatabindingViewDataBindingSafeUnboxItemName = null;

        // Mask 0x5 is the item bit or the initial bit. On the first pass the flags are 0x4, so
        // both values are read and applied and the listener is attached; after setAdapter alone
        // the flags are 0x2 and nothing here runs. A null item sends null to both views.
        if ((dirtyFlags & 0x5L) != 0) {
                    // read item.imageUrl
                    androidXDatabindingViewDataBindingSafeUnboxItemImageUrl = (item!=null) ? item.getImageUrl() : null;
                    // read item.name
                    androidXDatabindingViewDataBindingSafeUnboxItemName = (item!=null) ? item.getName() : null;
        }
        if ((dirtyFlags & 0x5L) != 0) {
            com.ralderex.aydym.v2.models.Playlist.setBackgroundImage(this.image, androidXDatabindingViewDataBindingSafeUnboxItemImageUrl);
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.name, androidXDatabindingViewDataBindingSafeUnboxItemName);
        }
        if ((dirtyFlags & 0x4L) != 0) {
            // Set only on the initial pass, since the same listener object serves every later
            // item.
            this.mboundView0.setOnClickListener(mCallback7);
        }
    }
    // callback impls
    @Override
    public final void _internalCallbackOnClick(int sourceId , android.view.View callbackArg_0) {
        // item
        com.ralderex.aydym.v2.models.Playlist item = mItem;
        // adapter
        com.ralderex.aydym.v2.adapters.MainPlaylistAdapter adapter = mAdapter;
        // adapter != null
        boolean adapterJavaLangObjectNull = false;

        // The click is ignored while no adapter is set; a null item is passed through unchanged.
        adapterJavaLangObjectNull = (adapter) != (null);
        if (adapterJavaLangObjectNull) {
            adapter.onClickItem(item);
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
    /* flag mapping
        flag 0 (0x1L): item
        flag 1 (0x2L): adapter
        flag 2 (0x4L): initial binding
    flag mapping end*/
}
