/*
 * Classifies the device as a tablet from the smallest screen width in the current configuration.
 */
package com.minoza.axdroid.library.util;

import android.content.Context;

public class DeviceUtils {

    /**
     * A tablet is a device whose smallest screen side is at least 600 dp.
     */
    public static boolean isTablet(Context context) {
        return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }
}
