/*
 * Result of a pairing request: the API version, connect and status URIs, pairing code, seat data
 * and poll interval are bound to snake_case keys through @JsonProperty, while responseCode, reason
 * and token have no override. isPaired starts false when the key is absent.
 */
package com.zenritec.rave.ife.model;

import com.fasterxml.jackson.annotation.JsonProperty;

public class PairingResponse {
	@JsonProperty(value = "api_version")
	public int apiVersion;
	@JsonProperty(value = "ped_connect_uri")
	public String pedConnectUrl;
	@JsonProperty(value = "virtual_pcu_uri")
	public String vpcuUrl;
	@JsonProperty(value = "status_uri")
	public String statusUri;
	@JsonProperty(value = "pairing_code")
	public int pairingCode;
	@JsonProperty(value = "is_paired")
	public boolean isPaired = false;
	@JsonProperty(value = "seat_id")
	public String seatId;
	@JsonProperty(value = "seat_zone")
	public String seatZone;
	@JsonProperty(value = "poll_frequency_ms")
	public int pollFrequencyInMs;
	@JsonProperty(value = "seat_uri")
	public String seatUri;
	public int responseCode;
	public String reason;
	public String token;
}
