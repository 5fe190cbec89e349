/*
 * Holds the server configuration that Jackson maps from JSON, binding snake_case keys through
 * @JsonProperty, and answers lookups on it. URL getters read hrefs from the _links map through
 * getLink, and the branding ones append fixed paths to the branding href or give null when it is
 * empty. Category lookups search menuItems and their submenus by PageType. Widget helpers classify
 * or reorder the widgets array without changing it.
 */
package com.zenritec.rave.ife.model;

import android.text.TextUtils;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.zenritec.rave.ife.constants.PageType;
import com.zenritec.rave.ife.constants.ReadinessState;
import com.zenritec.rave.ife.constants.WidgetType;
import com.zenritec.rave.ife.util.OrientationUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;
import java.util.Map;

public class ConfigurationModel {

	@JsonProperty(value = "flight_info_topic")
	public String flightInfoTopic;
	@JsonProperty(value = "_links")
	public Map<String, Link> links;
	public HomeWidget[] widgets;
	@JsonProperty(value = "service_interruption_topic")
	public String serviceInterruptionTopic;
	@JsonProperty(value = "pa_zones_topic")
	public String paZonesTopic;
	@JsonProperty(value = "pa_zones")
	public String paZones;

	@JsonProperty(value = "city_pair_distance")
	public int cityPairDistance;
	@JsonProperty(value = "player_heartbeat_duration")
	public int playerHeartbeatDuration;
	@JsonProperty(value = "server_version")
	public String serverVersion;
	@JsonProperty(value = "departure_airport_code")
	public String departureAirportCode;
	@JsonProperty(value = "destination_airport_code")
	public String destinationAirportCode;
	@JsonProperty(value = "destination_airport_city")
	public String destinationAirportCity;
	@JsonProperty(value = "distance_to_destination")
	public int distanceToDestination;
	@JsonProperty(value = "time_to_destination")
	public float timeToDestination;
	
	@JsonProperty(value = "default_language")
	public String defaultLanguage;
	@JsonProperty(value = "current_language")
	public String currentLanguage;
	@JsonProperty(value = "available_languages")
	public Language[] availableLanguages;
	public Map<String, Boolean> config;
	@JsonProperty(value = "menu_items")
	public Category[] menuItems;
	@JsonProperty(value = "pa_interrupt")
	public boolean paInterrupt;
	@JsonProperty(value = "password_hash")
	public String passwordHash;
	@JsonProperty(value = "opaque_user_id")
	public String opaqueUserId;
	@JsonProperty(value = "deactivation_topic")
	public String deactivationTopic;
	@JsonProperty(value = "decompression_topic")
	public String decompressionTopic;
	
	public ReadinessState status;

	public boolean decompression;
	
	/**
	 * Null when links is null or has no entry for key.
	 */
	private String getLink(String key) {
		String url = null;
		if (links != null && links.containsKey(key)) {
			url = links.get(key).href;
		}
		return url;
	}

	public boolean containsLanguage(Language lang) {
		boolean contains = false;
		// Matches on apiLanguage alone and stops at the first hit; getLanguage below uses the same
		// test.
		for (Language language : availableLanguages) {
			if (language.apiLanguage.equals(lang.apiLanguage)) {
				contains = true;
				break;
			}
		}
		return contains;
	}

	public boolean hasFlightInfoWidget() {
		boolean hasFlightInfoWidget = false;

		if (widgets != null) {
			for (HomeWidget widget : widgets) {
				// HomeWidget.getType maps the raw type string to a WidgetType; a null widgets
				// array gives false.
				if (WidgetType.FLIGHT_INFO.equals(widget.getType())) {
					hasFlightInfoWidget = true;
					break;
				}
			}
		}
		
		return hasFlightInfoWidget;
	}

	// -1 without config, 1 if connected, 0 otherwise
	public int hasConnectivityPortal() {
		int connectivityPortal = -1;
		// The initial -1 survives only a null config; a map without "connected" returns 0 at once.
		if (config != null) {
			if (config.containsKey("connected")) {
				connectivityPortal = config.get("connected") ? 1 : 0;
			} else {
				return 0;
			}
		}

		return connectivityPortal;
	}
	
	public String getPlayerStateUrl() {
		return getLink("playerstate");
	}
	
	public String getServiceStatusUrl() {
		return getLink("servicestatus");
	}

