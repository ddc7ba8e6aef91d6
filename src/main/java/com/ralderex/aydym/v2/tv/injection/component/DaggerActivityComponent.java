/*
 * Implements ActivityComponent. A Builder takes an optional ApplicationModule and creates a
 * default one when none is given. Each inject call sets the fragment's composite-subscription
 * field through that fragment's members injector. The module lives as long as the component, but
 * every inject calls the provider again, so each fragment gets its own CompositeSubscription.
 */
package com.ralderex.aydym.v2.tv.injection.component;

import com.ralderex.aydym.v2.tv.fragment.ItemListFragment;
import com.ralderex.aydym.v2.tv.fragment.ItemListFragment_MembersInjector;
import com.ralderex.aydym.v2.tv.fragment.MainFragment;
import com.ralderex.aydym.v2.tv.fragment.MainFragment_MembersInjector;
import com.ralderex.aydym.v2.tv.injection.module.ApplicationModule;
import com.ralderex.aydym.v2.tv.injection.module.ApplicationModule_ProvideCompositeSubscriptionFactory;

import dagger.internal.Preconditions;

/**
 * Written by hand in the form Dagger 2.28.3 generates for ActivityComponent (no annotation
 * processor runs in this build). The Bus binding has no consumer, so it gets no code here.
 */
@SuppressWarnings({"unchecked", "rawtypes"})
public final class DaggerActivityComponent implements ActivityComponent {
  // The one module instance behind every injection of this component.
  private final ApplicationModule applicationModule;

  private DaggerActivityComponent(ApplicationModule applicationModuleParam) {
    this.applicationModule = applicationModuleParam;
  }

  public static Builder builder() {
    return new Builder();
  }

  @Override
  public void inject(MainFragment mainFragment) {
    injectMainFragment(mainFragment);
  }

  @Override
  public void inject(ItemListFragment itemListFragment) {
    injectItemListFragment(itemListFragment);
  }

  private MainFragment injectMainFragment(MainFragment instance) {
    // Nothing is cached here, so this call and the one for ItemListFragment each receive a
    // separate, new subscription.
    MainFragment_MembersInjector.injectMCompositeSubscription(instance, ApplicationModule_ProvideCompositeSubscriptionFactory.provideCompositeSubscription(applicationModule));
    return instance;
  }

  private ItemListFragment injectItemListFragment(ItemListFragment instance) {
    ItemListFragment_MembersInjector.injectMCompositeSubscription(instance, ApplicationModule_ProvideCompositeSubscriptionFactory.provideCompositeSubscription(applicationModule));
    return instance;
  }

  public static final class Builder {
    private ApplicationModule applicationModule;

    private Builder() {
    }

    public Builder applicationModule(ApplicationModule applicationModule) {
      // A null module fails right here, not later at build time.
      this.applicationModule = Preconditions.checkNotNull(applicationModule);
      return this;
    }

    public ActivityComponent build() {
      // With no module supplied, build makes one with the no-argument constructor, so
      // builder().build() works by itself.
      if (applicationModule == null) {
        this.applicationModule = new ApplicationModule();
      }
      return new DaggerActivityComponent(applicationModule);
    }
  }
}
