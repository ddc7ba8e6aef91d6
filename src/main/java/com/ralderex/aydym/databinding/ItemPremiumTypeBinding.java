/*
 * Declares the view binding for one premium plan card: four text views for the price, monthly
 * price, period and savings, plus the PremiumType and PremiumTypeAdapter bound to them. The bind
 * and inflate overloads load R.layout.item_premium_type. The overloads without a component
 * argument use DataBindingUtil's default component and forward to the ones that take it.
 * Subclasses implement setItem and setAdapter so that a new value is stored and a rebind is
 * scheduled, and the getters return the stored fields.
 */
package com.ralderex.aydym.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.ralderex.aydym.R;
import com.ralderex.aydym.v2.adapters.PremiumTypeAdapter;
import com.ralderex.aydym.v2.models.PremiumType;

public abstract class ItemPremiumTypeBinding extends androidx.databinding.ViewDataBinding {

    /**
     * Filled from the plan's price through PremiumType.setPremiumPrice in the subclass.
     */
    @NonNull
    public final android.widget.TextView paymentAmount;

    /**
     * Set directly from the plan's priceOneMoth string.
     */
    @NonNull
    public final android.widget.TextView paymentAmountPerMonth;

    /**
     * Filled from the plan's name through PremiumType.setPremiumPeriod.
     */
    @NonNull
    public final android.widget.TextView period;

    /**
     * Receives the savePercentText first, and is then passed to setPremiumSavings with
     * savePercent.
     */
    @NonNull
    public final android.widget.TextView save;

    /**
     * Plan last passed to setItem, or null. Its selected flag drives the card's stroke color in
     * the subclass.
     */
    @Bindable
    protected PremiumType mItem;

    /**
     * Adapter that receives card taps. None of its values are shown in a view.
     */
    @Bindable
    protected PremiumTypeAdapter mAdapter;

    /**
     * The views arrive from the subclass in this parameter order. _localFieldCount goes to the
     * base unchanged.
     */
    protected ItemPremiumTypeBinding(Object _bindingComponent, View _root, int _localFieldCount,
                                     TextView paymentAmount, TextView paymentAmountPerMonth, TextView period, TextView save) {
        super(_bindingComponent, _root, _localFieldCount);
        this.paymentAmount = paymentAmount;
        this.paymentAmountPerMonth = paymentAmountPerMonth;
        this.period = period;
        this.save = save;
    }

    @NonNull
    public static ItemPremiumTypeBinding bind(@NonNull View root) {
        return bind(root, DataBindingUtil.getDefaultComponent());
    }

    @Deprecated
    public static ItemPremiumTypeBinding bind(@NonNull View root,
                                              @Nullable Object component) {
        // The cast holds only for a root inflated from item_premium_type, because the base
        // resolves the binding by that layout id.
        return (ItemPremiumTypeBinding)bind(component, root, R.layout.item_premium_type);
    }

    @NonNull
    public static ItemPremiumTypeBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    public static ItemPremiumTypeBinding inflate(@NonNull LayoutInflater inflater,
                                                 @Nullable ViewGroup root, boolean attachToRoot) {
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }

    @Deprecated
    @NonNull
    public static ItemPremiumTypeBinding inflate(@NonNull LayoutInflater inflater,
                                                 @Nullable ViewGroup root, boolean attachToRoot,
                                                 @Nullable Object component) {
        // root gives the layout parameters. attachToRoot decides whether the card is also added to
        // root.
        return (ItemPremiumTypeBinding)ViewDataBinding.inflateInternal(inflater, R.layout.item_premium_type, root, attachToRoot, component);
    }

    @Deprecated
    @NonNull
    public static ItemPremiumTypeBinding inflate(@NonNull LayoutInflater inflater,
                                                 @Nullable Object component) {
        // No parent and no attachment, so no parent layout parameters are applied.
        return (ItemPremiumTypeBinding)ViewDataBinding.inflateInternal(inflater, R.layout.item_premium_type, null, false, component);
    }

    /**
     * The implementation stores the plan and schedules a refresh of the stroke and all four texts.
     */
    public abstract void setItem(@Nullable PremiumType item);

    @Nullable
    public PremiumType getItem() {
        return mItem;
    }

    /**
     * The implementation stores the adapter. No view reads from it.
     */
    public abstract void setAdapter(@Nullable PremiumTypeAdapter adapter);

    @Nullable
    public PremiumTypeAdapter getAdapter() {
        return mAdapter;
    }

}
