/*
 * Reads the link stored under the "items" key of a HAL-style _links map and exposes it or its
 * href, null when absent.
 */
package com.zenritec.rave.ife.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Map;

public class HalModel {
	private static final String LINK_KEY = "items";
	@JsonProperty(value = "_links")
	public Map<String, Link> links;

	public Link getLink() {
		Link itemsLink = null;
		if (links != null && links.containsKey(LINK_KEY)) {
			itemsLink = links.get(LINK_KEY);
		}
		return itemsLink;
	}

	public String getLinkHref() {
		Link itemsLink = getLink();
		return itemsLink == null ? null : itemsLink.href;
	}
}
