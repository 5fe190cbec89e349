/*
 * Hides Android API-level differences behind static helpers for HTML parsing, reading and writing
 * the locale on a Configuration, and choosing the camera implementation. createCamera consults
 * supportsCamera2, so the camera2 source is created only on Lollipop or later and only when the
 * first listed camera reports full hardware support; every other case gets the older camera
 * source.
 */
package com.zenritec.rave.ife.util;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Configuration;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.os.Build;
import android.os.LocaleList;
import android.text.Html;
import android.text.Spanned;

import com.zenritec.rave.ife.camera.Camera1Source;
import com.zenritec.rave.ife.camera.Camera2Source;
import com.zenritec.rave.ife.view.VideoPlayer;

import java.util.Locale;

import timber.log.Timber;

public class CompatUtils {
    public static Spanned fromHtmlText(String text) {
        // From Nougat on, the flag-taking overload is used in legacy mode; older releases only
        // offer the single-argument form.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
            return Html.fromHtml(text, Html.FROM_HTML_MODE_LEGACY);
        } else {
            return Html.fromHtml(text);
        }
    }

    public static VideoPlayer createCamera(Context context) {
        VideoPlayer source;
        // The version check runs first, so supportsCamera2 and its camera2 classes are reached
        // only on API 21 and above.
        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) && CompatUtils.supportsCamera2(context)) {
            Timber.d("**** Using camera2 library *****");
            source = new Camera2Source(context);
        } else {
            Timber.d("**** Using old camera library *****");
            source = new Camera1Source();
        }

        return source;
    }

    public static Locale getLocale(Configuration conf) {
        // Nougat and later keep a list of locales, and only its first entry is returned.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? conf.getLocales().get(0) : conf.locale;
    }

    public static void setLocale(Configuration conf, Locale loc) {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
            conf.setLocales(new LocaleList(loc));
        } else {
            conf.locale = loc;
        }

    }

    /**
     * Checks whether the first camera reports full camera2 hardware support.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private static boolean supportsCamera2(Context context) {
        try
        {
            CameraManager  manager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
            String[] list = manager.getCameraIdList();

            // Only the first camera id is inspected; an empty id list throws an index exception,
            // which the catch below turns into false.
            CameraCharacteristics characteristics = manager.getCameraCharacteristics(list[0]);
            Integer hardwareLevel = characteristics.get(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL);
            // A limited or legacy level, or a missing value, gives false.
            if (hardwareLevel != null
                    && hardwareLevel == CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_FULL) {
                return true;
            } else {
                return false;
            }

        } catch (Exception e) {}

        return false;
    }
}
