/*
 * JSON theme entry for a view: background, text colors, detail, menu icon and submenu item models
 * keyed by name.
 */
package com.zenritec.rave.ife.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Map;

public class ViewModel {

    @JsonProperty(value = "master.background")
    public String background;

    @JsonProperty(value = "primary.text")
    public String primaryTextColor;

    @JsonProperty(value = "secondary.text")
    public String secondaryTextColor;

    @JsonProperty(value = "detail")
    public Detail detail;

    @JsonProperty(value = "menu.item.icon")
    public String icon;

    /**
     * Each value uses the same dotted-key shape as SubviewItemModel.
     */
    @JsonProperty(value = "submenu_items")
    public Map<String, SubviewItemModel> subviewItems;
}
