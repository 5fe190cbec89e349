/*
 * Glide target that draws into an ImageView and mirrors the load state onto an optional progress
 * bar and an optional callback: the bar is shown and onStart fires when a load starts, and the bar
 * is hidden and onSuccess or onFailure fires when it ends.
 */
package com.zenritec.rave.ife.glide;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.DrawableImageViewTarget;

public class ProgressImageTarget extends DrawableImageViewTarget {

    private ProgressBar progressBar;
    /**
     * Cleared after the first success or failure, so a callback gets at most one final event.
     */
    private Callback callback;

    public ProgressImageTarget(ImageView dstView, ProgressBar progressBar) {
        super(dstView);
        this.progressBar = progressBar;
    }

    @Override
    public void onResourceReady(Drawable resource, GlideAnimation<? super Drawable> glideAnimation) {
        super.onResourceReady(resource, glideAnimation);

        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }

        if (callback != null) {
            callback.onSuccess(resource);
        }
        // Dropping the callback here means a later load through this target notifies no one unless
        // setCallback is called again.
        callback = null;
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    @Override
    public void onLoadFailed(Exception exception, Drawable errorDrawable) {
        super.onLoadFailed(exception, errorDrawable);

        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }
        if (callback != null) {
            callback.onFailure();
        }
        callback = null;
    }

    @Override
    public void onLoadStarted(Drawable placeholder) {
        super.onLoadStarted(placeholder);

        if (progressBar != null) {
            progressBar.setVisibility(View.VISIBLE);
        }

        // onStart does not clear the callback, and a callback set after the load has started
        // misses it.
        if (callback != null) {
            callback.onStart();
        }
    }

    public interface Callback {

        void onStart();

        void onSuccess(Drawable drawable);

        void onFailure();
    }
}
