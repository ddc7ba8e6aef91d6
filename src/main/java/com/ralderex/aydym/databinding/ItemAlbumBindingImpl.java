/*
 * Binds one album row. An Album's artist name, name and image URL go into two TextViews and a
 * RoundedImageView, and a click on the root ConstraintLayout calls the AlbumAdapter's onClickItem
 * with the current Album. Setters set a bit in mDirtyFlags and request a rebind; executeBindings
 * later consumes those bits and writes only the affected views.
 */
package com.ralderex.aydym.databinding;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.ViewDataBinding;

public class ItemAlbumBindingImpl extends ItemAlbumBinding implements com.ralderex.aydym.generated.callback.OnClickListener.Listener {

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
    private final androidx.constraintlayout.widget.ConstraintLayout mboundView0;
    @Nullable
    private final android.view.View.OnClickListener mCallback6;

    public ItemAlbumBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        // mapBindings gathers the layout's 4 views into an array indexed 0 to 3. The private
        // constructor casts index 0 to mboundView0 and passes indexes 3, 1 and 2 to the base
        // class.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 4, sIncludes, sViewsWithIds));
    }
    private ItemAlbumBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0
            , (TextView) bindings[3]
            , (com.makeramen.roundedimageview.RoundedImageView) bindings[1]
            , (TextView) bindings[2]
            );
        this.artistName.setTag(null);
        this.imageView2.setTag(null);
        this.mboundView0 = (androidx.constraintlayout.widget.ConstraintLayout) bindings[0];
        this.mboundView0.setTag(null);
        this.name.setTag(null);
        setRootTag(root);
        // listeners
        mCallback6 = new com.ralderex.aydym.generated.callback.OnClickListener(this, 1);
        // This must come after mboundView0 and mCallback6 are assigned, because the first binding
        // pass uses both.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Only bit 0x4 is set, yet it still refreshes everything: the texts and image are
                // tested against 0x5 (0x4 & 0x5 = 0x4), and the click listener is tested against
                // 0x4.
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
        // Id 2 is item and id 1 is adapter, the same ids passed to notifyPropertyChanged. A value
        // of the wrong type throws ClassCastException, and an unknown id returns false with
        // nothing changed.
        if (2 == variableId) {
            setItem((com.ralderex.aydym.v2.models.Album) variable);
        }
        else if (1 == variableId) {
            setAdapter((com.ralderex.aydym.v2.adapters.AlbumAdapter) variable);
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
    public void setAdapter(@Nullable com.ralderex.aydym.v2.adapters.AlbumAdapter Adapter) {
        this.mAdapter = Adapter;
        synchronized(this) {
            mDirtyFlags |= 0x2L;
        }
        notifyPropertyChanged(1);
        super.requestRebind();
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized(this) {
            // Flags are copied and zeroed in one locked step, so a setter that runs after this
            // point sets a fresh bit and schedules another pass.
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        com.ralderex.aydym.v2.models.Album item = mItem;
        com.ralderex.aydym.v2.adapters.AlbumAdapter adapter = mAdapter;
        java.lang.String itemImageUrl = null;
        java.lang.String itemArtistName = null;
        java.lang.String itemName = null;

        // Item changes (0x1) and full invalidation (0x4) pass this test, but an adapter-only
        // change (0x2) does not. With a null item all three strings stay null and are still
        // written, which blanks both texts.
        if ((dirtyFlags & 0x5L) != 0) {



                if (item != null) {
                    // read item.imageUrl
                    itemImageUrl = item.getImageUrl();
                    // read item.name
                    itemName = item.getName();
                    // read item.artistName
                    itemArtistName = item.getArtistName();
                }
        }
        if ((dirtyFlags & 0x5L) != 0) {

            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.artistName, itemArtistName);
            com.ralderex.aydym.v2.models.Album.setBackgroundImage(this.imageView2, itemImageUrl);
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.name, itemName);
        }
        // Only full invalidation attaches the listener, so it is set by the constructor's pass and
        // not again on item changes.
        if ((dirtyFlags & 0x4L) != 0) {

            this.mboundView0.setOnClickListener(mCallback6);
        }
    }
    // callback impls
    @Override
    public final void _internalCallbackOnClick(int sourceId , android.view.View callbackArg_0) {
        // localize variables for thread safety
        // item
        com.ralderex.aydym.v2.models.Album item = mItem;
        // adapter
        com.ralderex.aydym.v2.adapters.AlbumAdapter adapter = mAdapter;
        // adapter != null
        boolean adapterJavaLangObjectNull = false;



        // With no adapter the click is ignored. The item is passed along even when it is null.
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
