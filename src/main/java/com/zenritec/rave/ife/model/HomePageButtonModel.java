/*
 * Holds a home-page link button mapped from JSON and chooses its label by language code.
 */
package com.zenritec.rave.ife.model;

import android.text.TextUtils;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Map;

public class HomePageButtonModel {

    public String url;

    @JsonProperty(value = "text_color")
    public String textColor;

    @JsonProperty(value = "background")
    public String background;

    @JsonProperty(value = "label_default")
    public String labelDefault = "Visit our web site";

    @JsonProperty(value = "label_translations")
    public Map<String, String> translations;

    public static boolean shouldShowLinkButton(HomePageButtonModel model) {
        // Static so it accepts a null model; the button needs both a non-empty url and a non-empty
        // default label.
        return model != null && !TextUtils.isEmpty(model.url) && !TextUtils.isEmpty(model.labelDefault);
    }

    public String getTranslationForLang(String langCode) {
        // Falls back to labelDefault whenever no translation exists for langCode; a key that is
        // present with a null value still returns null.
        if (translations == null || translations.size() <= 0 || !translations.containsKey(langCode)) {
            return labelDefault;
        }
        return translations.get(langCode);
    }
}
