package com.ralderex.aydym.v2.tv.activity;

import android.os.Bundle;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.leanback.app.ErrorSupportFragment;

import com.ralderex.aydym.R;

/**
 * Error screen of the TV part; its button closes it.
 */
public class BrowseErrorActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Replaced on every create: the fragment keeps its texts and listener only in fields, so a
        // restored copy would come back empty.
        ErrorSupportFragment errorFragment = new ErrorSupportFragment();
        errorFragment.setTitle(getString(R.string.app_name));
        errorFragment.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.lb_ic_sad_cloud));
        errorFragment.setMessage(getString(R.string.error_page_desc));
        errorFragment.setDefaultBackground(true);
        errorFragment.setButtonText(getString(R.string.ok));
        errorFragment.setButtonClickListener(v -> finish());
        getSupportFragmentManager().beginTransaction()
                .replace(android.R.id.content, errorFragment)
                .commit();
    }
}
