package com.ralderex.aydym.v2.tv.injection.module;

import com.squareup.otto.Bus;

import dagger.Module;
import dagger.Provides;

import rx.subscriptions.CompositeSubscription;

/**
 * Unscoped: every injection gets a new CompositeSubscription, because each fragment unsubscribes
 * its own in onDestroy and an unsubscribed composite cannot be reused.
 */
@Module
public class ApplicationModule {

    private final Bus eventBus = new Bus();

    @Provides
    CompositeSubscription provideCompositeSubscription() {
        return new CompositeSubscription();
    }

    @Provides
    Bus provideEventBus() {
        return eventBus;
    }
}
