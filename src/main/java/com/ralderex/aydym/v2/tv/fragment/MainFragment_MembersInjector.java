/*
 * Puts a CompositeSubscription from the provider into MainFragment's package-private field.
 * injectMembers fetches a value from the provider on each call, and the static
 * injectMCompositeSubscription assigns it directly, so the field cannot be private. create simply
 * wraps the given provider in a new injector.
 */
package com.ralderex.aydym.v2.tv.fragment;

import dagger.MembersInjector;

import javax.inject.Provider;

import rx.subscriptions.CompositeSubscription;

public final class MainFragment_MembersInjector implements MembersInjector<MainFragment> {
  private final Provider<CompositeSubscription> mCompositeSubscriptionProvider;

  public MainFragment_MembersInjector(
      Provider<CompositeSubscription> mCompositeSubscriptionProvider) {
    this.mCompositeSubscriptionProvider = mCompositeSubscriptionProvider;
  }

  public static MembersInjector<MainFragment> create(
      Provider<CompositeSubscription> mCompositeSubscriptionProvider) {
    return new MainFragment_MembersInjector(mCompositeSubscriptionProvider);
  }

  @Override
  public void injectMembers(MainFragment instance) {
    injectMCompositeSubscription(instance, mCompositeSubscriptionProvider.get());
  }

  public static void injectMCompositeSubscription(MainFragment instance,
      CompositeSubscription mCompositeSubscription) {
    instance.mCompositeSubscription = mCompositeSubscription;
  }
}
