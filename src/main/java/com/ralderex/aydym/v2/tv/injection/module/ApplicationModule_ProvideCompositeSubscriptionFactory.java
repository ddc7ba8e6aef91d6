/*
 * Supplies a CompositeSubscription to Dagger by delegating to the ApplicationModule passed in at
 * construction. Each get() call runs through the static provideCompositeSubscription, which calls
 * the module's method every time. A null return is rejected with a NullPointerException carrying
 * the message shown, so callers of this factory never receive null.
 */
package com.ralderex.aydym.v2.tv.injection.module;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import rx.subscriptions.CompositeSubscription;

public final class ApplicationModule_ProvideCompositeSubscriptionFactory implements Factory<CompositeSubscription> {
  private final ApplicationModule module;

  public ApplicationModule_ProvideCompositeSubscriptionFactory(ApplicationModule module) {
    this.module = module;
  }

  @Override
  public CompositeSubscription get() {
    return provideCompositeSubscription(module);
  }

  public static ApplicationModule_ProvideCompositeSubscriptionFactory create(ApplicationModule module) {
    return new ApplicationModule_ProvideCompositeSubscriptionFactory(module);
  }

  public static CompositeSubscription provideCompositeSubscription(ApplicationModule instance) {
    return Preconditions.checkNotNull(instance.provideCompositeSubscription(), "Cannot return null from a non-@Nullable @Provides method");
  }
}
