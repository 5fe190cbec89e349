/*
 * Describes one home-screen widget mapped from JSON and resolves its link and type. getLinkHref
 * reads the "items" entry of _links, and getType turns the raw type string into a WidgetType.
 */
package com.zenritec.rave.ife.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.zenritec.rave.ife.constants.WidgetType;

import java.util.Map;

public class HomeWidget {

	private static final String LINK_KEY = "items";
	public String text;
	public String type;
	@JsonProperty(value = "_links")
	public Map<String, Link> links;

	@JsonProperty(value = "widget_id")
	public int widgetId;
	
	@JsonProperty(value = "display_order")
	public int displayOrder;
	
	@JsonProperty(value = "branding_name")
	public String brandingName;
	
	public WidgetBrandingModel brandingModel;
	
	/**
	 * Jackson builds instances through this no-argument constructor.
	 */
	public HomeWidget(){
		
	}
	
	private Link getLink() {
		Link itemsLink = null;
		if (links != null && links.containsKey(LINK_KEY)) {
			itemsLink = links.get(LINK_KEY);
		}
		return itemsLink;
	}
	
	public String getLinkHref(){
		Link itemsLink = getLink();
		return itemsLink == null ? null : itemsLink.href;
	}

	public WidgetType getType() {
		// Compares type with each constant's widget class name in declaration order; an unmatched
		// type yields UNKNOWN rather than null.
		for(WidgetType t : WidgetType.values()){
			if(t.getWidgetClassName().equals(type)){
				return t;
			}
		}
		return WidgetType.UNKNOWN;
	}

}
