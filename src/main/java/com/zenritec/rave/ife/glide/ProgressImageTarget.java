package com.zenritec.rave.ife.glide;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.bumptech.glide.g.b.c;

/**
 * Wraps an image view target to toggle an optional progress bar and notify an optional callback.
 */
public class ProgressImageTarget extends c {

    private ProgressBar progressBar;
    private Callback callback;

    public ProgressImageTarget(ImageView dstView, ProgressBar progressBar) {
        super(dstView);
        this.progressBar = progressBar;
    }

    @Override
    public void a(Drawable resource, com.bumptech.glide.g.a.c<? super Drawable> glideAnimation) {
        super.a(resource, glideAnimation);

        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }

        if (callback != null) {
            callback.onSuccess(resource);
        }
        // Cleared after success or failure so onSuccess or onFailure runs at most once. Reuse
        // needs a new setCallback.
        callback = null;
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    @Override
    public void a(Exception exception, Drawable errorDrawable) {
        super.a(exception, errorDrawable);

        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }
        if (callback != null) {
            callback.onFailure();
        }
        callback = null;
    }

    @Override
    public void c(Drawable placeholder) {
        super.c(placeholder);

        if (progressBar != null) {
            progressBar.setVisibility(View.VISIBLE);
        }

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
