/*
 * Maps each UI colour role to a dotted string key and an Android colour resource id, and finds the
 * role back from an id. The mapping is fixed when the class loads; callers read it through getKey
 * and getColorRes, or resolve an id with fromColorRes, which falls back to UNKNOWN.
 */
package com.zenritec.rave.ife.constants;

import com.lufthansa.secondscreen.R;

public enum ColorToken
{
    /* UNKNOWN */
    UNKNOWN("unknown", -1),
    /* TEXT */
    PRIMARY_TEXT("primary.text", R.color.ra_primary_text),
    SECONDARY_TEXT("secondary.text", R.color.ra_secondary_text),
    ACTIVE_TEXT("active.text", R.color.ra_active_text),
    /* ICON */
    PRIMARY_ICON("primary.icon", R.color.ra_primary_icon),
    SECONDARY_ICON("secondary.icon", R.color.ra_secondary_icon),
    ACTIVE_ICON("active.icon", R.color.ra_active_icon),
    /* BUTTON */
    PRIMARY_BUTTON("primary.button", R.color.ra_primary_button),
    PRIMARY_BUTTON_OUTLINE("primary.button.outline", R.color.ra_primary_button_outline),
    PRIMARY_BUTTON_TEXT("primary.button.text", R.color.ra_primary_button_text),
    SECONDARY_BUTTON("secondary.button", R.color.ra_secondary_button),
    SECONDARY_BUTTON_OUTLINE("secondary.button.outline", R.color.ra_secondary_button_outline),
    SECONDARY_BUTTON_TEXT("secondary.button.text", R.color.ra_secondary_button_text),
    /* PROGRESS */
    PROGRESS_BACKGROUND("progress.background", R.color.ra_progress_background),
    PROGRESS_INDICATOR("progress.indicator", R.color.ra_progress_indicator),
    /* WIDGET */
    WIDGET_TITLE_BACKGROUND("widget.title.background", R.color.ra_widget_title_background),
    WIDGET_BACKGROUND("widget.background", R.color.ra_widget_background),
    /* NAV PANEL */
    NAV_PANEL_BACKGROUND("nav.panel.background", R.color.ra_nav_panel_background),
    NAV_PANEL_BACKGROUND_ACTIVE("nav.panel.background.active", R.color.ra_nav_panel_background_active),
    /* VPCU BAR */
    VPCU_BAR_BACKGROUND("vpcu.bar.background", R.color.ra_vpcu_bar_background),
    /* MISC */
    DIVIDER_COLOR("primary.divider", R.color.ra_divider_color);


    ColorToken(String key, int colorRes)
    {
        this.key = key;
        this.colorRes = colorRes;
    }

    /**
     * Scans the constants in declaration order and returns the first whose resource id equals
     * colorRes, so if two constants shared an id the earlier one would win. An id with no match
     * yields UNKNOWN, never null.
     */
    public static ColorToken fromColorRes(int colorRes)
    {
        for (ColorToken colorToken : ColorToken.values())
        {
            if (colorToken.getColorRes() == colorRes)
            {
                return colorToken;
            }
        }

        return UNKNOWN;
    }

    private String key;
    private int colorRes;

    public String getKey()
    {
        return key;
    }

    public int getColorRes()
    {
        return colorRes;
    }
}
