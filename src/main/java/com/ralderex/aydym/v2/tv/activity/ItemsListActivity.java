package com.ralderex.aydym.v2.tv.activity;

import android.os.Bundle;

import com.ralderex.aydym.v2.tv.fragment.ItemListFragment;

/**
 * Grid of one kind of card. ItemListFragment reads the extras "type", "title" and "params" from
 * this activity's intent.
 */
public class ItemsListActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .replace(android.R.id.content, ItemListFragment.newInstance())
                    .commit();
        }
    }
}
