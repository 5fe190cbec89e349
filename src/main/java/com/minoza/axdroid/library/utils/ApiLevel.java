/*
 * Reports whether the running platform API level is Jelly Bean or later.
 */
package com.minoza.axdroid.library.utils;

import android.os.Build;

public class ApiLevel {

    public static boolean isJellyBeanOrHigher() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
    }
}
