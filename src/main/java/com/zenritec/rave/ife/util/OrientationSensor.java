/*
 * Turns raw sensor angles into one of four orientations and tells the listener only when that
 * orientation changes. The constructor works out once, from the current display rotation and
 * configuration, whether the device's natural orientation is landscape, and stores an offset. Each
 * reading other than ORIENTATION_UNKNOWN is shifted by that offset, wrapped into 0..359 and sorted
 * into a band by update. enable clears the last orientation so that the first reading is reported
 * again. disable only stops the readings.
 */
package com.zenritec.rave.ife.util;

import android.app.Activity;
import android.content.res.Configuration;
import android.view.OrientationEventListener;
import android.view.Surface;

/**
 * Reports the physical orientation of the device from the orientation sensor, whatever the screen
 * orientation is locked to. The listener hears only changes between the four orientations.
 */
public class OrientationSensor {

    public enum Orientation {
        PORTRAIT,
        LANDSCAPE,
        REVERSED_PORTRAIT,
        REVERSED_LANDSCAPE
    }

    public interface OrientationListener {
        void onOrientationChanged(Orientation orientation);
    }

    private final OrientationEventListener eventListener;
    private final OrientationListener listener;
    /**
     * Degrees to add so that 0 means portrait also on devices whose natural orientation is
     * landscape, such as most tablets.
     */
    private final int offset;
    private Orientation orientation;

    public OrientationSensor(Activity activity, int sensorDelay, OrientationListener listener) {
        this.listener = listener;
        // Example on a device whose natural orientation is landscape: a raw reading of 0 becomes
        // (0 + 270) % 360 = 270, which falls in the landscape band.
        this.offset = isNaturalLandscape(activity) ? 270 : 0;
        this.eventListener = new OrientationEventListener(activity, sensorDelay) {
            @Override
            public void onOrientationChanged(int degrees) {
                if (degrees != ORIENTATION_UNKNOWN) {
                    // Raw readings are 0..359 and the offset is at most 270, so the sum stays
                    // below 630 and one modulo brings it back into range.
                    update((degrees + offset) % 360);
                }
            }
        };
    }

    private static boolean isNaturalLandscape(Activity activity) {
        int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
        boolean landscape = activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        boolean rotated = rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270;
        // A landscape configuration at rotation 0 or 180 means the natural orientation is
        // landscape. A portrait configuration at rotation 90 or 270 means the same. The inequality
        // covers both cases.
        return landscape != rotated;
    }

    /**
     * Each orientation covers 90 degrees around its angle: 315..44 is portrait, 45..134 reversed
     * landscape, 135..224 reversed portrait and 225..314 landscape.
     */
    private void update(int degrees) {
        Orientation current;
        if (degrees >= 45 && degrees < 135) {
            current = Orientation.REVERSED_LANDSCAPE;
        } else if (degrees >= 135 && degrees < 225) {
            current = Orientation.REVERSED_PORTRAIT;
        } else if (degrees >= 225 && degrees < 315) {
            current = Orientation.LANDSCAPE;
        } else {
            current = Orientation.PORTRAIT;
        }

        // Readings inside the same band are dropped, so for example 40 followed by 44 produces a
        // single call. The first reading after enable always gets through, because orientation is
        // null at that point.
        if (current != orientation) {
            orientation = current;
            listener.onOrientationChanged(current);
        }
    }

    public void enable() {
        // A fresh start reports the first reading again.
        orientation = null;
        // On hardware that cannot detect orientation, the listener is never enabled and no
        // callback ever arrives.
        if (eventListener.canDetectOrientation()) {
            eventListener.enable();
        }
    }

    public void disable() {
        eventListener.disable();
    }
}
