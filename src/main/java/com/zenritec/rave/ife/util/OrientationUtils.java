/*
 * Picks orientation names and requested screen orientations, based on whether the device is a
 * tablet and whether the activity plays video.
 */
package com.zenritec.rave.ife.util;

import android.content.pm.ActivityInfo;
import android.support.v7.app.AppCompatActivity;

import com.minoza.axdroid.library.util.DeviceUtils;
import com.zenritec.rave.ife.activity.base.BaseVideoActivity;
import com.zenritec.rave.ife.application.App;

public class OrientationUtils {
    public static String getOrientationName() {
        // Reads the tablet flag from the application state, not from the device check that
        // lockOrientation uses.
        return App.getAppState().isTablet() ?
                "landscape" :
                "portrait";
    }

    public static void lockOrientation(AppCompatActivity activity) {
        int value;
        // Video activities are locked to sensor landscape even on phones.
        if (activity instanceof BaseVideoActivity) {
            value = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
        }
        else {
            value = DeviceUtils.isTablet(activity) ?
                    ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE :
                    ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        }

        activity.setRequestedOrientation(value);
    }
}
