/*
 * Implements the genre card binding. Each setter stores its variable, sets a dirty bit and
 * requests a rebind. executeBindings later reads and clears those bits under the object lock and
 * refreshes only the views they cover. Bit 0x1 is the item, 0x2 the adapter and 0x4 the initial
 * binding. The constructor calls invalidateAll, so the first pass sets the image, the name and the
 * root click listener. A click reaches _internalCallbackOnClick, which reads the item and adapter
 * current at that moment and hands the item to the adapter.
 */
package com.ralderex.aydym.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class ItemMainGenreCardBindingImpl extends ItemMainGenreCardBinding implements com.ralderex.aydym.generated.callback.OnClickListener.Listener {

    @Nullable
    private static final androidx.databinding.ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        // No included layouts and no views found by id alone, so every bound view is located
        // through its binding tag.
        sIncludes = null;
        sViewsWithIds = null;
    }
    // views
    @NonNull
    private final androidx.constraintlayout.widget.ConstraintLayout mboundView0;
    // listeners
    private final View.OnClickListener mCallback1;

    public ItemMainGenreCardBindingImpl(@NonNull androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        // Three slots: index 0 is the root ConstraintLayout, 1 the rounded image and 2 the name
        // text, matching the casts in the private constructor.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 3, sIncludes, sViewsWithIds));
    }
    private ItemMainGenreCardBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0
            , (com.makeramen.roundedimageview.RoundedImageView) bindings[1]
            , (android.widget.TextView) bindings[2]
            );
        // Clearing each tag removes the binding marker that was used to find the view during
        // mapping.
        this.imageView2.setTag(null);
        this.mboundView0 = (androidx.constraintlayout.widget.ConstraintLayout) bindings[0];
        this.mboundView0.setTag(null);
        this.textView.setTag(null);
        setRootTag(root);
        // listeners
        mCallback1 = new com.ralderex.aydym.generated.callback.OnClickListener(this, 1);
        // Runs after mCallback1 is assigned, because the initial-binding bit this sets is what
        // makes executeBindings attach that listener.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Overwrites rather than ORs, replacing the all-ones starting value; 0x4 alone is
                // enough to run every block in executeBindings, since both masks there include it.
                mDirtyFlags = 0x4L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            // Any set bit, including one from a setter whose pass has not run yet, means a rebind
            // is still due.
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        // Variable id 2 is item and 1 is adapter; any other id returns false so the caller learns
        // this layout has no such variable, and a value of the wrong type fails at the cast.
        boolean variableSet = true;
        // 2: item
        if (2 == variableId) {
            setItem((com.ralderex.aydym.v2.models.Genre) variable);
        }
        // 1: adapter
        else if (1 == variableId) {
            setAdapter((com.ralderex.aydym.v2.adapters.MainGenreAdapter) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    @Override
    public void setItem(@Nullable com.ralderex.aydym.v2.models.Genre Item) {
        this.mItem = Item;
        synchronized(this) {
            mDirtyFlags |= 0x1L;
        }
        // Listeners for property 2 hear of the change before the rebind is scheduled.
        notifyPropertyChanged(2);
        super.requestRebind();
    }
    @Override
    public void setAdapter(@Nullable com.ralderex.aydym.v2.adapters.MainGenreAdapter Adapter) {
        this.mAdapter = Adapter;
        synchronized(this) {
            // Bit 0x2 alone changes no view in executeBindings; the adapter matters only when a
            // click arrives, and it is read then.
            mDirtyFlags |= 0x2L;
        }
        notifyPropertyChanged(1);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // Always false: the item is not watched for internal field changes, so only the setters
        // cause a rebind.
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized(this) {
            // Snapshot and clear under the lock, so a setter that runs during this pass sets a
            // fresh bit for the next pass instead of being lost.
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        com.ralderex.aydym.v2.models.Genre item = mItem;
        com.ralderex.aydym.v2.adapters.MainGenreAdapter adapter = mAdapter;
        String androidXDatabindingViewDataBindingSafeUnboxItemImageUrl = null;
        java.lang.String androidXDatabindingViewDataBindingSafeUnboxItemName = null;

        // Mask 0x5 means item changed or initial binding. After setItem alone the flags are 0x1:
        // 0x1 & 0x5 is non-zero, so the image and name refresh, while 0x1 & 0x4 is zero, so the
        // listener is not attached again. A null item gives null for both the URL and the name.
        if ((dirtyFlags & 0x5L) != 0) {
                    // read item.imageUrl
                    androidXDatabindingViewDataBindingSafeUnboxItemImageUrl = (item!=null) ? item.getImageUrl() : null;
                    // read item.name
                    androidXDatabindingViewDataBindingSafeUnboxItemName = (item!=null) ? item.getName() : null;
        }
        if ((dirtyFlags & 0x5L) != 0) {
            com.ralderex.aydym.v2.models.Album.setBackgroundImage(this.imageView2, androidXDatabindingViewDataBindingSafeUnboxItemImageUrl);
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.textView, androidXDatabindingViewDataBindingSafeUnboxItemName);
        }
        if ((dirtyFlags & 0x4L) != 0) {
            // Attached only on the initial pass; the listener object never changes, so later
            // passes leave it in place.
            this.mboundView0.setOnClickListener(mCallback1);
        }
    }
    // callback impls
    @Override
    public final void _internalCallbackOnClick(int sourceId , android.view.View callbackArg_0) {
        // item
        com.ralderex.aydym.v2.models.Genre item = mItem;
        // adapter
        com.ralderex.aydym.v2.adapters.MainGenreAdapter adapter = mAdapter;
        // adapter != null
        boolean adapterJavaLangObjectNull = false;

        // With a null adapter the click does nothing; a null item is still passed when an adapter
        // is set.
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
