/*
 * Binds an album card: the Album's name and artist name fill two text views, its image URL is
 * handed to Album.setBackgroundImage, and a tap on the root layout goes to the adapter's
 * onClickItem. Setters store a value, set a bit in mDirtyFlags under the object lock and request a
 * rebind. executeBindings takes and clears those bits and updates only the views they cover.
 */
package com.ralderex.aydym.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralderex.aydym.generated.callback.OnClickListener;

public class ItemMainAlbumCardBindingImpl extends ItemMainAlbumCardBinding implements OnClickListener.Listener {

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
    private final androidx.constraintlayout.widget.ConstraintLayout mboundView0;
    /**
     * Created once in the constructor with id 1. That id comes back as sourceId in
     * _internalCallbackOnClick, which ignores it because the root is the only click target.
     */
    @Nullable
    private final android.view.View.OnClickListener mCallback13;

    public ItemMainAlbumCardBindingImpl(@NonNull androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        // Four view slots: 0 is the root layout, 1 the rounded image, 2 the name and 3 the artist
        // name, matching the casts in the private constructor.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 4, sIncludes, sViewsWithIds));
    }
    private ItemMainAlbumCardBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0
            , (android.widget.TextView) bindings[3]
            , (com.makeramen.roundedimageview.RoundedImageView) bindings[1]
            , (android.widget.TextView) bindings[2]
            );
        // Clears the binding tags that mapBindings used to find each view.
        this.artistName.setTag(null);
        this.imageView2.setTag(null);
        this.mboundView0 = (androidx.constraintlayout.widget.ConstraintLayout) bindings[0];
        this.mboundView0.setTag(null);
        this.name.setTag(null);
        setRootTag(root);
        // listeners
        mCallback13 = new OnClickListener(this, 1);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Assigns rather than ORs. 0x4 alone forces a full pass, because the view updates
                // test mask 0x5, which includes 0x4.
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
        // variable ids: 2 = item, 1 = adapter
        if (2 == variableId) {
            // A value of the wrong type throws ClassCastException here. Unknown ids return false,
            // so callers can tell this layout lacks that variable.
            setItem((com.ralderex.aydym.v2.models.Album) variable);
        }
        else if (1 == variableId) {
            setAdapter((com.ralderex.aydym.v2.adapters.MainAlbumAdapter) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    @Override
    public void setItem(@Nullable com.ralderex.aydym.v2.models.Album Item) {
        this.mItem = Item;
        synchronized(this) {
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(2);
        super.requestRebind();
    }
    @Override
    public void setAdapter(@Nullable com.ralderex.aydym.v2.adapters.MainAlbumAdapter Adapter) {
        this.mAdapter = Adapter;
        synchronized(this) {
            // Bit 0x2 meets neither mask 0x5 nor 0x4, so a new adapter rebinds no view; the tap
            // handler reads mAdapter when the tap happens.
            mDirtyFlags |= 0x2L;
        }
        notifyPropertyChanged(1);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // No observable fields are tracked, so this never asks for a rebind.
        switch (localFieldId) {
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized(this) {
            // Take-and-clear under the lock: a setter that runs during this pass sets a fresh bit
            // for the next pass instead of having it wiped.
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        com.ralderex.aydym.v2.models.Album item = mItem;
        java.lang.String stringItemArtistName = null;
        java.lang.String stringItemImageUrl = null;
        java.lang.String stringItemName = null;
        com.ralderex.aydym.v2.adapters.MainAlbumAdapter adapter = mAdapter;

        if ((dirtyFlags & 0x5L) != 0) {


                // A null item leaves all three strings null, so the views are bound with null
                // values.
                if (item != null) {
                    // read item.imageUrl
                    stringItemImageUrl = item.getImageUrl();
                    // read item.name
                    stringItemName = item.getName();
                    // read item.artistName
                    stringItemArtistName = item.getArtistName();
                }
        }
        if ((dirtyFlags & 0x5L) != 0) {

            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.artistName, stringItemArtistName);
            com.ralderex.aydym.v2.models.Album.setBackgroundImage(this.imageView2, stringItemImageUrl);
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.name, stringItemName);
        }
        // Only invalidateAll sets 0x4. After setItem alone the flags are 0x1, and 0x1 & 0x4 is 0,
        // so the listener is not set again.
        if ((dirtyFlags & 0x4L) != 0) {

            this.mboundView0.setOnClickListener(mCallback13);
        }
    }
    // callback impls
    @Override
    public final void _internalCallbackOnClick(int sourceId , android.view.View callbackArg_0) {
        // localize variables for thread safety
        // item
        com.ralderex.aydym.v2.models.Album item = mItem;
        // adapter != null
        boolean adapterJavaLangObjectNull = false;
        // adapter
        com.ralderex.aydym.v2.adapters.MainAlbumAdapter adapter = mAdapter;



        // A tap with no adapter is ignored, but a null item is still passed on.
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
