/*
 * JSON shape of a subview theme entry; dotted keys such as "primary.text" map onto plain fields.
 */
package com.zenritec.rave.ife.model;

import com.fasterxml.jackson.annotation.JsonProperty;

public class SubviewItemModel {

    @JsonProperty("detail")
    public Detail detail;
    @JsonProperty(value = "master.background")
    public String background;
    @JsonProperty(value = "primary.text")
    public String primaryTextColor;
    @JsonProperty(value = "secondary.text")
    public String secondaryTextColor;
}
