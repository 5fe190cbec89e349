/*
 * Shows a map web page inside WebViewFragment; the address comes from the current category's
 * additionalData, with the app language appended.
 */
package com.zenritec.rave.ife.details;

import android.text.TextUtils;
import android.view.View;

import com.lufthansa.secondscreen.R;
import com.zenritec.rave.ife.application.App;
import com.zenritec.rave.ife.constants.TextStyle;
import com.zenritec.rave.ife.ui.fragment.WebViewFragment;

public class MapFragment extends WebViewFragment {

    @Override
    protected int getLayoutResId() {
        return R.layout.ra_fragment_map;
    }

    @Override
    protected String getUrl() {
        // Null without a category. Otherwise it is additionalData plus "?maplang=" and the API
        // language code, or additionalData unchanged when it is empty or the language lookup
        // throws.
        String url;
        if (getCategory() == null) {
            url = null;
        } else {
            url = getCategory().additionalData;
            if (!TextUtils.isEmpty(url)) {
                try {
                    url += "?maplang=" + App.getAppState().getLanguage().apiLanguage;
                } catch (Exception e) {
                    // Ignored; the URL is used without the language parameter
                }
            }
        }

        return url;
    }

    @Override
    protected String getLoadingFailedMessage() {
        return getString(R.string.message_loading_failed_map);
    }

    @Override
    protected boolean shouldShowFailureMessage() {
        // The failure message appears only while the fragment is visible.
        return isVisible();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (host != null) {
            host.configureToolBar(TextStyle.TEXT_MENU, category == null ? "" : category.text, View.VISIBLE);
        }
    }
}
