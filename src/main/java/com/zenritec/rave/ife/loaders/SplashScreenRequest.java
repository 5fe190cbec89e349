package com.zenritec.rave.ife.loaders;

import com.android.volley.Response;
import com.zenritec.rave.ife.application.App;
import com.zenritec.rave.ife.model.SplashScreenModel;

import java.util.Collections;
import java.util.Map;

import timber.log.Timber;

/**
 * Class which returns the SplashScreenModel from the server.
 * The method to get the response is Get.
 */
public class SplashScreenRequest extends JsonRequest<SplashScreenModel> {
    public SplashScreenRequest(String url, Response.Listener<SplashScreenModel> listener, Response.ErrorListener errorListener) {
        super(url, SplashScreenModel.class, listener, errorListener);
    }

    @Override
    protected SplashScreenModel transformResponse(SplashScreenModel response) {
        return processSplash(response);
    }

    /**
     * Runs during parsing, before JsonRequest's null check. A null model is therefore stored in
     * app state even though delivery then fails.
     */
    protected SplashScreenModel processSplash(SplashScreenModel splashScreenModel) {
        Timber.d("Splash file successfully loaded");
        // keep the splash screen model in the app state
        App.getAppState().setSplashScreen(splashScreenModel);

        return splashScreenModel;
    }

    /**
     * Replaces the JsonRequest defaults with an immutable empty map.
     */
    @Override
    public Map<String, String> getHeaders() {
        // we don't need headers to fetch the splash screen file
        return Collections.emptyMap();
    }

}
