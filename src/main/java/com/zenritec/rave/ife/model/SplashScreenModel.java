/*
 * Splash screen settings read from JSON, plus a method that builds the image URL for the current
 * language and orientation.
 */
package com.zenritec.rave.ife.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.zenritec.rave.ife.application.App;
import com.zenritec.rave.ife.util.OrientationUtils;

import java.util.Map;

public class SplashScreenModel {

    public int duration;
    public String image;
    @JsonProperty("background_color")
    public String backgroundColor;

    @JsonProperty("counter_enabled")
    public boolean counterEnabled;
    @JsonProperty("counter_color")
    public String  counterColor;

    @JsonProperty("image_overrides")
    public Map<String, String> translatedImages;

    public String getImage(String secondaryLang) {
        String img = image;
        // A translated image for the secondary language, when present, replaces the default image.
        if (translatedImages != null && translatedImages.containsKey(secondaryLang))
            img = translatedImages.get(secondaryLang);

        // The URL is the branding folder URL, then "splash/", then the orientation name, a slash
        // and the image name.
        return App.getAppState().getConfiguration().getBrandingFolderUrl() + "splash/" + OrientationUtils.getOrientationName() + "/" + img;
    }
}
