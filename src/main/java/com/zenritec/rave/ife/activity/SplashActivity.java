/*
 * Styles the splash screen from the session's splash model, then counts down once per second on a
 * handler. The countdown starts from the splash duration. It is posted on resume and removed on
 * pause, so time in the background does not count. secondsLeft is a field, so the count resumes
 * where it stopped.
 */
package com.zenritec.rave.ife.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.lufthansa.secondscreen.R;
import com.zenritec.rave.ife.application.App;
import com.zenritec.rave.ife.model.SplashScreenModel;
import com.zenritec.rave.ife.util.OrientationUtils;

/**
 * Shows the splash image for the splash duration, then opens the main screen.
 */
public class SplashActivity extends AppCompatActivity
{
    /**
     * When set, the playback state is kept while the main screen unbinds the playback service.
     */
    public static boolean keepPlayback = false;

    private Handler handler = new Handler();
    private TextView counterView;
    private int secondsLeft;

    /**
     * Each tick lowers the count and either shows it and reschedules itself, or opens the main
     * screen at zero. With a duration of 3, the screen shows 3, then 2 after one second and 1
     * after two, and opens the main screen after three.
     */
    private Runnable tickTask = new Runnable()
    {
        @Override
        public void run()
        {
            secondsLeft--;
            // The <= comparison also covers a duration of 0 or less: the first tick, one second
            // after resume, opens the main screen.
            if (secondsLeft <= 0)
            {
                openMainActivity();
            } else
            {
                counterView.setText(String.valueOf(secondsLeft));
                handler.postDelayed(this, 1000L);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.setTheme(R.style.ra_AppTheme);
        OrientationUtils.lockOrientation(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ra_activity_splash);

        SplashScreenModel splashScreen = App.getAppState().getSplashScreen();
        counterView = (TextView) findViewById(R.id.ra_splash_counter);
        // Without a splash model the default layout stays and only the countdown runs.
        if (splashScreen != null)
        {
            // Color.parseColor throws IllegalArgumentException for a string it cannot parse; only
            // empty strings are skipped here.
            if (!TextUtils.isEmpty(splashScreen.backgroundColor))
                findViewById(R.id.ra_splash_root).setBackgroundColor(Color.parseColor(splashScreen.backgroundColor));
            if (splashScreen.counterEnabled)
            {
                counterView.setVisibility(View.VISIBLE);
                if (!TextUtils.isEmpty(splashScreen.counterColor))
                    counterView.setTextColor(Color.parseColor(splashScreen.counterColor));
            }
            // The image is chosen by the current language's API code, and DiskCacheStrategy.SOURCE
            // keeps the original download in Glide's disk cache.
            Glide.with(this).load(splashScreen.getImage(App.getAppState().getLanguage().apiLanguage))
                    .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                    .into((ImageView) findViewById(R.id.ra_splash_image));
        }
        secondsLeft = App.getAppState().getSplashDuration();
        // The counter text is set even when the counter view is not made visible.
        counterView.setText(String.valueOf(secondsLeft));
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        handler.postDelayed(tickTask, 1000L);
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Removing the task on pause stops the main screen from opening while this screen is in
        // the background. It also keeps the task from being posted twice after the next resume.
        handler.removeCallbacks(tickTask);
    }

    private void openMainActivity()
    {
        startActivity(new Intent(SplashActivity.this, MainActivity.class));
        // finish drops the splash from the back stack, so Back from the main screen does not
        // return to it.
        finish();
        overridePendingTransition(0, R.anim.ra_anim_activity_change);
    }
}
