/*
 * Shows a launch screen for one second after each resume, then opens LoadingActivity if the stored
 * terms flag is true, or TermsActivity otherwise, and finishes itself either way. The delayed task
 * is posted in onResume and removed in onPause, so a screen left within that second never
 * navigates, and each return starts the full wait again.
 */
package com.zenritec.rave.ife.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.minoza.axdroid.library.util.PreferenceUtils;
import com.lufthansa.secondscreen.R;
import com.zenritec.rave.ife.util.OrientationUtils;

public class LaunchActivity extends AppCompatActivity implements View.OnClickListener
{
    private Handler handler = new Handler();

    private Runnable proceedTask = new Runnable()
    {
        @Override
        public void run()
        {
            proceed();
        }
    };

    private void proceed()
    {
        // The flag defaults to false when it was never stored, so a first run always goes to
        // TermsActivity.
        if(PreferenceUtils.getPreferences(getApplicationContext()).getBoolean("com.zenritec.rave.ife.terms.and.conditions", false))
            openLoadingActivity();
        else
            openTermsActivity();
    }

    private void openLoadingActivity()
    {
        startActivity(new Intent(LaunchActivity.this, LoadingActivity.class));
        // finish takes this screen off the back stack, so Back from the next screen does not come
        // back here.
        finish();
        overridePendingTransition(0, R.anim.ra_anim_activity_change);
    }

    private void openTermsActivity()
    {
        startActivity(new Intent(LaunchActivity.this, TermsActivity.class));
        finish();
        overridePendingTransition(0, R.anim.ra_anim_activity_change);
    }

    @Override
    public void onClick(View v)
    {
        if(v.getId() == R.id.ra_terms_agree_button)
            openLoadingActivity();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // Theme and orientation are applied before super.onCreate, so the window is created with
        // them.
        super.setTheme(R.style.ra_AppTheme);
        OrientationUtils.lockOrientation(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ra_activity_launch);
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        handler.removeCallbacks(proceedTask);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        handler.postDelayed(proceedTask, 1000L);
    }
}
