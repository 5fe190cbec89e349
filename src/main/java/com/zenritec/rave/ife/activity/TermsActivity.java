/*
 * The agree button records acceptance as a boolean preference and replaces this screen with the
 * loading screen. The screen has no decline path.
 */
package com.zenritec.rave.ife.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.minoza.axdroid.library.util.PreferenceUtils;
import com.lufthansa.secondscreen.R;
import com.zenritec.rave.ife.util.OrientationUtils;

/**
 * Shows the terms and conditions; agreeing stores the acceptance and goes on to the loading screen.
 */
public class TermsActivity extends AppCompatActivity implements View.OnClickListener
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.setTheme(R.style.ra_AppTheme);
        OrientationUtils.lockOrientation(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ra_activity_terms);
        findViewById(R.id.ra_terms_agree_button).setOnClickListener(this);
    }

    @Override
    public void onClick(View v)
    {
        if (v.getId() == R.id.ra_terms_agree_button)
        {
            // The key must match wherever acceptance is read. apply updates memory at once, so the
            // loading screen can already read the new value.
            PreferenceUtils.putBoolean(getApplicationContext(), "com.zenritec.rave.ife.terms.and.conditions", true);
            startActivity(new Intent(TermsActivity.this, LoadingActivity.class));
            // finish keeps the terms screen off the back stack once the terms are accepted.
            finish();
            overridePendingTransition(0, R.anim.ra_anim_activity_change);
        }
    }
}
