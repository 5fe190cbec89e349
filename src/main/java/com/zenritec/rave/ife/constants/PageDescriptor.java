/*
 * Pairs each screen type with its page name and a category string; the enum only stores these
 * values and offers no lookup.
 */
package com.zenritec.rave.ife.constants;

/**
 * Possible screen types with their page name and category
 */
public enum PageDescriptor
{
    HOME_SCREEN("HomePage", "home"),
    VIDEO("VideoGuidePage", "entertainment"),
    TV("TvVideoGuidePage", "entertainment"),
    AUDIO("AudioGuidePage", "entertainment"),
    DESTINATIONS("MapPage", "map"),
    EREADER("PdfGuidePage", "ereader"),
    SURVEY_WEB_VIEW("SurveyPage", "survey"),
    EXTERNAL_WEB_PAGE("ExternalWebPage", "externalwebpage"),
    REMOTE_CONTROL("RemotePage", "remote"),
    /**
     * Shares category "remote" with REMOTE_CONTROL, and VIDEO, TV, AUDIO and ENTERTAINMENT all
     * share "entertainment", so a category alone does not identify one screen.
     */
    DEVICE_PAIRING("DevicePairingPage", "remote"),
    NEWS("NewsGuidePage", "news"),
    ENTERTAINMENT("EntertainmentGuidePage", "entertainment"),
    UNKNOWN("UnknownCategoryType", "unknown");

    PageDescriptor(String pageName, String category)
    {
        this.pageName = pageName;
        this.category = category;
    }

    public String getCategory()
    {
        return category;
    }

    public String getPageName()
    {
        return pageName;
    }

    private String category;
    private String pageName;
}
