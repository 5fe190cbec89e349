/*
 * Theme colors, background and detail for one keyed subview.
 */
package com.zenritec.rave.ife.model;

import com.zenritec.rave.ife.constants.ColorToken;

public class SubviewItem {

    public String key;

    public String masterBackground;

    public String primaryTextColor;

    public String secondaryTextColor;

    public Detail detail;

    public SubviewItem(String key) {
        this.key = key;
    }

    public String getTextColor(ColorToken colorToken) {
        // Compares the tokens by enum name: PRIMARY_TEXT picks the primary color and any other
        // token picks the secondary one.
        return colorToken.name().equals(ColorToken.PRIMARY_TEXT.name()) ? primaryTextColor : secondaryTextColor;
    }
}
