/*
 * Lists screen types with the same page names as PageDescriptor and classifies them.
 */
package com.zenritec.rave.ife.constants;

/**
 * Possible screen types
 */
public enum PageType
{
	HOME_SCREEN("HomePage"),
	
	VIDEO("VideoGuidePage"),
	TV("TvVideoGuidePage"),
	AUDIO("AudioGuidePage"),
	DESTINATIONS("MapPage"),
	EREADER("PdfGuidePage"),
	SURVEY_WEB_VIEW("SurveyPage"),
	EXTERNAL_WEB_PAGE("ExternalWebPage"),
	REMOTE_CONTROL("RemotePage"),
	DEVICE_PAIRING("DevicePairingPage"),
	NEWS("NewsGuidePage"),
	ENTERTAINMENT("EntertainmentGuidePage"),
    UNKNOWN("UnknownCategoryType");
	
	private String pageName;
	
	private PageType(String pageName)
	{
		this.pageName = pageName;
	}

	public String getPageName()
	{
		return pageName;
	}
	
	public boolean isEntertainment()
	{
		return equals(ENTERTAINMENT);
	}
	
	/**
	 * True only for VIDEO, TV and AUDIO; ENTERTAINMENT is not counted as a media guide and is
	 * tested by isEntertainment instead.
	 */
	public boolean isMediaGuide()
	{
		return equals(VIDEO) || equals(TV) || equals(AUDIO);
	}
}
