package com.zenritec.rave.ife.details;

import android.view.View;

import com.lufthansa.secondscreen.R;
import com.zenritec.rave.ife.constants.TextStyle;
import com.zenritec.rave.ife.ui.fragment.WebViewFragment;

/**
 * Survey tab: shows the page named by the category's additional data.
 */
public class SurveyFragment extends WebViewFragment {

    @Override
    protected int getLayoutResId() {
        return R.layout.ra_fragment_map;
    }

    @Override
    protected String getUrl() {
        return getCategory() == null ? null : getCategory().additionalData;
    }

    @Override
    protected String getCookieDomain() {
        return getString(R.string.ra_message_loading_failed_survey);
    }

    @Override
    protected boolean requiresCookies() {
        return isVisible();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (host != null) {
            host.onEvent(TextStyle.TEXT_MENU, category == null ? "" : category.text, View.VISIBLE);
        }
    }
}
