/*
 * Application entry point that sets up logging, image loading, the API client, the shared session
 * state and audio session once per process, and exposes the session state and application context
 * statically.
 */
package com.zenritec.rave.ife.application;

import android.app.Application;
import android.content.Context;

import com.lufthansa.secondscreen.R;
import com.minoza.axdroid.library.Library;
import com.zenritec.rave.ife.activity.MainActivity;
import com.zenritec.rave.ife.config.ServerConfig;
import com.zenritec.rave.ife.core.ApiClient;
import com.zenritec.rave.ife.core.AudioSession;
import com.zenritec.rave.ife.glide.RaveGlideModule;
import com.zenritec.rave.ife.logging.LogcatTree;
import timber.log.Timber;

public class App extends Application {

    private AppSession appState;
    private static App instance;

    @Override
    public void onCreate() {
        super.onCreate();
        Library.prefix = "XX_rave_";
        // Both static accessors read this field, so they only work once onCreate has run.
        instance = this;

        Timber.plant(new LogcatTree());

        RaveGlideModule.initialize(getApplicationContext());
        // Must come before appState.initialize, because AppState reset and clearSession reach the
        // client through ApiClient.peekInstance.
        ApiClient.getInstance(getApplicationContext());

        appState = new AppSession(getApplicationContext());
        appState.initialize();

        AudioSession.initialize(getApplicationContext());
        AudioSession.getInstance().registerPlayer(MainActivity.class, getString(R.string.android_notification_audio_playing));

        ServerConfig.setDebugMode(getResources().getBoolean(R.bool.ra_error_logging_enabled));
    }

    public static Context getAppContext() {
        return instance.getApplicationContext();
    }

    public static AppSession getAppState() {
        return instance.appState;
    }

}
