/*
 * Dagger component built on ApplicationModule that fills the injected fields of the main and
 * item-list fragments.
 */
package com.ralderex.aydym.v2.tv.injection.component;

import com.ralderex.aydym.v2.tv.fragment.ItemListFragment;
import com.ralderex.aydym.v2.tv.fragment.MainFragment;
import com.ralderex.aydym.v2.tv.injection.module.ApplicationModule;

import dagger.Component;

@Component(modules = ApplicationModule.class)
public interface ActivityComponent {

    void inject(MainFragment mainFragment);

    void inject(ItemListFragment itemListFragment);
}
