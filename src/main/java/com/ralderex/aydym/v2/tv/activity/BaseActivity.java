/*
 * Builds one Dagger ActivityComponent per activity instance, each with its own new
 * ApplicationModule, and hands the same component to every later caller of this activity.
 */
package com.ralderex.aydym.v2.tv.activity;

import android.app.Activity;

import com.ralderex.aydym.v2.tv.injection.component.ActivityComponent;
import com.ralderex.aydym.v2.tv.injection.component.DaggerActivityComponent;
import com.ralderex.aydym.v2.tv.injection.module.ApplicationModule;

/**
 * Host of the TV fragments that inject themselves (MainFragment, ItemListFragment).
 */
public class BaseActivity extends Activity {

    private ActivityComponent mActivityComponent;

    public ActivityComponent getActivityComponent() {
        // Built on first request only; the null check is the only guard, with no locking.
        if (mActivityComponent == null) {
            mActivityComponent = DaggerActivityComponent.builder()
                    .applicationModule(new ApplicationModule())
                    .build();
        }
        return mActivityComponent;
    }
}
