/*
 * Sends the configuration body as a POST and rewrites the reply before delivery. JsonRequest
 * parses the reply into a ConfigurationModel, and transformResponse passes it to applyBranding.
 * That method points the "branding" link at the branding URL given at construction. It then
 * removes menu categories whose type is PageType.UNKNOWN.
 */
package com.zenritec.rave.ife.loaders;

import android.text.TextUtils;

import com.android.volley.Response;
import com.zenritec.rave.ife.constants.PageType;
import com.zenritec.rave.ife.model.Category;
import com.zenritec.rave.ife.model.ConfigurationModel;
import com.zenritec.rave.ife.model.Link;

import java.util.ArrayList;

import timber.log.Timber;

/**
 * Configuration request object.
 */
public class ConfigurationRequest extends JsonRequest<ConfigurationModel> {
    private final String brandingUrl;

    public ConfigurationRequest(String url, String brandingUrl, String configBody,
                                Response.Listener<ConfigurationModel> listener, Response.ErrorListener errorListener) {
        super(Method.POST, url, configBody, ConfigurationModel.class, listener, errorListener);
        this.brandingUrl = brandingUrl;
    }

    /**
     * Keeps the remaining categories in their original order. A null array stays null and an empty
     * array gives an empty one. Example: types [X, UNKNOWN, Y] give the two-element array [X, Y].
     */
    private Category[] filterCategories(Category[] categoryArray){
       Category[] all;

        if (categoryArray == null ) {
            all = null;
        } else {
            ArrayList<Category> unknownTypesRemoved = new ArrayList<>();

            for (Category category : categoryArray) {
                if (!category.getType().equals(PageType.UNKNOWN)) {
                    unknownTypesRemoved.add(category);
                }
            }

            all = new Category[unknownTypesRemoved.size()];
            unknownTypesRemoved.toArray(all);
        }

        return all;
    }

    /**
     * Applies branding URL to configuration object.
     *
     * @param response the configuration response model.
     */
    protected ConfigurationModel applyBranding(ConfigurationModel response){
        // Branding is applied only when a non-empty branding URL was given and the response has a
        // links map; otherwise the links stay as parsed. An existing "branding" link keeps its
        // other fields and only its href changes. A missing one is created as a non-templated
        // link.
        if (!TextUtils.isEmpty(this.brandingUrl) && response != null &&
                    response.links != null) {
            if (response.links.containsKey("branding")) {
                response.links.get("branding").href = this.brandingUrl;
            } else {
                Link brandingLink = new Link();
                brandingLink.href = this.brandingUrl;
                brandingLink.templated = false;

                response.links.put("branding", brandingLink);
            }
        }

        Timber.d("branding url: %s", response != null &&  response.links != null &&
                response.links.containsKey("branding") ? response.links.get("branding").href : null);

        // Category filtering runs for any non-null response, even when branding was skipped.
        if (response != null) {
            response.menuItems = filterCategories(response.menuItems);
        }

        return response;
    }

    @Override
    protected ConfigurationModel transformResponse(ConfigurationModel response) {
       return applyBranding(response);
    }

    @Override
    public byte[] getBody() {
        return super.getBody();
    }
}
