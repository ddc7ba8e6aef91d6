/*
 * Dagger members injector for ItemListFragment. injectMembers takes a CompositeSubscription from
 * the provider and stores it in the fragment's package-private field through the static helper.
 * Whether each call gets a new instance depends on the binding's scope in the component.
 */
package com.ralderex.aydym.v2.tv.fragment;

import dagger.MembersInjector;

import javax.inject.Provider;

import rx.subscriptions.CompositeSubscription;

public final class ItemListFragment_MembersInjector implements MembersInjector<ItemListFragment> {
    private final Provider<CompositeSubscription> mCompositeSubscriptionProvider;

    public ItemListFragment_MembersInjector(Provider<CompositeSubscription> mCompositeSubscriptionProvider) {
        this.mCompositeSubscriptionProvider = mCompositeSubscriptionProvider;
    }

    public static MembersInjector<ItemListFragment> create(Provider<CompositeSubscription> mCompositeSubscriptionProvider) {
        return new ItemListFragment_MembersInjector(mCompositeSubscriptionProvider);
    }

    @Override
    public void injectMembers(ItemListFragment instance) {
        injectMCompositeSubscription(instance, mCompositeSubscriptionProvider.get());
    }

    public static void injectMCompositeSubscription(ItemListFragment instance, CompositeSubscription mCompositeSubscription) {
        instance.mCompositeSubscription = mCompositeSubscription;
    }
}
