/*
 * Binds an artist tile: the Artist's image URL goes to Artist.setBackgroundImage for the circular
 * image, its name goes into a text view, and a tap on the root layout, itemView, reaches the
 * adapter's onClickItem. Bits in mDirtyFlags decide which views executeBindings refreshes. They
 * are set under the object lock by setItem (0x1), setAdapter (0x2) and invalidateAll (0x4), and
 * the constructor's invalidateAll makes the first pass complete.
 */
package com.ralderex.aydym.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralderex.aydym.generated.callback.OnClickListener;

public class ItemMainArtistBindingImpl extends ItemMainArtistBinding implements OnClickListener.Listener {

    @Nullable
    private static final androidx.databinding.ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        sViewsWithIds = null;
    }
    // views
    @NonNull
    private final android.widget.TextView mboundView2;
    /**
     * Created once with id 1, the only sourceId this binding produces.
     */
    @Nullable
    private final android.view.View.OnClickListener mCallback25;

    public ItemMainArtistBindingImpl(@NonNull androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        // Three slots: 0 is the root itemView, 1 the image and 2 the name text view.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 3, sIncludes, sViewsWithIds));
    }
    private ItemMainArtistBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0
            , (com.mikhaellopez.circularimageview.CircularImageView) bindings[1]
            , (androidx.constraintlayout.widget.ConstraintLayout) bindings[0]
            );
        // Clearing the tags removes the binding markers that mapBindings used to locate the views.
        this.image.setTag(null);
        this.itemView.setTag(null);
        this.mboundView2 = (android.widget.TextView) bindings[2];
        this.mboundView2.setTag(null);
        setRootTag(root);
        // listeners
        mCallback25 = new OnClickListener(this, 1);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // With flags at 0x4, both masks in executeBindings match (0x4 & 0x5 and 0x4 &
                // 0x4), so image, text and listener are all set.
                mDirtyFlags = 0x4L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            // True whenever any bit is set, including the all-ones value a new object starts with.
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
        // variable ids: 2 = item, 1 = adapter
        if (2 == variableId) {
            setItem((com.ralderex.aydym.v2.models.Artist) variable);
        }
        else if (1 == variableId) {
            setAdapter((com.ralderex.aydym.v2.adapters.MainArtistAdapter) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    @Override
    public void setItem(@Nullable com.ralderex.aydym.v2.models.Artist Item) {
        this.mItem = Item;
        synchronized(this) {
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(2);
        super.requestRebind();
    }
    @Override
    public void setAdapter(@Nullable com.ralderex.aydym.v2.adapters.MainArtistAdapter Adapter) {
        this.mAdapter = Adapter;
        synchronized(this) {
            // 0x2 is outside both masks, so this causes no view update; the adapter is only read
            // when a tap arrives.
            mDirtyFlags |= 0x2L;
        }
        notifyPropertyChanged(1);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // The switch is empty: no field is observed individually, so the result is always false.
        switch (localFieldId) {
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            // Copy and reset under the lock, so bits set by a concurrent setter are kept for the
            // next pass.
            mDirtyFlags = 0;
        }
        com.ralderex.aydym.v2.models.Artist item = mItem;
        java.lang.String stringItemImageUrl = null;
        java.lang.String stringItemName = null;
        com.ralderex.aydym.v2.adapters.MainArtistAdapter adapter = mAdapter;

        if ((dirtyFlags & 0x5L) != 0) {


                // For a null item both strings stay null and are bound as null.
                if (item != null) {
                    // read item.imageUrl
                    stringItemImageUrl = item.getImageUrl();
                    // read item.name
                    stringItemName = item.getName();
                }
        }
        if ((dirtyFlags & 0x5L) != 0) {

            com.ralderex.aydym.v2.models.Artist.setBackgroundImage(this.image, stringItemImageUrl);
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.mboundView2, stringItemName);
        }
        if ((dirtyFlags & 0x4L) != 0) {

            // The listener reads mItem and mAdapter at tap time, so attaching it once on a full
            // pass is enough.
            this.itemView.setOnClickListener(mCallback25);
        }
    }
    // callback impls
    @Override
    public final void _internalCallbackOnClick(int sourceId , android.view.View callbackArg_0) {
        // localize variables for thread safety
        // item
        com.ralderex.aydym.v2.models.Artist item = mItem;
        // adapter != null
        boolean adapterJavaLangObjectNull = false;
        // adapter
        com.ralderex.aydym.v2.adapters.MainArtistAdapter adapter = mAdapter;



        // Without an adapter the tap does nothing, and the item passed on may be null.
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
