/*
 * An asset listed only for play sequences, with the same JSON fields as MediaAsset apart from
 * advertisement and playbackControls; Media.createMediasList copies some of its fields into a new
 * MediaAsset marked as an advertisement.
 */
package com.zenritec.rave.ife.model;

import com.fasterxml.jackson.annotation.JsonProperty;

public class MediaPlaySequenceAsset {
	@JsonProperty(value = "audio_tracks")
	public StreamLanguage[] audioTracks;
	@JsonProperty(value = "subtitle_tracks")
	public StreamLanguage[] subtitleTracks;
	@JsonProperty(value = "asset_id")
	public String assetId;
	@JsonProperty(value = "token_url")
	public String tokenUrl;
	@JsonProperty(value = "play_url")
	public String playUrl;
	public boolean trailer;
	public String runtime;
	@JsonProperty(value = "publication_date")
	public String publicationDate;
	public String artists;
	public boolean encrypted;
	public String encode;
	public String title;
	public int track;
	public long runtimeSeconds;
	public int pages;
}
