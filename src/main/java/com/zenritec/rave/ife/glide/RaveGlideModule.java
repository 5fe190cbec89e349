package com.zenritec.rave.ife.glide;

import android.app.ActivityManager;
import android.content.Context;

import com.bumptech.glide.g_2;
import com.bumptech.glide.h_2;
import com.bumptech.glide.load.b.a.f;
import com.bumptech.glide.load.b.b.e;
import com.bumptech.glide.load.b.b.g;
import com.zenritec.rave.ife.application.App;
import app.logging.Logger;

import java.io.File;

/**
 * Disk cache lives under the files directory, which the system does not clear on low storage,
 * unlike the cache directory.
 */
public class RaveGlideModule implements com.bumptech.glide.e.a_2 {

    public static void initialize(Context context) {
        com.minoza.axdroid.library.a.a_2.a(cacheDirectory(context));
        g_2.a(context).h();
    }

    private static File cacheDirectory(Context context) {
        // Example: <filesDir>/<packageName>/cache/. initialize uses the same path.
        return new File(context.getFilesDir().getPath() + "/" + context.getPackageName() + "/cache/");
    }

    @Override
    public void a(Context context, g_2 glide) {

    }

    @Override
    public void a(final Context context, h_2 builder) {
        //You can apply configuration options to the GlideBuilder here.
        Logger.info("Glide options applied");

        /**
         * Use a custom disk cache size.
         */
        final int diskCacheSizeBytes = 1024 * 1024 * 40; // 40 MB

        builder.a(new com.bumptech.glide.load.b.b.a_2.a_3() {
            @Override
            public com.bumptech.glide.load.b.b.a_2 a() {
                return e.a(cacheDirectory(context), diskCacheSizeBytes);
            }
        });

        /**
         * Set the memory cache size to an eighth of the memory class.
         */
        ActivityManager mam = (ActivityManager) App.getAppContext().getSystemService(Context.ACTIVITY_SERVICE);

        // Fallback used when ActivityManager is unavailable.
        int memoryClass = 96;
        if (mam != null) {
            memoryClass = mam.getMemoryClass();
        }
        // Integer division, e.g. memoryClass 96 gives 12 MB (12,582,912 bytes). Below 8, the
        // result is 0.
        int memoryCacheSizeBytes = 1024 * 1024 * (memoryClass / 8);
        /*
         * Report the memory cache size to see it in the logs.
         */
        Logger.debug("device memoryClass: %s [%d]", Integer.toString(memoryClass), memoryCacheSizeBytes);

        builder.a(new f(memoryCacheSizeBytes));
        builder.a(new g(memoryCacheSizeBytes));
    }
}
