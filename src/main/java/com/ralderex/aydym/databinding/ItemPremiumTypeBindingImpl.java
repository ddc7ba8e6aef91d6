/*
 * Binds a PremiumType plan to a Material card and routes taps on the card to a PremiumTypeAdapter.
 * setItem and setAdapter store a value, set bit 0x1 or 0x2 and request a rebind. executeBindings
 * takes and clears the bits. When the item bit or the initial bit is set, it reads six plan
 * properties and writes them to the card's stroke and to four text views. The click listener is
 * attached on the initial bind only, and it passes the current item to the adapter.
 */
package com.ralderex.aydym.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralderex.aydym.R;

/**
 * Serves as the Listener that the card's single OnClickListener calls back into.
 */
public class ItemPremiumTypeBindingImpl extends ItemPremiumTypeBinding implements com.ralderex.aydym.generated.callback.OnClickListener.Listener {

    @Nullable
    private static final androidx.databinding.ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        // Both are null, so mapBindings gathers only the five tagged views.
        sIncludes = null;
        sViewsWithIds = null;
    }
    // views
    @NonNull
    private final com.google.android.material.card.MaterialCardView mboundView0;
    // listeners
    @Nullable
    private final android.view.View.OnClickListener mCallback23;

    public ItemPremiumTypeBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        // Five views: index 0 is the MaterialCardView root, 1 period, 2 paymentAmount, 3 save and
        // 4 paymentAmountPerMonth. The private constructor reorders them into the superclass's
        // parameter order.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 5, sIncludes, sViewsWithIds));
    }
    private ItemPremiumTypeBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0
            , (android.widget.TextView) bindings[2]
            , (android.widget.TextView) bindings[4]
            , (android.widget.TextView) bindings[1]
            , (android.widget.TextView) bindings[3]
            );
        // Tags are cleared on the root and on each text view. setRootTag then records this binding
        // on root.
        this.mboundView0 = (com.google.android.material.card.MaterialCardView) bindings[0];
        this.mboundView0.setTag(null);
        this.paymentAmount.setTag(null);
        this.paymentAmountPerMonth.setTag(null);
        this.period.setTag(null);
        this.save.setTag(null);
        setRootTag(root);
        // listeners
        mCallback23 = new com.ralderex.aydym.generated.callback.OnClickListener(this, 1);
        // Placed after the listener exists, because the first bind attaches it to the card.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Only the initial bit 0x4 is set. Mask 0x5 includes it, so the first pass fills
                // every view.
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
        // Ids 2 and 1 match the notifyPropertyChanged ids in setItem and setAdapter. Any other id
        // returns false.
        boolean variableSet = true;
        // item
        if (2 == variableId) {
            setItem((com.ralderex.aydym.v2.models.PremiumType) variable);
        }
        // adapter
        else if (1 == variableId) {
            setAdapter((com.ralderex.aydym.v2.adapters.PremiumTypeAdapter) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    @Override
    public void setItem(@Nullable com.ralderex.aydym.v2.models.PremiumType Item) {
        // The field is stored before the bit, so the rebind reads the new plan. Calling setItem
        // again with the same object after toggling its selected flag is enough to recolor the
        // stroke.
        this.mItem = Item;
        synchronized(this) {
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(2);
        super.requestRebind();
    }
    @Override
    public void setAdapter(@Nullable com.ralderex.aydym.v2.adapters.PremiumTypeAdapter Adapter) {
        this.mAdapter = Adapter;
        synchronized(this) {
            mDirtyFlags |= 0x2L;
        }
        // Bit 0x2 lies outside mask 0x5, so a new adapter alone leaves every view as it is. Taps
        // read mAdapter at click time.
        notifyPropertyChanged(1);
        super.requestRebind();
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized(this) {
            // Copying and clearing under the lock lets a setter that runs during this pass set
            // fresh bits and request another rebind.
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        com.ralderex.aydym.v2.models.PremiumType item = mItem;
        com.ralderex.aydym.v2.adapters.PremiumTypeAdapter adapter = mAdapter;
        java.lang.String itemName = null;
        int itemSelectedStrokeColor = 0;
        java.lang.String itemSavePercentTextJavaLangStringSave = null;
        java.lang.String itemPriceOneMoth = null;
        int itemSavePercent = 0;
        boolean itemSelected = false;
        java.lang.String itemPrice = null;

        if ((dirtyFlags & 0x5L) != 0) {



                // A null item leaves every string null, savePercent at 0 and selected false. The
                // card then shows no stroke and empty texts.
                if (item != null) {
                    // read item.savePercentText
                    itemSavePercentTextJavaLangStringSave = item.getSavePercentText();
                    // read item.selected
                    itemSelected = item.isSelected();
                    // read item.name
                    itemName = item.getName();
                    // read item.savePercent
                    itemSavePercent = item.getSavePercent();
                    // read item.price
                    itemPrice = item.getPrice();
                    // read item.priceOneMoth
                    itemPriceOneMoth = item.getPriceOneMoth();
                }
            if((dirtyFlags & 0x5L) != 0) {
                if(itemSelected) {
                        dirtyFlags |= 0x10L;
                }
                else {
                        dirtyFlags |= 0x8L;
                }
            }


                // read item.selected ? @color/blue_700 : 0
                itemSelectedStrokeColor = ((itemSelected) ? (getColorFromResource(mboundView0, R.color.blue_700)) : (0));
        }
        if ((dirtyFlags & 0x5L) != 0) {

            this.mboundView0.setStrokeColor(itemSelectedStrokeColor);
            // Price formatting is delegated to the static PremiumType.setPremiumPrice.
            com.ralderex.aydym.v2.models.PremiumType.setPremiumPrice(this.paymentAmount, itemPrice);
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.paymentAmountPerMonth, itemPriceOneMoth);
            com.ralderex.aydym.v2.models.PremiumType.setPremiumPeriod(this.period, itemName);
            // The plain text is written first. setPremiumSavings then receives the same view
            // together with the numeric savePercent.
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.save, itemSavePercentTextJavaLangStringSave);
            com.ralderex.aydym.v2.models.PremiumType.setPremiumSavings(this.save, itemSavePercent);
        }
        if ((dirtyFlags & 0x4L) != 0) {

            // Attached once, on the initial bind. The handler reads mItem and mAdapter on each
            // tap.
            this.mboundView0.setOnClickListener(mCallback23);
        }
    }
    @Override
    public final void _internalCallbackOnClick(int sourceId , android.view.View callbackArg_0) {
        // item
        com.ralderex.aydym.v2.models.PremiumType item = mItem;
        // adapter != null
        boolean adapterJavaLangObjectNull = false;
        // adapter
        com.ralderex.aydym.v2.adapters.PremiumTypeAdapter adapter = mAdapter;


        // adapter != null
        adapterJavaLangObjectNull = (adapter) != (null);
        // Without an adapter the tap is ignored. Otherwise the adapter receives the current plan,
        // which may be null.
        if (adapterJavaLangObjectNull) {




            adapter.onClickItem(item);
        }
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // No observable fields are bound (local field count 0), so this always returns false.
        return false;
    }

    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
    /* flag mapping
        flag 0 (0x1L): item
        flag 1 (0x2L): adapter
        flag 2 (0x4L): initial binding
        flag 3 (0x8L): !item.selected
        flag 4 (0x10L): item.selected
    flag mapping end*/
}
