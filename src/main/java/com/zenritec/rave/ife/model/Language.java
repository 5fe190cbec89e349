/*
 * A language offered by the server; apiLanguage, read from the JSON "language" key, is the
 * matching key, and title serves as its NamedItem name.
 */
package com.zenritec.rave.ife.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.zenritec.rave.ife.view.NamedItem;

public class Language implements NamedItem {
	@JsonProperty(value = "language")
	public String apiLanguage;
	public String guiLanguage;
	public String title;
	
	@Override
	public String getName() {
		return title;
	}
}
