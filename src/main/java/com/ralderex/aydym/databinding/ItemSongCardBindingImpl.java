/*
 * Keeps a song card's cover, name and artist text in step with its Song, and sends taps on the
 * card to MainSongAdapter.onClickItem. Setters and item notifications only set bits in mDirtyFlags
 * and request a rebind. executeBindings takes and clears those bits under the lock and then
 * refreshes the views. The single click listener is attached on the first full bind and reads the
 * adapter and the item when tapped.
 */
package com.ralderex.aydym.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class ItemSongCardBindingImpl extends ItemSongCardBinding implements com.ralderex.aydym.generated.callback.OnClickListener.Listener {

    @Nullable
    private static final androidx.databinding.ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        // No views are looked up by id; all four slots come from binding tags.
        sViewsWithIds = null;
    }
    // views
    @NonNull
    private final androidx.constraintlayout.widget.ConstraintLayout mboundView0;
    @NonNull
    private final android.widget.TextView mboundView3;
    // listeners
    private final View.OnClickListener mCallback5;
    // dirty flag
    private  long mDirtyFlags = -1L;
    /**
     * mapBindings fills four slots: 0 is the root, 1 is imageView2, 2 is name and 3 is the artist
     * text.
     */
    public ItemSongCardBindingImpl(@NonNull androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 4, sIncludes, sViewsWithIds));
    }
    private ItemSongCardBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 1
            , (android.widget.ImageView) bindings[1]
            , (android.widget.TextView) bindings[2]
            );
        // Clears the lookup tags that mapBindings relied on.
        this.imageView2.setTag(null);
        this.mboundView0 = (androidx.constraintlayout.widget.ConstraintLayout) bindings[0];
        this.mboundView0.setTag(null);
        this.mboundView3 = (android.widget.TextView) bindings[3];
        this.mboundView3.setTag(null);
        this.name.setTag(null);
        setRootTag(root);
        // listeners
        mCallback5 = new com.ralderex.aydym.generated.callback.OnClickListener(this, 1);
        // Replaces the initial -1 with 0x4, the bit for everything, and schedules the first bind.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                mDirtyFlags = 4L;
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
        // Id 2 is the item and id 1 is the adapter, matching what the setters pass to
        // notifyPropertyChanged; any other id returns false.
        if (2 == variableId) {
            setItem((com.ralderex.aydym.v2.models.Song) variable);
        }
        else if (1 == variableId) {
            setAdapter((com.ralderex.aydym.v2.adapters.MainSongAdapter) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    public void setItem(@Nullable com.ralderex.aydym.v2.models.Song Item) {
        updateRegistration(0, Item);
        this.mItem = Item;
        synchronized(this) {
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(2);
        super.requestRebind();
    }
    public void setAdapter(@Nullable com.ralderex.aydym.v2.adapters.MainSongAdapter Adapter) {
        // No view reads the adapter, so the 0x2 bit set here selects no section in
        // executeBindings; the click handler reads mAdapter at tap time.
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
            case 0 :
                return onChangeItem((com.ralderex.aydym.v2.models.Song) object, fieldId);
        }
        return false;
    }
    private boolean onChangeItem(com.ralderex.aydym.v2.models.Song Item, int fieldId) {
        // Only fieldId 0, meaning all properties, is handled; any other notification from the item
        // returns false and causes no rebind.
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x1L;
            }
            return true;
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized(this) {
            // The flags are read and cleared under the lock, so a change during binding schedules
            // another pass.
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        java.lang.String itemName = null;
        java.lang.String itemArtistName = null;
        com.ralderex.aydym.v2.models.Song item = mItem;
        java.lang.String itemCoverUrl = null;
        // 0x5 means the item or everything; a null item leaves the name, artist and cover URL
        // null, and those nulls are what the views then receive.
        if ((dirtyFlags & 0x5L) != 0) {

                if (item != null) {
                    // read item.name
                    itemName = item.getName();
                    // read item.artistName
                    itemArtistName = item.getArtistName();
                    // read item.coverUrl
                    itemCoverUrl = item.getCoverUrl();
                }
        }
        if ((dirtyFlags & 0x4L) != 0) {

            // Set once on the full bind; the listener reads mAdapter and mItem only when tapped.
            this.mboundView0.setOnClickListener(mCallback5);
        }
        if ((dirtyFlags & 0x5L) != 0) {

            // Song.setBackgroundImage receives the cover URL, null included.
            com.ralderex.aydym.v2.models.Song.setBackgroundImage(this.imageView2, itemCoverUrl);
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.mboundView3, itemArtistName);
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.name, itemName);
        }
    }
    // callback impls
    public final void _internalCallbackOnClick(int sourceId , android.view.View callbackArg_0) {
        // adapter
        com.ralderex.aydym.v2.adapters.MainSongAdapter adapter = mAdapter;
        // item
        com.ralderex.aydym.v2.models.Song item = mItem;
        // adapter != null
        boolean adapterJavaLangObjectNull = false;



        // sourceId is ignored because 1 is the only callback id. With no adapter set the tap does
        // nothing, and the item is passed on even when null.
        adapterJavaLangObjectNull = (adapter) != (null);
        if (adapterJavaLangObjectNull) {


            adapter.onClickItem(item);
        }
    }
    // dirty flag
    /* flag mapping
        flag 0 (0x1L): item
        flag 1 (0x2L): adapter
        flag 2 (0x4L): null
    flag mapping end*/
}
