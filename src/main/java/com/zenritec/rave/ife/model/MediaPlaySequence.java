/*
 * One play-sequence step; Media.createMediasList parses playbackOrder as a 1-based position and
 * matches encodes by asset id.
 */
package com.zenritec.rave.ife.model;

import com.fasterxml.jackson.annotation.JsonProperty;

public class MediaPlaySequence {
	@JsonProperty(value = "playback_order")
	public String playbackOrder;
	@JsonProperty(value = "playback_controls")
	public String playbackControls;
	public Encodes[] encodes;
}