	public String getWidgetsManifestUrl() {
		String url = getLink("branding");
		if (TextUtils.isEmpty(url))
			return null;
		// Example: a branding href B gives B/widgets/widgets.json; the other branding getters
		// append their own paths to the same B.
		url += "/widgets/widgets.json";
		return url;
	}

    public String getSplashScreenManifestUrl() {
        String url = getLink("branding");
        if (TextUtils.isEmpty(url))
            return null;
        url += "/splash/splash.json";
        return url;
    }
	
	public String getBrandingImageUrl(String resourceName) {
		String url = getLink("branding");
		if (TextUtils.isEmpty(url))
			return null;
		// The current orientation picks the folder, so one resourceName maps to
		// B/branding/<orientation>/<resourceName> and differs after rotation.
		url += "/branding/" + OrientationUtils.getOrientationName() + "/" + resourceName;
		return url;
	}

	public String getBrandingFolderUrl() {
		String url = getLink("branding");
		// The trailing slash lets callers append relative paths, as ImageWidgetPage does with
		// "widgets/".
		return TextUtils.isEmpty(url) ? null : (url + "/");
	}

	public String getBrandingManifestUrl() {
		String url = getLink("branding");
		if (TextUtils.isEmpty(url))
			return null;
		url += "/branding/manifest.json";
		return url;
	}

	public String getBrandingUrl(String aircraftOEM, boolean isTablet, String appVersion) {
		String url = getLink("branding");
		if (TextUtils.isEmpty(url))
			return null;
		// Example: OEM "Abc", a tablet and version V give B/abc.theme.android.tablet.V.zip;
		// Locale.ROOT keeps the lowercasing the same whatever the device locale.
		url += "/" + aircraftOEM.toLowerCase(Locale.ROOT) + ".theme.android." + (isTablet ? "tablet." : "phone.") + appVersion + ".zip";
		return url;
	}
	
	public Language getLanguage(String apiLanguage) {
		Language language = null;
		for (Language lang : availableLanguages) {
			if (lang.apiLanguage.equals(apiLanguage)) {
				language = lang;
				break;
			}
		}
		return language;
	}

	public Category getCategoryByType(PageType pageType) {
		// Checks one level of nesting: each top-level category's submenuItems come before the
		// category itself, so a matching submenu entry beats its parent, and the first hit in
		// menuItems order wins. A null pageType or menuItems gives null.
		if (pageType != null) {
			if (menuItems != null) {
				for (Category category : menuItems) {
					if (category.submenuItems != null) {
						for (Category subCategory : category.submenuItems) {
							if (pageType.equals(subCategory.getType())) {
								return subCategory;
							}
						}
					}
					if (pageType.equals(category.getType())) {
						return category;
					}
				}
			}
		}
		return null;
	}

	public Category getHomeCategory() {
		return getCategoryByType(PageType.HOME_SCREEN);
	}

	public Category getEreaderCategory() {
		return getCategoryByType(PageType.EREADER);
	}

	public Category getEntertainmentCategory() {
		return getCategoryByType(PageType.ENTERTAINMENT);
	}

	public Category getRemoteControlCategory() {
		return getCategoryByType(PageType.REMOTE_CONTROL);
	}

	public Category getDestinationsCategory() {
		return getCategoryByType(PageType.DESTINATIONS);
	}

	public HomeWidget[] getSortedWidgets() {
		HomeWidget[] sortedWidgets;
		if (widgets == null) {
			// An empty array rather than null, so callers can loop without a check.
			return new HomeWidget[0];
		}
		// The copy leaves the widgets field in its JSON order.
		ArrayList<HomeWidget> widgetsList = new ArrayList<HomeWidget>(Arrays
				.asList(widgets));
		// Ascending displayOrder; Collections.sort is stable, so orders 3, 1, 3 come out 1, 3, 3
		// with the two 3s in their original order.
		Collections.sort(widgetsList, new Comparator<HomeWidget>() {
			@Override
			public int compare(HomeWidget lhs, HomeWidget rhs) {
				return Integer.valueOf(lhs.displayOrder).compareTo(Integer.valueOf(rhs.displayOrder));
			}
		});
		sortedWidgets = new HomeWidget[widgetsList.size()];
		widgetsList.toArray(sortedWidgets);
		return sortedWidgets;
	}
	
}
