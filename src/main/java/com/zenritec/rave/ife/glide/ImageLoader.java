/*
 * Wraps Glide requests that load a URL into an ImageView in several styles: fit-center with
 * fade-in and an optional square size, center-crop with cross-fade and an optional placeholder,
 * and center-crop or fit-center loads directly into the view. Loads that report progress or take a
 * callback go through a ProgressImageTarget, which Glide notifies on start, success and failure.
 * Requests built on the application context are not bound to an activity's lifecycle, while those
 * built on the view's context are.
 */
package com.zenritec.rave.ife.glide;

import android.graphics.drawable.Drawable;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.bumptech.glide.DrawableRequestBuilder;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

public class ImageLoader {

    private static Target toTarget(ProgressImageTarget progressImageTarget) {
        return progressImageTarget;
    }

    /**
     * Passes -1 for no size override and no callback.
     */
    public static ProgressImageTarget loadImage(String url, ImageView dst, ProgressBar progressBar) {
        return loadImageSized(url, dst, progressBar, -1, null);
    }

    public static ProgressImageTarget loadImageCallback(String url, ImageView dst, ProgressBar progressBar, ProgressImageTarget.Callback callback) {
        return loadImageSized(url, dst, progressBar, -1, callback);
    }

    /**
     * The target is returned even when dst is null; then no request starts and the target never
     * receives events.
     */
    public static ProgressImageTarget loadImageSized(String url, ImageView dst, ProgressBar progressBar, int sizePx, ProgressImageTarget.Callback callback) {
        ProgressImageTarget progressImageTarget = new ProgressImageTarget(dst, progressBar);
        if (callback != null) {
            progressImageTarget.setCallback(callback);
        }

        Target target = toTarget(progressImageTarget);
        if (dst != null) {
            DrawableRequestBuilder<String> request = Glide.with(dst.getContext().getApplicationContext())
                    .load(url);

            request.animate(android.R.anim.fade_in);

            // -1 keeps Glide's own sizing; any other value forces a square decode, e.g. 200
            // requests 200 x 200 pixels.
            if (sizePx != -1) {
                request.override(sizePx, sizePx);
            }

            request.fitCenter().into(target);
        }
        return progressImageTarget;
    }
    /**
     * Shows the placeholder while loading and keeps the downloaded source data in the disk cache,
     * so later loads of the same URL need not download it again.
     */
    public static void loadPlaceholderImage(ImageView dst, Drawable placeholder, String url, ProgressImageTarget.Callback callback) {
        ProgressImageTarget progressImageTarget = new ProgressImageTarget(dst, null);
        if (callback != null) {
            progressImageTarget.setCallback(callback);
        }
        Target target =  toTarget(progressImageTarget);

        Glide.with(dst.getContext())
                .load(url)
                .crossFade()
                .placeholder(placeholder)
                .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                .centerCrop()
                .into(target);
    }

    /**
     * Loads straight into the view, so there is no progress bar or callback.
     */
    public static void loadFadeImage(ImageView dst, String url) {
        if (dst != null) {
            DrawableRequestBuilder request = Glide.with(dst.getContext().getApplicationContext())
                    .load(url)
                    .diskCacheStrategy(DiskCacheStrategy.SOURCE);

            request.animate(android.R.anim.fade_in);
            request.fitCenter().into(dst);
        }
    }
    /**
     * Like loadPlaceholderImage but without a placeholder or an explicit disk cache strategy.
     */
    public static void loadFadeCallbackImage(ImageView dst, String url, ProgressImageTarget.Callback callback) {
        ProgressImageTarget progressImageTarget = new ProgressImageTarget(dst, null);
        if (callback != null) {
            progressImageTarget.setCallback(callback);
        }

        Target target = toTarget(progressImageTarget);

        Glide.with(dst.getContext())
                .load(url)
                .crossFade()
                .centerCrop()
                .into(target);
    }

    /**
     * Center-crop fills the whole view, which suits the branding backgrounds that BrandingHelper
     * loads through it; null views are ignored.
     */
    public static void loadCroppedImage(ImageView dst, String url) {
        if (dst != null) {
            DrawableRequestBuilder request = Glide.with(dst.getContext().getApplicationContext()).load(url).diskCacheStrategy(DiskCacheStrategy.SOURCE);

            request.animate(android.R.anim.fade_in);
            request.centerCrop().into(dst);
        }
    }

}
