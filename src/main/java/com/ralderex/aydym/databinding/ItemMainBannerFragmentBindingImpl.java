/*
 * Binds a dashboard section header: the DashboardItem's locale title drives a loader text view,
 * while the image slider is only looked up by id and never bound. The view is visible whenever the
 * title is non-null, but it shows the title only once item.isLoaded() is true, and empty text
 * before that. setItem sets bit 0x1 and requests a rebind. executeBindings clears the flags under
 * the lock and derives visibility, then showTitle, then the text, each step feeding the next.
 */
package com.ralderex.aydym.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralderex.aydym.R;

public class ItemMainBannerFragmentBindingImpl extends ItemMainBannerFragmentBinding {

    @Nullable
    private static final androidx.databinding.ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        // The slider has an id but no binding expression, so mapBindings finds it by that id and
        // puts it in slot 2.
        sViewsWithIds = new android.util.SparseIntArray();
        sViewsWithIds.put(R.id.imageSliderMain, 2);
    }
    // views
    @NonNull
    private final androidx.constraintlayout.widget.ConstraintLayout mboundView0;

    public ItemMainBannerFragmentBindingImpl(@NonNull androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        // Three slots: 0 is the root layout, 1 the title and 2 the slider.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 3, sIncludes, sViewsWithIds));
    }
    private ItemMainBannerFragmentBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0
            , (com.smarteist.autoimageslider.SliderView) bindings[2]
            , (com.elyeproj.loaderviewlibrary.LoaderTextView) bindings[1]
            );
        // Only the views found by binding tag get their tag cleared; the slider, found by id, is
        // left alone.
        this.mboundView0 = (androidx.constraintlayout.widget.ConstraintLayout) bindings[0];
        this.mboundView0.setTag(null);
        this.title.setTag(null);
        setRootTag(root);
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
        // variable ids: 2 = item, 1 = adapter
        if (2 == variableId) {
            setItem((com.ralderex.aydym.v2.models.DashboardItem) variable);
        }
        else if (1 == variableId) {
            setAdapter((com.ralderex.aydym.v2.adapters.MainVerticalAdapter) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    @Override
    public void setItem(@Nullable com.ralderex.aydym.v2.models.DashboardItem Item) {
        this.mItem = Item;
        synchronized(this) {
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(2);
        super.requestRebind();
    }
    @Override
    public void setAdapter(@Nullable com.ralderex.aydym.v2.adapters.MainVerticalAdapter Adapter) {
        // No bit is set and no rebind is requested, and executeBindings never reads the adapter,
        // so this only changes what getAdapter returns.
        this.mAdapter = Adapter;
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
            // Taken and reset under the lock, so a setItem during this pass marks a bit for the
            // next one.
            mDirtyFlags = 0;
        }
        com.ralderex.aydym.v2.models.DashboardItem item = mItem;
        java.lang.String itemLocaleTitle = null;
        boolean itemLocaleTitleJavaLangObjectNull = false;
        boolean itemIsLoaded = false;
        boolean showTitle = false;
        int titleVisibility = 0;
        java.lang.String titleText = null;

        if ((dirtyFlags & 0x5L) != 0) {


                // A null item leaves the title null, which gives GONE and empty text below.
                if (item != null) {
                    // read item.localeTitle
                    itemLocaleTitle = item.getLocaleTitle();
                }
                // read item.localeTitle != null
                itemLocaleTitleJavaLangObjectNull = (itemLocaleTitle) != (null);
            if ((dirtyFlags & 0x5L) != 0) {
                if (itemLocaleTitleJavaLangObjectNull) {
                    // These higher bits exist only in the local copy. 0x10 records that a title
                    // exists, so isLoaded has to be read.
                    dirtyFlags |= 0x10L;
                    dirtyFlags |= 0x40L;
                }
                else {
                    dirtyFlags |= 0x8L;
                    dirtyFlags |= 0x20L;
                }
            }
                titleVisibility = ((itemLocaleTitleJavaLangObjectNull) ? (View.VISIBLE) : (View.GONE));
        }
        // isLoaded is only read when a title is present
        if ((dirtyFlags & 0x10L) != 0) {

                // Reached only when the title is non-null. Without a title, itemIsLoaded stays
                // false and isLoaded is never called.
                if (item != null) {
                    // read item.isLoaded()
                    itemIsLoaded = item.isLoaded();
                }
        }
        if ((dirtyFlags & 0x5L) != 0) {

                // Cases: a title that is present and loaded gives true; present but not loaded
                // gives false; absent gives false.
                showTitle = ((itemLocaleTitleJavaLangObjectNull) ? (itemIsLoaded) : (false));
            if ((dirtyFlags & 0x5L) != 0) {
                if (showTitle) {
                    dirtyFlags |= 0x100L;
                }
                else {
                    dirtyFlags |= 0x80L;
                }
            }
        }
        if ((dirtyFlags & 0x5L) != 0) {

                // A non-null title with isLoaded false yields a visible view with empty text. Once
                // the item is loaded and rebound, the title text appears.
                titleText = ((showTitle) ? (itemLocaleTitle) : (""));
        }
        if ((dirtyFlags & 0x5L) != 0) {

            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.title, titleText);
            // Text and visibility come from the same snapshot and are set together in one step.
            this.title.setVisibility(titleVisibility);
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
