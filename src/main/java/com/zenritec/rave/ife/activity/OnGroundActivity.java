/*
 * Sets theme and orientation, shows a fixed layout and clears the app state on creation. The
 * screen offers no navigation of its own, so leaving it needs a new start.
 */
package com.zenritec.rave.ife.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.lufthansa.secondscreen.R;
import com.zenritec.rave.ife.application.App;
import com.zenritec.rave.ife.util.OrientationUtils;

/**
 * Shown when the service cannot be used: offline, server unavailable or not ready.
 */
public class OnGroundActivity extends AppCompatActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.setTheme(R.style.ra_AppTheme);
        OrientationUtils.lockOrientation(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ra_activity_on_ground);
        // Clears the session as a restart does, so the next start asks the server again.
        App.getAppState().reset();
    }
}
