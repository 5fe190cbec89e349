/*
 * Configures Glide with a 40 MB disk cache in a fixed folder under the app's files directory, and
 * with a memory cache and a bitmap pool each sized to an eighth of the device memory class.
 * initialize empties that folder and Glide's memory cache, dropping images cached earlier.
 */
package com.zenritec.rave.ife.glide;

import android.app.ActivityManager;
import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.engine.bitmap_recycle.LruBitmapPool;
import com.bumptech.glide.load.engine.cache.DiskCache;
import com.bumptech.glide.load.engine.cache.DiskLruCacheWrapper;
import com.bumptech.glide.load.engine.cache.LruResourceCache;
import com.bumptech.glide.module.GlideModule;
import com.minoza.axdroid.library.util.FileUtils;
import com.zenritec.rave.ife.application.App;
import com.zenritec.rave.ife.logging.Logger;

import java.io.File;

public class RaveGlideModule implements GlideModule {

    public static void initialize(Context context) {
        // Clears the same folder the disk cache factory uses, because both get the path from
        // cacheDirectory.
        FileUtils.clearDirectory(cacheDirectory(context));
        Glide.get(context).clearMemory();
    }

    private static File cacheDirectory(Context context) {
        // Lies under the files directory rather than the system cache directory, so clearing it
        // depends on initialize.
        return new File(context.getFilesDir().getPath() + "/" + context.getPackageName() + "/cache/");
    }

    @Override
    public void registerComponents(Context context, Glide glide) {

    }

    @Override
    public void applyOptions(final Context context, GlideBuilder builder) {
        //You can apply configuration options to the GlideBuilder here.
        Logger.info("Glide options applied");

        /**
         * Use a custom disk cache size.
         */
        final int diskCacheSizeBytes = 1024 * 1024 * 40; // 40 MB

        // Glide calls build when it first needs the disk cache, not during applyOptions.
        builder.setDiskCache(new DiskCache.Factory() {
            @Override
            public DiskCache build() {
                return DiskLruCacheWrapper.get(cacheDirectory(context), diskCacheSizeBytes);
            }
        });

        /**
         * Set the memory cache size to an eighth of the memory class.
         */
        ActivityManager activityManager = (ActivityManager) App.getAppContext().getSystemService(Context.ACTIVITY_SERVICE);

        // 96 is the memory class in MB assumed when no ActivityManager is available.
        int memoryClass = 96;
        if (activityManager != null) {
            memoryClass = activityManager.getMemoryClass();
        }
        // Integer division in MB: a class of 96 gives 12, i.e. 12,582,912 bytes, and a class below
        // 8 gives 0.
        int memoryCacheSizeBytes = 1024 * 1024 * (memoryClass / 8);
        /*
         * Report the memory cache size to see it in the logs.
         */
        Logger.debug("device memoryClass: %s [%d]", Integer.toString(memoryClass), memoryCacheSizeBytes);

        // Pool and cache each get the full amount, so together they may hold twice
        // memoryCacheSizeBytes.
        builder.setBitmapPool(new LruBitmapPool(memoryCacheSizeBytes));
        builder.setMemoryCache(new LruResourceCache(memoryCacheSizeBytes));
    }
}
