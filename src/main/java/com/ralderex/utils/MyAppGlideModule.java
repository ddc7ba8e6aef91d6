package com.ralderex.utils;

import com.bumptech.glide.annotation.GlideModule;
import com.bumptech.glide.module.AppGlideModule;

/**
 * The app's Glide module. Its annotation makes Glide's compiler generate GlideApp, GlideRequests,
 * GlideRequest and GlideOptions in this package.
 */
@GlideModule
public final class MyAppGlideModule extends AppGlideModule {
}
