/*
 * Implements the dashboard row binding. Setters mark the item (0x1) or adapter (0x2) dirty and
 * request a rebind, and invalidateAll marks the initial binding (0x4). executeBindings computes
 * the title text, title visibility and arrow visibility from the item and applies them. The title
 * area's click calls the adapter's onClickAll with the current item. During a pass the local copy
 * of the flags also gains bits 0x8 through 0x1000 recording which side of each condition was
 * taken; those bits are never written back to mDirtyFlags.
 */
package com.ralderex.aydym.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralderex.aydym.R;

public class ItemMainVerticalBindingImpl extends ItemMainVerticalBinding implements com.ralderex.aydym.generated.callback.OnClickListener.Listener {

    @Nullable
    private static final androidx.databinding.ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        // The recycler view has an id but no expression, so it is registered by id at slot 4; all
        // other views are found by tag.
        sViewsWithIds = new android.util.SparseIntArray();
        sViewsWithIds.put(R.id.horizontal_recycler_view, 4);
    }
    // views
    @NonNull
    private final androidx.constraintlayout.widget.ConstraintLayout mboundView0;
    @NonNull
    private final androidx.appcompat.widget.AppCompatImageView mboundView3;
    // listeners
    private final View.OnClickListener mCallback3;

    public ItemMainVerticalBindingImpl(@NonNull androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        // Five slots: 0 the root, 1 the title layout, 2 the title, 3 the arrow image and 4 the
        // recycler view.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 5, sIncludes, sViewsWithIds));
    }
    @SuppressWarnings({"UnusedDeclaration", "deprecation"})
    private ItemMainVerticalBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0
            , (androidx.recyclerview.widget.RecyclerView) bindings[4]
            , (com.elyeproj.loaderviewlibrary.LoaderTextView) bindings[2]
            , (android.widget.FrameLayout) bindings[1]
            );
        this.mboundView0 = (androidx.constraintlayout.widget.ConstraintLayout) bindings[0];
        this.mboundView0.setTag(null);
        this.mboundView3 = (androidx.appcompat.widget.AppCompatImageView) bindings[3];
        this.mboundView3.setTag(null);
        this.title.setTag(null);
        this.titleLayout.setTag(null);
        setRootTag(root);
        // listeners
        mCallback3 = new com.ralderex.aydym.generated.callback.OnClickListener(this, 1);
        // Follows the creation of mCallback3, which the initial pass attaches to the title layout.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Replacing the all-ones start with 0x4 makes the first pass run every block,
                // since the item mask 0x5 includes it.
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
        // Variable id 2 is item and 1 is adapter; any other id returns false, and a value of the
        // wrong type throws at the cast.
        boolean variableSet = true;
        // 2: item
        if (2 == variableId) {
            setItem((com.ralderex.aydym.v2.models.DashboardItem) variable);
        }
        // 1: adapter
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
        this.mAdapter = Adapter;
        synchronized(this) {
            // The adapter bit alone triggers no view change; clicks read mAdapter when they
            // happen.
            mDirtyFlags |= 0x2L;
        }
        notifyPropertyChanged(1);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // Always false, so changes inside the item show up only after setItem is called again.
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized(this) {
            // Snapshot and clear under the lock so bits set by a concurrent setter survive for the
            // next pass.
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        com.ralderex.aydym.v2.models.DashboardItem item = mItem;
        com.ralderex.aydym.v2.adapters.MainVerticalAdapter adapter = mAdapter;
        // Starting values serve a pass where the item was not touched; the blocks below only run
        // when 0x5 is set.
        int arrowVisibility = android.view.View.GONE;
        java.lang.String titleText = null;
        boolean titleShown = false;
        boolean itemShowAllArrow = false;
        java.lang.String itemLocaleTitle = null;
        boolean itemLocaleTitleJavaLangObjectNull = false;
        int titleVisibility = 0;
        boolean itemLoaded = false;

        // A null item leaves showAllArrow false and localeTitle null, so both the title and the
        // arrow end up GONE with empty text.
        if ((dirtyFlags & 0x5L) != 0) {
            if (item != null) {
                // read item.showAllArrow
                itemShowAllArrow = item.isShowAllArrow();
                // read item.localeTitle
                itemLocaleTitle = item.getLocaleTitle();
            }
            if (itemShowAllArrow) {
                    // 0x1000 both records the arrow branch and lets the isLoaded read below
                    // proceed.
                    dirtyFlags |= 0x1000L;
            }
            else {
                    dirtyFlags |= 0x800L;
            }
            // read item.localeTitle != null
            itemLocaleTitleJavaLangObjectNull = (itemLocaleTitle) != (null);
            if (itemLocaleTitleJavaLangObjectNull) {
                    // 0x10 records a non-null title and likewise allows isLoaded to be read.
                    dirtyFlags |= 0x10L | 0x40L;
            }
            else {
                    dirtyFlags |= 0x8L | 0x20L;
            }
            // read item.localeTitle != null ? View.VISIBLE : View.GONE
            titleVisibility = (itemLocaleTitleJavaLangObjectNull) ? (android.view.View.VISIBLE) : (android.view.View.GONE);
        }
        // item.isLoaded() is only read when the title or the arrow may be shown
        if ((dirtyFlags & 0x1010L) != 0 && item != null) {
                // read item.isLoaded()
                itemLoaded = item.isLoaded();
        }
        // If neither 0x1000 nor 0x10 was set, itemLoaded stays false, which changes nothing
        // because both conditions already fail. Example: localeTitle "Pop", showAllArrow true and
        // isLoaded false give empty title text and a GONE arrow, while the title stays VISIBLE.
        // With isLoaded true the text becomes "Pop" and the arrow becomes VISIBLE.
        if ((dirtyFlags & 0x5L) != 0) {
            titleShown = itemLocaleTitleJavaLangObjectNull && itemLoaded;
            if (titleShown) {
                    dirtyFlags |= 0x400L;
            }
            else {
                    dirtyFlags |= 0x200L;
            }
            boolean arrowShown = itemShowAllArrow && itemLoaded;
            if (arrowShown) {
                    dirtyFlags |= 0x100L;
            }
            else {
                    dirtyFlags |= 0x80L;
            }
            // read item.showAllArrow && item.isLoaded() ? View.VISIBLE : View.GONE
            arrowVisibility = (arrowShown) ? (android.view.View.VISIBLE) : (android.view.View.GONE);
            // read item.localeTitle != null && item.isLoaded() ? item.localeTitle : ""
            titleText = (titleShown) ? (itemLocaleTitle) : ("");
        }
        if ((dirtyFlags & 0x5L) != 0) {
            this.mboundView3.setVisibility(arrowVisibility);
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.title, titleText);
            // Title visibility depends only on localeTitle being non-null, not on isLoaded, unlike
            // the text and the arrow.
            this.title.setVisibility(titleVisibility);
        }
        if ((dirtyFlags & 0x4L) != 0) {
            // The click target is the title layout, not the root, and it is attached once on the
            // initial pass.
            this.titleLayout.setOnClickListener(mCallback3);
        }
    }
    // callback impls
    @Override
    public final void _internalCallbackOnClick(int sourceId , android.view.View callbackArg_0) {
        // item
        com.ralderex.aydym.v2.models.DashboardItem item = mItem;
        // adapter
        com.ralderex.aydym.v2.adapters.MainVerticalAdapter adapter = mAdapter;
        // adapter != null
        boolean adapterJavaLangObjectNull = false;

        adapterJavaLangObjectNull = (adapter) != (null);
        if (adapterJavaLangObjectNull) {
            // onClickAll runs only when an adapter is set, and the item it receives may be null.
            adapter.onClickAll(item);
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
    /* flag mapping
        flag 0 (0x1L): item
        flag 1 (0x2L): adapter
        flag 2 (0x4L): initial binding
        flag 3 (0x8L), flag 5 (0x20L): item.localeTitle == null
        flag 4 (0x10L), flag 6 (0x40L): item.localeTitle != null
        flag 7 (0x80L): arrow hidden
        flag 8 (0x100L): item.showAllArrow && item.isLoaded()
        flag 9 (0x200L): title text empty
        flag 10 (0x400L): item.localeTitle != null && item.isLoaded()
        flag 11 (0x800L): !item.showAllArrow
        flag 12 (0x1000L): item.showAllArrow
    flag mapping end*/
}
