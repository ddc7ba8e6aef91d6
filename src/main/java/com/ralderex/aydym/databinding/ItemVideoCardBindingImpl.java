/*
 * Fills a video card from a VideoClip: the name goes to the text view and the cover URL to the
 * rounded image. The free flag controls a badge icon, and the playing state shows and animates an
 * equalizer. Setters and change notifications only set bits in mDirtyFlags and request a rebind.
 * executeBindings later takes and clears those bits and updates only the views that depend on
 * them. A click anywhere on the card goes through the OnClickListener wrapper to
 * _internalCallbackOnClick, which hands the current clip to the current adapter.
 */
package com.ralderex.aydym.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.ViewDataBinding;

import com.ralderex.aydym.R;
import com.ralderex.aydym.generated.callback.OnClickListener;

public class ItemVideoCardBindingImpl extends ItemVideoCardBinding implements com.ralderex.aydym.generated.callback.OnClickListener.Listener {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    /**
     * The image_view container has an id but no binding expression, so it is found by id and
     * stored at slot 5 of the six-slot view array.
     */
    @Nullable
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        sViewsWithIds = new android.util.SparseIntArray();
        sViewsWithIds.put(R.id.image_view, 5);
    }
    // views
    @NonNull
    private final androidx.constraintlayout.widget.ConstraintLayout mboundView0;
    @NonNull
    private final androidx.appcompat.widget.AppCompatImageView mboundView3;
    /**
     * Created once in the constructor and attached to the root view on the first full binding
     * pass.
     */
    @Nullable
    private final android.view.View.OnClickListener mCallback4;

    public ItemVideoCardBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        // Collects six views into an array: slots 0 to 4 hold the views used by binding
        // expressions, and slot 5 holds the container found by id.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 6, sIncludes, sViewsWithIds));
    }
    private ItemVideoCardBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // One observed field slot, slot 0, which setItem uses for the clip.
        super(bindingComponent, root, 1
            , (es.claucookie.miniequalizerlibrary.EqualizerView) bindings[4]
            , (com.makeramen.roundedimageview.RoundedImageView) bindings[1]
            , (android.widget.RelativeLayout) bindings[5]
            , (android.widget.TextView) bindings[2]
            );
        // Clears the tags that were used to locate the bound views; the root gets the binding's
        // own tag instead.
        this.equalizerView.setTag(null);
        this.image.setTag(null);
        this.mboundView0 = (androidx.constraintlayout.widget.ConstraintLayout) bindings[0];
        this.mboundView0.setTag(null);
        this.mboundView3 = (androidx.appcompat.widget.AppCompatImageView) bindings[3];
        this.mboundView3.setTag(null);
        this.name.setTag(null);
        setRootTag(root);
        // listeners
        mCallback4 = new OnClickListener(this, 1);
        // Replaces the all-ones start value of mDirtyFlags with 0x8, so the first pass fills every
        // view and also sets the click listener.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // 0x8 is the full-refresh bit: it is part of both the 0xd and 0x9 masks, and on
                // its own it gates the click listener.
                mDirtyFlags = 0x8L;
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
        // 2: item, 1: adapter
        if (2 == variableId) {
            setItem((com.ralderex.aydym.v2.models.VideoClip) variable);
        }
        else if (1 == variableId) {
            setAdapter((com.ralderex.aydym.v2.adapters.KlipAdapter) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    @Override
    public void setItem(@Nullable com.ralderex.aydym.v2.models.VideoClip Item) {
        // Registers the clip in observed slot 0 so its property changes reach onFieldChange;
        // passing a new clip moves the registration to it.
        updateRegistration(0, Item);
        this.mItem = Item;
        synchronized(this) {
            // Bit 0x1 means the whole clip was replaced, so every view derived from the clip is
            // refreshed.
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(2);
        super.requestRebind();
    }
    @Override
    public void setAdapter(@Nullable com.ralderex.aydym.v2.adapters.KlipAdapter Adapter) {
        // The adapter is read only when a click arrives, so its bit 0x2 is in neither refresh
        // mask, and changing it redraws nothing.
        this.mAdapter = Adapter;
        synchronized(this) {
            mDirtyFlags |= 0x2L;
        }
        notifyPropertyChanged(1);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // Only slot 0 is observed, so any other slot reports no change.
        switch (localFieldId) {
            case 0 :
                return onChangeItem((com.ralderex.aydym.v2.models.VideoClip) object, fieldId);
        }
        return false;
    }
    private boolean onChangeItem(com.ralderex.aydym.v2.models.VideoClip Item, int fieldId) {
        // 0: the whole item changed
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x1L;
            }
            return true;
        }
        else if (fieldId == 3) {
            synchronized(this) {
                    mDirtyFlags |= 0x4L;
            }
            return true;
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized(this) {
            // Takes and clears the pending bits under the lock, so a change that arrives during
            // this pass marks a new rebind instead of being lost.
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        com.ralderex.aydym.v2.models.VideoClip item = mItem;
        java.lang.String itemName = null;
        java.lang.Boolean itemFree = null;
        boolean itemIsPlaying = false;
        com.ralderex.aydym.v2.adapters.KlipAdapter adapter = mAdapter;
        java.lang.String itemCoverUrl = null;
        int itemIsPlayingViewVISIBLEViewGONE = 0;
        boolean itemFreeJavaLangObjectNull = false;
        boolean itemFreeJavaLangObjectNullBooleanTrueItemFree = true;
        int itemFreeViewGONEViewVISIBLE = 0;

        // 0xd covers clip replaced, field 3 changed and full refresh; 0x9 narrows it to clip
        // replaced or full refresh. Example: a field 3 change sets 0x4, so this block runs but the
        // 0x9 blocks do not.
        if ((dirtyFlags & 0xdL) != 0) {

                if ((dirtyFlags & 0x9L) != 0) {
                        // With no clip, every value keeps its default: null name, null cover, null
                        // free flag, not playing.
                        if (item != null) {
                            // read item.name
                            itemName = item.getName();
                            // read item.free
                            itemFree = item.getFree();
                            // read item.coverUrl
                            itemCoverUrl = item.getCoverUrl();
                        }


                    itemFreeJavaLangObjectNull = (itemFree) == (null);
                    if((dirtyFlags & 0x9L) != 0) {
                        if(itemFreeJavaLangObjectNull) {
                                dirtyFlags |= 0x20L;
                        }
                        else {
                                dirtyFlags |= 0x10L;
                        }
                    }
                }
                if (item != null) {
                    // read item.isPlaying
                    itemIsPlaying = item.isPlaying();
                }
            if((dirtyFlags & 0xdL) != 0) {
                if(itemIsPlaying) {
                        dirtyFlags |= 0x200L;
                }
                else {
                        dirtyFlags |= 0x100L;
                }
            }


            // Example: isPlaying true gives VISIBLE; false, or no clip at all, gives GONE.
            itemIsPlayingViewVISIBLEViewGONE = ((itemIsPlaying) ? (android.view.View.VISIBLE) : (android.view.View.GONE));
        }

        if ((dirtyFlags & 0x9L) != 0) {

            // a missing "free" value counts as free
            if (!itemFreeJavaLangObjectNull) {
                itemFreeJavaLangObjectNullBooleanTrueItemFree = itemFree;
            }
            if((dirtyFlags & 0x9L) != 0) {
                if(itemFreeJavaLangObjectNullBooleanTrueItemFree) {
                        dirtyFlags |= 0x80L;
                }
                else {
                        dirtyFlags |= 0x40L;
                }
            }
            // The badge is hidden for free clips: free true or null gives GONE, and free false
            // gives VISIBLE.
            itemFreeViewGONEViewVISIBLE = ((itemFreeJavaLangObjectNullBooleanTrueItemFree) ? (android.view.View.GONE) : (android.view.View.VISIBLE));
        }
        if ((dirtyFlags & 0xdL) != 0) {

            this.equalizerView.setVisibility(itemIsPlayingViewVISIBLEViewGONE);
            // A static helper on VideoClip starts or stops the equalizer animation from the
            // playing flag.
            com.ralderex.aydym.v2.models.VideoClip.setAnimation(this.equalizerView, itemIsPlaying);
        }
        if ((dirtyFlags & 0x9L) != 0) {

            // Cover loading is delegated to a static helper on VideoClip, and a null URL is passed
            // to it as is.
            com.ralderex.aydym.v2.models.VideoClip.setBackgroundImage(this.image, itemCoverUrl);
            this.mboundView3.setVisibility(itemFreeViewGONEViewVISIBLE);
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.name, itemName);
        }
        if ((dirtyFlags & 0x8L) != 0) {

            // The listener is set only on a full refresh, since the same instance is used for the
            // life of the binding.
            this.mboundView0.setOnClickListener(mCallback4);
        }
    }
    /**
     * sourceId is not checked because the card has a single click callback, created with id 1.
     */
    @Override
    public final void _internalCallbackOnClick(int sourceId , android.view.View callbackArg_0) {
        // localize variables for thread safety
        // item
        com.ralderex.aydym.v2.models.VideoClip item = mItem;
        // adapter
        com.ralderex.aydym.v2.adapters.KlipAdapter adapter = mAdapter;
        // adapter != null
        boolean adapterJavaLangObjectNull = false;



        // Fields are copied to locals first, so the check and the call see the same adapter.
        // Without an adapter the click is dropped, and the clip is passed even when it is null.
        adapterJavaLangObjectNull = (adapter) != (null);
        if (adapterJavaLangObjectNull) {



            adapter.onClickItem(item);
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
}
