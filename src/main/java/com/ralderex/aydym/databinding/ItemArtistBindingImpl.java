/*
 * Binds one artist row. The Artist's image URL goes to a CircularImageView through
 * Artist.setBackgroundImage, its name goes to a TextView, and a click on the itemView
 * ConstraintLayout calls the ArtistAdapter's onClickItem with the current Artist. Changes are
 * recorded as bits in mDirtyFlags and applied later in executeBindings, which writes only the
 * views those bits cover.
 */
package com.ralderex.aydym.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.ViewDataBinding;

public class ItemArtistBindingImpl extends ItemArtistBinding implements com.ralderex.aydym.generated.callback.OnClickListener.Listener {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        sViewsWithIds = null;
    }
    // views
    @NonNull
    private final android.widget.TextView mboundView2;
    @Nullable
    private final android.view.View.OnClickListener mCallback24;

    public ItemArtistBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        // The 3 mapped views arrive in index order: 0 is the root itemView, 1 is image, and 2 is
        // the TextView kept as mboundView2.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 3, sIncludes, sViewsWithIds));
    }
    private ItemArtistBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0
            , (com.mikhaellopez.circularimageview.CircularImageView) bindings[1]
            , (androidx.constraintlayout.widget.ConstraintLayout) bindings[0]
            );
        this.image.setTag(null);
        this.itemView.setTag(null);
        this.mboundView2 = (android.widget.TextView) bindings[2];
        this.mboundView2.setTag(null);
        setRootTag(root);
        // listeners
        mCallback24 = new com.ralderex.aydym.generated.callback.OnClickListener(this, 1);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Setting only 0x4 still rebinds the image and name, because the test uses 0x5 and
                // 0x4 & 0x5 = 0x4; the same bit attaches the click listener.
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
        // Id 2 maps to item and id 1 to adapter; any other id leaves the binding unchanged and
        // returns false.
        if (2 == variableId) {
            setItem((com.ralderex.aydym.v2.models.Artist) variable);
        }
        else if (1 == variableId) {
            setAdapter((com.ralderex.aydym.v2.adapters.ArtistAdapter) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    @Override
    public void setItem(@Nullable com.ralderex.aydym.v2.models.Artist Item) {
        this.mItem = Item;
        // The bit is OR-ed in under the same lock that executeBindings uses, so an earlier pending
        // bit is never cleared here.
        synchronized(this) {
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(2);
        super.requestRebind();
    }
    @Override
    public void setAdapter(@Nullable com.ralderex.aydym.v2.adapters.ArtistAdapter Adapter) {
        this.mAdapter = Adapter;
        synchronized(this) {
            mDirtyFlags |= 0x2L;
        }
        notifyPropertyChanged(1);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // The super call registers 0 observed fields, so no local field id can arrive and every
        // report returns false.
        switch (localFieldId) {
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized(this) {
            // The snapshot and the reset happen together under the lock; work then runs on the
            // local copy, so setters are not blocked while views update.
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        com.ralderex.aydym.v2.models.Artist item = mItem;
        com.ralderex.aydym.v2.adapters.ArtistAdapter adapter = mAdapter;
        java.lang.String itemImageUrl = null;
        java.lang.String itemName = null;

        // Runs for an item change (0x1) or full invalidation (0x4); for example, after only
        // setAdapter the flags are 0x2, 0x2 & 0x5 = 0, and no view is touched.
        if ((dirtyFlags & 0x5L) != 0) {



                // A null item leaves both strings null, and they are still written, clearing the
                // name and passing a null URL to setBackgroundImage.
                if (item != null) {
                    // read item.imageUrl
                    itemImageUrl = item.getImageUrl();
                    // read item.name
                    itemName = item.getName();
                }
        }
        if ((dirtyFlags & 0x5L) != 0) {

            com.ralderex.aydym.v2.models.Artist.setBackgroundImage(this.image, itemImageUrl);
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.mboundView2, itemName);
        }
        if ((dirtyFlags & 0x4L) != 0) {

            this.itemView.setOnClickListener(mCallback24);
        }
    }
    // callback impls
    @Override
    public final void _internalCallbackOnClick(int sourceId , android.view.View callbackArg_0) {
        // localize variables for thread safety
        // item
        com.ralderex.aydym.v2.models.Artist item = mItem;
        // adapter
        com.ralderex.aydym.v2.adapters.ArtistAdapter adapter = mAdapter;
        // adapter != null
        boolean adapterJavaLangObjectNull = false;



        // The adapter is read at click time, so swapping it needs no rebind; a null adapter drops
        // the click.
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
        flag 2 (0x4L): null
    flag mapping end*/
}
