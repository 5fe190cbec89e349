/*
 * Maps an image widget's page from JSON and builds full URLs for its image and its popup, swapping
 * in a per-language override when one exists for the given language. Both URLs hang off the
 * branding folder of the app's current configuration.
 */
package com.zenritec.rave.ife.model;

import com.zenritec.rave.ife.logging.Logger;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.zenritec.rave.ife.application.App;
import com.zenritec.rave.ife.util.OrientationUtils;

import java.util.Map;

public class ImageWidgetPage {
	public String image;
	public String popup;
	public String url;
	
	@JsonProperty(value = "image_overrides")
	public Map<String, String> translatedImages;
	
	@JsonProperty(value = "popup_overrides")
	public Map<String, String> translatedPopups;

	public String getImage(String lang) {
		String img = image;
		if(translatedImages != null && translatedImages.containsKey(lang)){
			img = translatedImages.get(lang); 
		}
		return App.getAppState().getConfiguration().getBrandingFolderUrl() + "widgets/" + OrientationUtils.getOrientationName() + "/" + img;
	}
	
	public String getImageDetails(String lang) {
		String img = popup;
		if(translatedPopups != null && translatedPopups.containsKey(lang)){
			Logger.log("--- Found lang, using " + lang);
			img = translatedPopups.get(lang); 
		}
		else{
			Logger.log("--- Did not found lang, using " + popup);
		}
		return App.getAppState().getConfiguration().getBrandingFolderUrl() + "widgets/" + OrientationUtils.getOrientationName() + "/" + img;
	}
}
