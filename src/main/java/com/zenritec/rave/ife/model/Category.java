/*
 * A menu category deserialized from JSON, with snake_case names mapped through JsonProperty and
 * nested submenus and genres. getType turns the raw type string into a PageType by comparing it
 * with each page name. getIconForType picks a drawable for that resolved type. The remote-control
 * icon also depends on live pairing and playback state read from singletons.
 */
package com.zenritec.rave.ife.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.lufthansa.secondscreen.R;
import com.zenritec.rave.ife.constants.DisplayMode;
import com.zenritec.rave.ife.constants.PageType;
import com.zenritec.rave.ife.core.PairingManager;
import com.zenritec.rave.ife.core.PlaybackManager;

public class Category extends HalModel {
    public String text;
    public String type;

    @JsonProperty("additional_data")
    public String additionalData;

    @JsonProperty("menu_item_id")
    public int menuItemId;

    @JsonProperty("display_order")
    public int displayOrder;

    public String view;

    public CategoryGenre[] genres;

    @JsonProperty("submenu_items")
    public Category[] submenuItems;

    @JsonProperty("image_layout")
    public DisplayMode imageLayout;

    /**
     * Returns -1 for types with no icon, which include VIDEO, AUDIO, TV, DEVICE_PAIRING and
     * UNKNOWN. Callers must check for -1 before using the value as a drawable id.
     */
    public int getIconForType(boolean playing) {
        int icon;
        switch (getType()) {
            case ENTERTAINMENT:
                icon = R.drawable.ra_ic_entertainment;
                break;

            case DESTINATIONS:
                icon = R.drawable.ra_ic_map;
                break;

            case SURVEY_WEB_VIEW:
                icon = R.drawable.ra_ic_survey;
                break;

            case EXTERNAL_WEB_PAGE:
                icon = R.drawable.ra_ic_external_page;
                break;

            case EREADER:
                icon = R.drawable.ra_ic_reader;
                break;

            case REMOTE_CONTROL:
                // Shows the equalizer variant only when the device is paired, the playback manager
                // reports playing, and the caller's flag is true. If any of these is false, the
                // plain remote icon is used.
                icon = PairingManager.getInstance().isPaired() && PlaybackManager.getInstance().isPlaying() && playing ?
                        R.drawable.ra_ic_remote_equalizer : R.drawable.ra_ic_remote;
                break;

            case NEWS:
                icon = R.drawable.ra_ic_news;
                break;

            case HOME_SCREEN:
                icon = R.drawable.ra_ic_home;
                break;

            default:
                icon = -1;
                break;
        }
        return icon;
    }

    /**
     * Checks the page names in chain order, and the first exact, case-sensitive match wins. A
     * string matching none of the listed names gives UNKNOWN.
     */
    public PageType getType() {
        return PageType.ENTERTAINMENT.getPageName().equals(type) ? PageType.ENTERTAINMENT :
                PageType.VIDEO.getPageName().equals(type) ? PageType.VIDEO :
                        PageType.AUDIO.getPageName().equals(type) ? PageType.AUDIO :
                                PageType.TV.getPageName().equals(type) ? PageType.TV :
                                        PageType.DESTINATIONS.getPageName().equals(type) ? PageType.DESTINATIONS :
                                                PageType.SURVEY_WEB_VIEW.getPageName().equals(type) ? PageType.SURVEY_WEB_VIEW :
                                                        PageType.EXTERNAL_WEB_PAGE.getPageName().equals(type) ? PageType.EXTERNAL_WEB_PAGE :
                                                                PageType.EREADER.getPageName().equals(type) ? PageType.EREADER :
                                                                        PageType.DEVICE_PAIRING.getPageName().equals(type) ? PageType.DEVICE_PAIRING :
                                                                                PageType.REMOTE_CONTROL.getPageName().equals(type) ? PageType.REMOTE_CONTROL :
                                                                                        PageType.NEWS.getPageName().equals(type) ? PageType.NEWS :
                                                                                                PageType.HOME_SCREEN.getPageName().equals(type) ? PageType.HOME_SCREEN :
                                                                                                        PageType.UNKNOWN;
    }

}
