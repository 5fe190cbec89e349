/*
 * Holds branding colors, a background, an icon and subview items keyed by name, for the view named
 * by key.
 */
package com.zenritec.rave.ife.model;

import com.zenritec.rave.ife.constants.ColorToken;

import java.util.HashMap;

public class BrandingView {
    public String key;
    public Detail detail;
    public String primaryTextColor;
    public String secondaryTextColor;
    public String masterBackground;
    public HashMap<String, SubviewItem> subviewItems = new HashMap<>();
    public String menuItemIcon;

    public BrandingView(String key) {
        this.key = key;
    }

    /**
     * Compares enum names, so PRIMARY_TEXT gives the primary color and every other token gives the
     * secondary color.
     */
    public String getTextColor(ColorToken token) {
        if (ColorToken.PRIMARY_TEXT.name().equals(token.name())) {
            return primaryTextColor;
        } else {
            return secondaryTextColor;
        }
    }
}
