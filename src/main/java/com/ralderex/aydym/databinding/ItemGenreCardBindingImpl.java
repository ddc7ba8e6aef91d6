/*
 * Fills a genre card from a Genre and sends clicks on the whole card to the GenreAdapter. setItem
 * and setAdapter store the value, set bit 0x1 or 0x2 and request a rebind, and invalidateAll sets
 * 0x4. executeBindings copies and clears the flags under the lock. It writes the image and the
 * name when 0x1 or 0x4 is set, and attaches the click listener only on 0x4. No object is observed,
 * so changes inside a Genre appear only after setItem or invalidateAll.
 */
package com.ralderex.aydym.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class ItemGenreCardBindingImpl extends ItemGenreCardBinding implements com.ralderex.aydym.generated.callback.OnClickListener.Listener {

    @Nullable
    private static final androidx.databinding.ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        // No ids are mapped, so all three views are found by their binding tags, at indexes 0 to
        // 2.
        sViewsWithIds = null;
    }
    // views
    @NonNull
    private final androidx.constraintlayout.widget.ConstraintLayout mboundView0;
    @Nullable
    private final android.view.View.OnClickListener mCallback26;
    /**
     * 0x1 is the item, 0x2 the adapter and 0x4 a full invalidation; the all-ones start value is
     * replaced with 0x4 by the constructor's invalidateAll.
     */
    private long mDirtyFlags = -1L;

    public ItemGenreCardBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 3, sIncludes, sViewsWithIds));
    }
    private ItemGenreCardBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // A local field count of 0 means nothing is registered for change notifications.
        super(bindingComponent, root, 0
            , (com.makeramen.roundedimageview.RoundedImageView) bindings[1]
            , (android.widget.TextView) bindings[2]
            );
        this.imageView2.setTag(null);
        this.mboundView0 = (androidx.constraintlayout.widget.ConstraintLayout) bindings[0];
        this.mboundView0.setTag(null);
        this.textView.setTag(null);
        setRootTag(root);
        // listeners
        mCallback26 = new com.ralderex.aydym.generated.callback.OnClickListener(this, 1);
        // Sets the full-invalidation bit, so the first pass fills the views and attaches the
        // listener.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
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
        boolean variableSet = true;
        if (2 == variableId) {
            setItem((com.ralderex.aydym.v2.models.Genre) variable);
        }
        else if (1 == variableId) {
            setAdapter((com.ralderex.aydym.v2.adapters.GenreAdapter) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    public void setItem(@Nullable com.ralderex.aydym.v2.models.Genre Item) {
        this.mItem = Item;
        synchronized(this) {
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(2);
        super.requestRebind();
    }
    /**
     * Bit 0x2 is in no mask that executeBindings tests, so a new adapter redraws nothing. The
     * click handler reads the current adapter when the card is tapped.
     */
    public void setAdapter(@Nullable com.ralderex.aydym.v2.adapters.GenreAdapter Adapter) {
        this.mAdapter = Adapter;
        synchronized(this) {
            mDirtyFlags |= 0x2L;
        }
        notifyPropertyChanged(1);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        switch (localFieldId) {
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        java.lang.String itemImageUrl = null;
        com.ralderex.aydym.v2.models.Genre item = mItem;
        java.lang.String itemName = null;
        com.ralderex.aydym.v2.adapters.GenreAdapter adapter = mAdapter;

        // Mask 0x5 covers a new item or a full invalidation. With a null item, the URL and the
        // name stay null and are still written to the views. The image goes through
        // Album.setBackgroundImage with the genre's URL.
        if ((dirtyFlags & 0x5L) != 0) {
                if (item != null) {
                    // read item.imageUrl
                    itemImageUrl = item.getImageUrl();
                    // read item.name
                    itemName = item.getName();
                }
        }

        if ((dirtyFlags & 0x5L) != 0) {
            com.ralderex.aydym.v2.models.Album.setBackgroundImage(this.imageView2, itemImageUrl);
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.textView, itemName);
        }
        // Attached once; the listener reads mItem and mAdapter on each click, so later setter
        // calls need no re-attachment.
        if ((dirtyFlags & 0x4L) != 0) {
            this.mboundView0.setOnClickListener(mCallback26);
        }
    }
    /**
     * Only one listener exists, so sourceId is not checked. The fields are copied to locals first;
     * a null adapter makes the click do nothing, while a null item is passed on.
     */
    public final void _internalCallbackOnClick(int sourceId , android.view.View callbackArg_0) {
        // localize variables for thread safety
        // item
        com.ralderex.aydym.v2.models.Genre item = mItem;
        // adapter != null
        boolean adapterJavaLangObjectNull = false;
        // adapter
        com.ralderex.aydym.v2.adapters.GenreAdapter adapter = mAdapter;


        // adapter != null
        adapterJavaLangObjectNull = (adapter) != (null);
        if (adapterJavaLangObjectNull) {


            adapter.onClickItem(item);
        }
    }
}
