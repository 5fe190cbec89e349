/*
 * Reuses MapFragment's web view for the survey: the address to load is the category's
 * additionalData, or null without a category, and failures show a survey-specific message.
 */
package com.zenritec.rave.ife.details;

import com.lufthansa.secondscreen.R;

/**
 * Survey tab: shows the page named by the category's additional data, in the map's web view.
 */
public class SurveyFragment extends MapFragment {

    @Override
    protected String getUrl() {
        return getCategory() == null ? null : getCategory().additionalData;
    }

    @Override
    protected String getLoadingFailedMessage() {
        return getString(R.string.ra_message_loading_failed_survey);
    }
}
