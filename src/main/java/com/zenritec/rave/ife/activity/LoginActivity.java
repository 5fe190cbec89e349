/*
 * Prefills both name fields from the app state. The button writes both names back, marks the login
 * as shown and replaces this screen with the main screen.
 */
package com.zenritec.rave.ife.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;

import com.lufthansa.secondscreen.R;
import com.zenritec.rave.ife.application.App;
import com.zenritec.rave.ife.util.OrientationUtils;

/**
 * Asks once for the passenger's first and last name, stores them and goes on to the main screen.
 */
public class LoginActivity extends AppCompatActivity implements View.OnClickListener
{
    private EditText firstNameView;
    private EditText lastNameView;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // Theme and orientation are set before super.onCreate so the window is created with them.
        super.setTheme(R.style.ra_AppTheme);
        OrientationUtils.lockOrientation(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ra_activity_login);

        firstNameView = (EditText) findViewById(R.id.ra_login_first_name);
        lastNameView = (EditText) findViewById(R.id.ra_login_last_name);
        // Prefilling means a return to this screen shows the names stored before.
        firstNameView.setText(App.getAppState().getFirstName());
        lastNameView.setText(App.getAppState().getLastName());
        findViewById(R.id.ra_login_button).setOnClickListener(this);
    }

    @Override
    public void onClick(View v)
    {
        if (v.getId() == R.id.ra_login_button)
        {
            // Names are stored exactly as typed, empty strings included; nothing is validated
            // here.
            App.getAppState().setFirstName(firstNameView.getText().toString());
            App.getAppState().setLastName(lastNameView.getText().toString());
            App.getAppState().setLoginShown(true);

            startActivity(new Intent(LoginActivity.this, MainActivity.class));
            // finish takes this screen off the back stack, so Back from the main screen does not
            // return here. The transition override follows finish so it applies to this exit.
            finish();
            overridePendingTransition(0, R.anim.ra_anim_activity_change);
        }
    }
}
