package com.zenritec.rave.ife.glide;

import android.graphics.drawable.Drawable;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.bumptech.glide.c_2;
import com.bumptech.glide.g.b.j;
import com.bumptech.glide.g_2;
import com.bumptech.glide.load.b.b_2;

/**
 * Every load fades in. loadImageSized, loadFadeImage and loadCroppedImage start no request when
 * dst is null.
 */
public class ImageLoader {

    /**
     * Returns the same object under the raw target type so it can be passed to the request.
     */
    private static <Z> j<Z> toTarget(ProgressImageTarget progressImageTarget) {
        return progressImageTarget;
    }

    public static ProgressImageTarget loadImage(String url, ImageView dst, ProgressBar progressBar) {
        return loadImageSized(url, dst, progressBar, -1, null);
    }

    public static ProgressImageTarget loadImageCallback(String url, ImageView dst, ProgressBar progressBar, ProgressImageTarget.Callback callback) {
        return loadImageSized(url, dst, progressBar, -1, callback);
    }

    /**
     * sizePx -1 means no size override. The target is returned even when dst is null; then no
     * request starts and the callback never runs.
     */
    public static ProgressImageTarget loadImageSized(String url, ImageView dst, ProgressBar progressBar, int sizePx, ProgressImageTarget.Callback callback) {
        ProgressImageTarget progressImageTarget = new ProgressImageTarget(dst, progressBar);
        if (callback != null) {
            progressImageTarget.setCallback(callback);
        }

        j target = toTarget(progressImageTarget);
        if (dst != null) {
            c_2<String> request = g_2.b(dst.getContext().getApplicationContext())
                    .a(url);

            request.a(android.R.anim.fade_in);

            if (sizePx != -1) {
                request.b(sizePx);
            }

            request.a().a(target);
        }
        return progressImageTarget;
    }
    public static void loadPlaceholderImage(ImageView dst, Drawable placeholder, String url, ProgressImageTarget.Callback callback) {
        ProgressImageTarget progressImageTarget = new ProgressImageTarget(dst, null);
        if (callback != null) {
            progressImageTarget.setCallback(callback);
        }
        j target =  toTarget(progressImageTarget);

        // Uses the view's own context, while loadImageSized, loadFadeImage and loadCroppedImage
        // use the application context.
        g_2.b(dst.getContext())
                .a(url)
                .d()
                .a(placeholder)
                .a(b_2.SOURCE)
                .b()
                .a(target);
    }

    public static void loadFadeImage(ImageView dst, String url) {
        if (dst != null) {
            c_2 request = g_2.b(dst.getContext().getApplicationContext())
                    .a(url)
                    .a(b_2.SOURCE);

            request.a(android.R.anim.fade_in);
            request.a().a(dst);
        }
    }
    public static void loadFadeCallbackImage(ImageView dst, String url, ProgressImageTarget.Callback callback) {
        ProgressImageTarget progressImageTarget = new ProgressImageTarget(dst, null);
        if (callback != null) {
            progressImageTarget.setCallback(callback);
        }

        j target = toTarget(progressImageTarget);

        g_2.b(dst.getContext())
                .a(url)
                .d()
                .b()
                .a(target);
    }

    public static void loadCroppedImage(ImageView dst, String url) {
        if (dst != null) {
            c_2 request = g_2.b(dst.getContext().getApplicationContext()).a(url).a(b_2.SOURCE);

            request.a(android.R.anim.fade_in);
            request.b().a(dst);
        }
    }

}
