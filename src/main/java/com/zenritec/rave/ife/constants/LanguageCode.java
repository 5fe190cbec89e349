/*
 * Maps API language codes to a GUI language code and a native-script title, and fills those into
 * Language objects. applyLanguage resolves by constant name, then by locale lookup, then falls
 * back to the raw code; fromGuiCode goes the other way, from GUI code to constant.
 */
package com.zenritec.rave.ife.constants;

import com.zenritec.rave.ife.model.Language;
import com.zenritec.rave.ife.util.LocaleHelper;

import java.util.Locale;

public enum LanguageCode
{
	ara ("ara", "العربية"),
	cat ("cat", "Català"),
	zhc ("zhc", "中文"),
	yue ("yue", "廣東話"),
	cmn ("cmn", "普通话"),
	/**
	 * Some pairs carry each other's GUI codes: chi holds "zho" and zho holds "chi", and likewise
	 * pbr/por and spl/spa, so for these the name and the GUI code differ.
	 */
	chi ("zho", "简体中文"),
	zho ("chi", "繁體中文"),
	zht ("zht", "台語"),
	dan ("dan", "Dansk"),
	nld ("nld", "Nederlands"),
	eng ("eng", "English"),
	fas ("fas", "فارسی"),
	fin ("fin", "Suomi"),
	cfr ("cfr", "Canadienne-Française"),
	fra ("fra", "Français"),
	deu ("deu", "Deutsch"),
	ger ("deu", "Deutsch"),
	ell ("ell", "ελληνικά"),
	heb ("heb", "Hebrew"),
	hin ("hin", "हिंदी"),
	hun ("hun", "Magyar"),
	ice ("ice", "Íslenska"),
	ita ("ita", "Italiano"),
	jpn ("jpn", "日本語"),
	kaz ("kaz", "Қазақ"),
	kor ("kor", "한국어"),
	may ("may", "Bahasa"),
	msa ("msa", "Bahasa"),
	pol ("pol", "Polski"),
	pbr ("por", "Português"),
	por ("pbr", "Português"),
	pan ("pan", "ਪੰਜਾਬੀ"),
	rus ("rus", "Русский"),
	sin ("sin", "Sinhalese"),
	spl ("spa", "Español"),
	spa ("spl", "Español"),
	swe ("swe", "Svensk"),
	tam ("tam", "தமிழ்"),
	tha ("tha", "ไทย"),
	tur ("tur", "Türkçe"),
	urd ("urd", "اردو\u200f"),
	vie ("vie", "Tiếng Việt"),
	dvs ("dvs", "English AD"),
	;
	
	public String guiLanguage;
	public String title;
	
	private LanguageCode(String guiLanguage, String title)
	{
		this.guiLanguage = guiLanguage;
		this.title = title;
	}
	
	/**
	 * Matches on guiLanguage, not on the constant name, and returns the first hit in declaration
	 * order: "deu" yields deu rather than ger, and "zho" yields chi. A null or unknown code
	 * returns null.
	 */
	public static LanguageCode fromGuiCode(String guiCode)
	{
		for (LanguageCode lang : values())
		{
			if (lang.guiLanguage.equals(guiCode))
			{
				return lang;
			}
		}
		return null;
	}
	
	public static Language applyLanguage(Language lang)
	{
		for (LanguageCode lc : LanguageCode.values())
		{
			if (lc.name().equals(lang.apiLanguage))
			{
				lang.title = lc.title;
				lang.guiLanguage = lc.guiLanguage;
				return lang;
			}
		}
		
		// Reached only when no constant name matches. The locale is used only if its ISO3 code
		// equals apiLanguage exactly; otherwise the raw code becomes both the title and the GUI
		// code.
		Locale locale = LocaleHelper.getInstance().getLocale(lang.apiLanguage);

		if (locale != null && lang.apiLanguage.equals(locale.getISO3Language()))
		{
			lang.guiLanguage = lang.apiLanguage;
			lang.title = LocaleHelper.getCapitalizedLanguage(locale);
		}
		else
		{
			lang.title = lang.apiLanguage;
			lang.guiLanguage = lang.apiLanguage;
		}

		return lang;
	}
}
