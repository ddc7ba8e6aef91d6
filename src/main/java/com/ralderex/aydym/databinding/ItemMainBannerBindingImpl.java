/*
 * Binds a banner image: the Banner's URL and its isGif flag are handed together to
 * Banner.setBackgroundImage for the single ImageView, which is also the layout root. A tap on that
 * view calls the adapter's onClickBanner. Setters mark bits in mDirtyFlags under the object lock
 * and request a rebind, and executeBindings clears those bits and applies only the matching
 * updates.
 */
package com.ralderex.aydym.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralderex.aydym.generated.callback.OnClickListener;

public class ItemMainBannerBindingImpl extends ItemMainBannerBinding implements OnClickListener.Listener {

    @Nullable
    private static final androidx.databinding.ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        sViewsWithIds = null;
    }
    /**
     * Created once with id 1, which returns as sourceId; the handler does not check it.
     */
    @Nullable
    private final android.view.View.OnClickListener mCallback2;

    public ItemMainBannerBindingImpl(@NonNull androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        // One slot: index 0 is the ImageView, which is the root itself.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 1, sIncludes, sViewsWithIds));
    }
    private ItemMainBannerBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0
            , (android.widget.ImageView) bindings[0]
            );
        this.imageView.setTag(null);
        setRootTag(root);
        // listeners
        mCallback2 = new OnClickListener(this, 1);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // 0x4 matches both the listener mask 0x4 and the image mask 0x5, so the
                // constructor's call triggers a full first pass.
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
            // A wrong type for id 2 or 1 throws ClassCastException. Other ids leave everything
            // unchanged and return false.
            setItem((com.ralderex.aydym.v2.models.Banner) variable);
        }
        else if (1 == variableId) {
            setAdapter((com.ralderex.aydym.v2.adapters.BannerAdapter) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    @Override
    public void setItem(@Nullable com.ralderex.aydym.v2.models.Banner Item) {
        this.mItem = Item;
        synchronized(this) {
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(2);
        super.requestRebind();
    }
    @Override
    public void setAdapter(@Nullable com.ralderex.aydym.v2.adapters.BannerAdapter Adapter) {
        this.mAdapter = Adapter;
        synchronized(this) {
            // 0x2 is in neither mask, so a new adapter changes no view; the tap handler reads it
            // when needed.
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
            // Reading and resetting together under the lock keeps bits set by a concurrent setter
            // for the next pass.
            mDirtyFlags = 0;
        }
        com.ralderex.aydym.v2.models.Banner item = mItem;
        java.lang.String stringItemBannerUrl = null;
        boolean itemIsGif = false;
        com.ralderex.aydym.v2.adapters.BannerAdapter adapter = mAdapter;

        if ((dirtyFlags & 0x5L) != 0) {


                // With a null item the URL stays null and isGif stays false, and those are what
                // setBackgroundImage receives.
                if (item != null) {
                    // read item.bannerUrl
                    stringItemBannerUrl = item.getBannerUrl();
                    // read item.isGif
                    itemIsGif = item.isGif();
                }
        }
        // The listener only needs setting on a full pass. With flags 0x1 from setItem, 0x1 & 0x4
        // is 0, so this step is skipped.
        if ((dirtyFlags & 0x4L) != 0) {

            this.imageView.setOnClickListener(mCallback2);
        }
        if ((dirtyFlags & 0x5L) != 0) {

            // The URL and the GIF flag are read from the same item in the same pass, so they
            // describe the same banner.
            com.ralderex.aydym.v2.models.Banner.setBackgroundImage(this.imageView, stringItemBannerUrl, itemIsGif);
        }
    }
    // callback impls
    @Override
    public final void _internalCallbackOnClick(int sourceId , android.view.View callbackArg_0) {
        // localize variables for thread safety
        // item
        com.ralderex.aydym.v2.models.Banner item = mItem;
        // adapter != null
        boolean adapterJavaLangObjectNull = false;
        // adapter
        com.ralderex.aydym.v2.adapters.BannerAdapter adapter = mAdapter;



        // With no adapter the tap is dropped, but a null item is still forwarded.
        adapterJavaLangObjectNull = (adapter) != (null);
        if (adapterJavaLangObjectNull) {


            adapter.onClickBanner(item);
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
