/*
 * Holds three color strings mapped from dotted JSON keys and picks a text color for a ColorToken.
 */
package com.zenritec.rave.ife.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.zenritec.rave.ife.constants.ColorToken;

public class Detail {
	
	@JsonProperty(value = "primary.text")
	public String primaryTextColor;
	
	@JsonProperty(value = "secondary.text")
	public String secondaryTextColor;
	
	@JsonProperty(value = "master.background")
	public String background;

	public String getTextColor(ColorToken color) {
		// Compares by enum name, so any token other than PRIMARY_TEXT yields the secondary color.
		return ColorToken.PRIMARY_TEXT.name().equals(color.name()) ? primaryTextColor : secondaryTextColor;
	}

}
