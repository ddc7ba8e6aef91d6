/*
 * Binds a Playlist and a MyPlaylistAdapter to the playlist row. setItem and setAdapter store a
 * value, set a dirty bit and request a rebind. executeBindings later reads and clears those bits
 * and updates only the views each change affects. An item change refreshes the image and title. An
 * adapter change shows or hides the options button. The initial-binding bit also attaches two
 * click listeners. Clicks come back through _internalCallbackOnClick with source id 1 for the
 * whole row and 2 for the options button. Both forward the current item to the adapter when one is
 * set.
 */
package com.ralderex.aydym.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Implements the click Listener so that both OnClickListener objects route taps into one method,
 * keyed by source id.
 */
public class ItemMyPlaylistBindingImpl extends ItemMyPlaylistBinding implements com.ralderex.aydym.generated.callback.OnClickListener.Listener {

    @Nullable
    private static final androidx.databinding.ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        // Both are null, so mapBindings collects only the four tagged views, with no included
        // layouts and no views mapped by id alone.
        sIncludes = null;
        sViewsWithIds = null;
    }
    // views
    @NonNull
    private final androidx.constraintlayout.widget.ConstraintLayout mboundView0;
    // listeners
    @Nullable
    private final android.view.View.OnClickListener mCallback27;
    @Nullable
    private final android.view.View.OnClickListener mCallback28;

    public ItemMyPlaylistBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        // Collects four views into an array: index 0 is the root ConstraintLayout, 1 the image, 2
        // the name and 3 the options button. The private constructor unpacks them in that order.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 4, sIncludes, sViewsWithIds));
    }
    private ItemMyPlaylistBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0
            , (android.widget.ImageView) bindings[1]
            , (androidx.appcompat.widget.AppCompatImageButton) bindings[3]
            , (android.widget.TextView) bindings[2]
            );
        // Clears the tag on each mapped view. The root then receives this binding as its tag
        // through setRootTag.
        this.image.setTag(null);
        this.mboundView0 = (androidx.constraintlayout.widget.ConstraintLayout) bindings[0];
        this.mboundView0.setTag(null);
        this.more.setTag(null);
        this.name.setTag(null);
        setRootTag(root);
        // listeners
        mCallback27 = new com.ralderex.aydym.generated.callback.OnClickListener(this, 1);
        mCallback28 = new com.ralderex.aydym.generated.callback.OnClickListener(this, 2);
        // Runs after both listeners exist, because the first executeBindings pass attaches them.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Assigns instead of OR-ing, so only bit 0x4 is set. The masks 0x5 and 0x6 in
                // executeBindings both include 0x4, so every view is still refreshed.
                mDirtyFlags = 0x4L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            // Any nonzero bit means a change is waiting for executeBindings.
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        // Ids 2 and 1 are the same ids that setItem and setAdapter pass to notifyPropertyChanged.
        // Any other id returns false and changes nothing.
        boolean variableSet = true;
        // item
        if (2 == variableId) {
            setItem((com.ralderex.aydym.v2.models.Playlist) variable);
        }
        // adapter
        else if (1 == variableId) {
            setAdapter((com.ralderex.aydym.v2.adapters.MyPlaylistAdapter) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    @Override
    public void setItem(@Nullable com.ralderex.aydym.v2.models.Playlist Item) {
        // The field is written before the bit is set, so the rebind that follows reads the new
        // playlist. Bit 0x1 selects the image and name updates.
        this.mItem = Item;
        synchronized(this) {
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(2);
        super.requestRebind();
    }
    @Override
    public void setAdapter(@Nullable com.ralderex.aydym.v2.adapters.MyPlaylistAdapter Adapter) {
        this.mAdapter = Adapter;
        synchronized(this) {
            mDirtyFlags |= 0x2L;
        }
        // Bit 0x2 limits the next rebind to the options button. Click handlers read mAdapter at
        // the moment of the click, so they use the new adapter without waiting for a rebind.
        notifyPropertyChanged(1);
        super.requestRebind();
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized(this) {
            // The bits are copied and cleared under the lock. A setter that runs during this pass
            // therefore sets fresh bits and requests another rebind, and its change is not lost.
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        com.ralderex.aydym.v2.models.Playlist item = mItem;
        com.ralderex.aydym.v2.adapters.MyPlaylistAdapter adapter = mAdapter;
        java.lang.String itemImageUrl = null;
        java.lang.String itemName = null;
        int adapterIsShowOptionsViewGONEViewVISIBLE = 0;
        boolean adapterIsShowOptions = false;

        // Mask 0x5 means the item changed or this is the initial bind. A null item leaves the url
        // and name null, and the views are bound with those nulls.
        if ((dirtyFlags & 0x5L) != 0) {



                if (item != null) {
                    // read item.imageUrl
                    itemImageUrl = item.getImageUrl();
                    // read item.name
                    itemName = item.getName();
                }
        }
        // Mask 0x6 means the adapter changed or this is the initial bind. With no adapter,
        // isShowOptions stays false and the button ends up hidden.
        if ((dirtyFlags & 0x6L) != 0) {



                if (adapter != null) {
                    // read adapter.isShowOptions
                    adapterIsShowOptions = adapter.isShowOptions();
                }
            if((dirtyFlags & 0x6L) != 0) {
                if(adapterIsShowOptions) {
                        dirtyFlags |= 0x10L;
                }
                else {
                        dirtyFlags |= 0x8L;
                }
            }


                // read adapter.isShowOptions ? View.VISIBLE : View.GONE
                adapterIsShowOptionsViewGONEViewVISIBLE = ((adapterIsShowOptions) ? (android.view.View.VISIBLE) : (android.view.View.GONE));
        }
        if ((dirtyFlags & 0x5L) != 0) {

            // The static Playlist.setBackgroundImage loads the image from the url, which may be
            // null.
            com.ralderex.aydym.v2.models.Playlist.setBackgroundImage(this.image, itemImageUrl);
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.name, itemName);
        }
        // The listeners are attached only on the initial bind. They read mItem and mAdapter when
        // clicked, so they never need re-attaching.
        if ((dirtyFlags & 0x4L) != 0) {

            this.mboundView0.setOnClickListener(mCallback27);
            this.more.setOnClickListener(mCallback28);
        }
        if ((dirtyFlags & 0x6L) != 0) {

            // For example, an adapter whose isShowOptions returns false yields View.GONE, so the
            // button takes up no space in the row.
            this.more.setVisibility(adapterIsShowOptionsViewGONEViewVISIBLE);
        }
    }
    @Override
    public final void _internalCallbackOnClick(int sourceId , android.view.View callbackArg_0) {
        // item
        com.ralderex.aydym.v2.models.Playlist item = mItem;
        // adapter != null
        boolean adapterJavaLangObjectNull = false;
        // adapter
        com.ralderex.aydym.v2.adapters.MyPlaylistAdapter adapter = mAdapter;



        // Source 1 is the row and source 2 the options button. Either one does nothing when no
        // adapter is set, and the item passed on may be null.
        switch(sourceId) {
            case 1: {
                // adapter != null
                adapterJavaLangObjectNull = (adapter) != (null);
                if (adapterJavaLangObjectNull) {




                    adapter.onClickItem(item);
                }
                break;
            }
            case 2: {
                // adapter != null
                adapterJavaLangObjectNull = (adapter) != (null);
                if (adapterJavaLangObjectNull) {




                    // Unlike the row click, this also passes the clicked view along with the item.
                    adapter.onMenuClicked(callbackArg_0, item);
                }
                break;
            }
        }
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // No observable fields are bound (the local field count is 0), so this always reports that
        // nothing changed.
        return false;
    }

    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
    /* flag mapping
        flag 0 (0x1L): item
        flag 1 (0x2L): adapter
        flag 2 (0x4L): initial binding
        flag 3 (0x8L): !adapter.isShowOptions
        flag 4 (0x10L): adapter.isShowOptions
    flag mapping end*/
}
