/*
 * Maps three-letter ISO language codes to the platform's available locales and adds static helpers
 * for language names, text direction and direction-marked labels. The map is built once, in the
 * private constructor, on the first getInstance call, and is reused after that.
 */
package com.zenritec.rave.ife.util;

import android.text.Spanned;
import android.text.TextUtils;

import com.zenritec.rave.ife.constants.LanguageCode;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;

public class LocaleHelper {
    private static LocaleHelper instance;

    private Map<String, Locale> isoLanguageMap;

    private LocaleHelper() {
        Locale[] locales = Locale.getAvailableLocales();
        isoLanguageMap = new HashMap<>(locales.length);
        for (Locale locale : locales) {

            String iso3 = null;
            // getISO3Language throws for locales that have no three-letter code, and those locales
            // are skipped.
            try {
                iso3 = locale.getISO3Language();
            } catch (MissingResourceException e) {
                // this locale has no three-letter language code
                continue;
            }

            if (!TextUtils.isEmpty(iso3)) {
                // Many locales share one code; every English region maps to "eng", for example.
                // The last such locale in the platform list replaces the earlier ones.
                isoLanguageMap.put(iso3, locale);
            }
        }
    }

    public static LocaleHelper getInstance() {
        if (instance == null) {
            instance = new LocaleHelper();
        }
        return instance;
    }

    /**
     * Provides Locale object by its ISO 3 letter Language Code, or the default locale if the
     * code is unknown.
     */

    public Locale getLocale(String iso3Code) {
        // Unknown codes, null included, fall back to the current default locale rather than
        // returning null.
        if (!isoLanguageMap.containsKey(iso3Code)) {
            return Locale.getDefault();
        }
        return isoLanguageMap.get(iso3Code);
    }

    public static String getCapitalizedLanguage(Locale locale) {
        StringBuilder builder = new StringBuilder(locale.getDisplayLanguage(locale));
        // Only the first character is upper-cased, so "français" becomes "Français".
        builder.replace(0, 1, String.valueOf(builder.charAt(0)).toUpperCase());

        return builder.toString();
    }

    public static String getLanguageTitle(String code) {
        for (LanguageCode languageCode : LanguageCode.values()) {
            // Compares against each LanguageCode constant's toString; a code that matches none is
            // returned unchanged.
            if (languageCode.toString().equals(code)) {
                return languageCode.title;
            }
        }
        return code;

    }

    /**
     * Checks whether current locale is RTL(Right-to-left language).
     */
    public static boolean isDefaultLocaleRtl() {
        return isRtl(Locale.getDefault());
    }

    /**
     * Checks whether locale is RTL(Right-to-left language).
     */
    public static boolean isRtl(Locale locale) {
        // Direction is judged from the first character of the locale's display name in its own
        // language.
        final byte directionality = Character.getDirectionality(locale.getDisplayName(locale).charAt(0));
        // Both the general and the Arabic right-to-left classes count as RTL.
        return directionality == Character.DIRECTIONALITY_RIGHT_TO_LEFT ||
                directionality == Character.DIRECTIONALITY_RIGHT_TO_LEFT_ARABIC;
    }

    public static Spanned wrapWithDirection(String label) {

        return isDefaultLocaleRtl() ? wrapRtl(label) : wrapLtr(label);
    }

    public static Spanned wrapLtr(String label) {
        // Encloses the label in U+200E left-to-right marks, written as HTML entities, and
        // fromHtmlText turns the result into a Spanned.
        return CompatUtils.fromHtmlText(String.format("&#x200e;%s&#x200e;", label));
    }

    public static Spanned wrapRtl(String label) {
        // Same as wrapLtr, but with U+200F right-to-left marks.
        return CompatUtils.fromHtmlText(String.format("&#x200f;%s&#x200f;", label));
    }
}
