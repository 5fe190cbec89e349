package com.zenritec.rave.ife.loaders;

import com.android.volley.Response;
import com.zenritec.rave.ife.core.BrandingHelper;
import com.zenritec.rave.ife.model.ThemeModel;

import java.util.Collections;
import java.util.Map;

/**
 * Class which returns the ThemeModel from the server.
 * The method to get the response is Get.
 */
public class ThemeRequest extends JsonRequest<ThemeModel> {
    public ThemeRequest(String url, Response.Listener<ThemeModel> listener, Response.ErrorListener errorListener) {
        super(url, ThemeModel.class, listener, errorListener);
    }

    @Override
    protected ThemeModel transformResponse(ThemeModel response) {
        return processTheme(response);
    }

    /**
     * Runs during parsing, before JsonRequest's null check. A null theme is therefore passed to
     * BrandingHelper even though delivery then fails.
     */
    protected ThemeModel processTheme(ThemeModel theme) {
        // apply the theme values to the branding
        BrandingHelper.setTheme(theme);
        // return theme from response
        return theme;
    }

    /**
     * Replaces the JsonRequest defaults with an immutable empty map.
     */
    @Override
    public Map<String, String> getHeaders() {
        // we don't need headers to fetch the theme file
        return Collections.emptyMap();
    }

}
