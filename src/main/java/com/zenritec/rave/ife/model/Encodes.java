/*
 * Names one asset of a play sequence by asset_id, with its encode string.
 */
package com.zenritec.rave.ife.model;

import com.fasterxml.jackson.annotation.JsonProperty;

public class Encodes {
	@JsonProperty(value = "asset_id")
	public String assetId;
	
	public String encode;
}
