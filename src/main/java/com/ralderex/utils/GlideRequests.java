/*
 * Extends Glide's RequestManager so that each way of starting a request hands back a GlideRequest
 * instead of a plain RequestBuilder. as() is the one place here that constructs a GlideRequest.
 * The other typed methods call their superclass version and cast, which holds only when that
 * version builds its request through as(). setRequestOptions makes every options object passed
 * through it a GlideOptions before it is stored, so requests created afterwards start from options
 * of that type.
 */
package com.ralderex.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import androidx.annotation.CheckResult;
import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RawRes;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.bumptech.glide.manager.Lifecycle;
import com.bumptech.glide.manager.RequestManagerTreeNode;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;

import java.io.File;
import java.net.URL;

public class GlideRequests extends RequestManager {

    /**
     * Takes the same four collaborators as RequestManager and passes them straight up; the glide
     * and context fields read by as() are the ones the superclass keeps.
     */
    public GlideRequests(@NonNull Glide glide,
                  @NonNull Lifecycle lifecycle,
                  @NonNull RequestManagerTreeNode treeNode,
                  @NonNull Context context) {
        super(glide, lifecycle, treeNode, context);
    }

  /**
   * Passes this manager together with its glide and context into the new request, so every request
   * started from this manager refers back to it.
   */
  @SuppressWarnings("checkstyle:RedundantModifier")
  @NonNull
  @Override
  public <ResourceType> GlideRequest<ResourceType> as(@NonNull Class<ResourceType> resourceClass) {
    return new GlideRequest<>(glide, this, resourceClass, context);
  }

  /**
   * synchronized is not inherited by an overriding method in Java, so it is restated here and on
   * setDefaultRequestOptions; the lock is this manager.
   */
  @SuppressWarnings("checkstyle:RedundantModifier")
  @NonNull
  @Override
  public synchronized GlideRequests applyDefaultRequestOptions(
      @NonNull RequestOptions requestOptions) {
    return (GlideRequests) super.applyDefaultRequestOptions(requestOptions);
  }

  @SuppressWarnings("checkstyle:RedundantModifier")
  @NonNull
  @Override
  public synchronized GlideRequests setDefaultRequestOptions(
      @NonNull RequestOptions requestOptions) {
    return (GlideRequests) super.setDefaultRequestOptions(requestOptions);
  }

  /**
   * The listener is typed for Object so it can observe requests of any resource type; the manager
   * itself is returned for chaining.
   */
  @SuppressWarnings("checkstyle:RedundantModifier")
  @NonNull
  @Override
  public GlideRequests addDefaultRequestListener(@NonNull RequestListener<Object> requestListener) {
    return (GlideRequests) super.addDefaultRequestListener(requestListener);
  }

  /**
   * asBitmap, asGif and asDrawable fix the resource type before any model is given; a model is
   * supplied later through the returned request's load.
   */
  @SuppressWarnings("checkstyle:RedundantModifier")
  @NonNull
  @Override
  public GlideRequest<Bitmap> asBitmap() {
    return (GlideRequest<Bitmap>) super.asBitmap();
  }

  @SuppressWarnings("checkstyle:RedundantModifier")
  @NonNull
  @Override
  public GlideRequest<GifDrawable> asGif() {
    return (GlideRequest<GifDrawable>) super.asGif();
  }

  @SuppressWarnings("checkstyle:RedundantModifier")
  @NonNull
  @Override
  public GlideRequest<Drawable> asDrawable() {
    return (GlideRequest<Drawable>) super.asDrawable();
  }

  @SuppressWarnings("checkstyle:RedundantModifier")
  @NonNull
  @Override
  public GlideRequest<Drawable> load(@Nullable Bitmap bitmap) {
    return (GlideRequest<Drawable>) super.load(bitmap);
  }

  @SuppressWarnings("checkstyle:RedundantModifier")
  @NonNull
  @Override
  public GlideRequest<Drawable> load(@Nullable Drawable drawable) {
    return (GlideRequest<Drawable>) super.load(drawable);
  }

  @SuppressWarnings("checkstyle:RedundantModifier")
  @NonNull
  @Override
  public GlideRequest<Drawable> load(@Nullable String string) {
    return (GlideRequest<Drawable>) super.load(string);
  }

  @SuppressWarnings("checkstyle:RedundantModifier")
  @NonNull
  @Override
  public GlideRequest<Drawable> load(@Nullable Uri uri) {
    return (GlideRequest<Drawable>) super.load(uri);
  }

  @SuppressWarnings("checkstyle:RedundantModifier")
  @NonNull
  @Override
  public GlideRequest<Drawable> load(@Nullable File file) {
    return (GlideRequest<Drawable>) super.load(file);
  }

  @SuppressWarnings("checkstyle:RedundantModifier")
  @NonNull
  @Override
  public GlideRequest<Drawable> load(@RawRes @DrawableRes @Nullable Integer resourceId) {
    return (GlideRequest<Drawable>) super.load(resourceId);
  }

  /**
   * Both deprecation warnings and the redundant-modifier check are suppressed because this
   * overload overrides a deprecated superclass method.
   */
  @SuppressWarnings({"deprecation", "checkstyle:RedundantModifier"})
  @Deprecated
  @NonNull
  @Override
  public GlideRequest<Drawable> load(@Nullable URL url) {
    return (GlideRequest<Drawable>) super.load(url);
  }

  @SuppressWarnings("checkstyle:RedundantModifier")
  @NonNull
  @Override
  public GlideRequest<Drawable> load(@Nullable byte[] model) {
    return (GlideRequest<Drawable>) super.load(model);
  }

  @SuppressWarnings("checkstyle:RedundantModifier")
  @NonNull
  @Override
  public GlideRequest<Drawable> load(@Nullable Object model) {
    return (GlideRequest<Drawable>) super.load(model);
  }

  @SuppressWarnings("checkstyle:RedundantModifier")
  @NonNull
  @CheckResult
  @Override
  public GlideRequest<File> downloadOnly() {
    return (GlideRequest<File>) super.downloadOnly();
  }

  /**
   * Unlike downloadOnly, this binds the model immediately and returns a File request ready to run.
   */
  @SuppressWarnings("checkstyle:RedundantModifier")
  @NonNull
  @CheckResult
  @Override
  public GlideRequest<File> download(@Nullable Object model) {
    return (GlideRequest<File>) super.download(model);
  }

  /**
   * Like asBitmap and asGif, this fixes the result type, here File, before any model is given.
   */
  @SuppressWarnings("checkstyle:RedundantModifier")
  @NonNull
  @CheckResult
  @Override
  public GlideRequest<File> asFile() {
    return (GlideRequest<File>) super.asFile();
  }

  // Wraps plain RequestOptions in GlideOptions so generated options stay available.
  @SuppressWarnings("checkstyle:RedundantModifier")
  @Override
  protected void setRequestOptions(@NonNull RequestOptions toSet) {
    // An instance that is already GlideOptions is stored as-is, with no extra wrapping.
    if (toSet instanceof GlideOptions) {
      super.setRequestOptions(toSet);
    } else {
      // Otherwise a default GlideOptions gets toSet's settings layered on with apply, so what is
      // stored is a GlideOptions whatever type the caller passed.
      super.setRequestOptions(new GlideOptions().apply(toSet));
    }
  }
}
