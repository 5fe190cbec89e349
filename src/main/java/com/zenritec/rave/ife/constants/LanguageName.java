/*
 * Holds a native-script display name for each language code and looks one up by code.
 */
package com.zenritec.rave.ife.constants;

public enum LanguageName
{
	ara ("العربية"),
	cat ("Català"),
	zhc ("中文"),
	yue ("廣東話"),
	cmn ("普通话"),
	chi ("简体中文"),
	zho ("繁體中文"),
	zht ("台語"),
	dan ("Dansk"),
	nld ("Nederlands"),
	eng ("English"),
	fas ("فارسی"),
	fin ("Suomi"),
	cfr ("Canadienne-Française"),
	fra ("Français"),
	deu ("Deutsch"),
	ger ("Deutsch"),
	ell ("ελληνικά"),
	heb ("Hebrew"),
	hin ("हिंदी"),
	hun ("Magyar"),
	ice ("Íslenska"),
	ita ("Italiano"),
	jpn ("日本語"),
	kaz ("Қазақ"),
	kor ("한국어"),
	may ("Bahasa"),
	msa ("Bahasa"),
	pol ("Polski"),
	pbr ("Português"),
	por ("Português"),
	pan ("ਪੰਜਾਬੀ"),
	rus ("Русский"),
	sin ("Sinhalese"),
	spl ("Español"),
	spa ("Español"),
	swe ("Svensk"),
	tam ("தமிழ்"),
	tha ("ไทย"),
	tur ("Türkçe"),
	urd ("اردو\u200f"),
	vie ("Tiếng Việt"),
	dvs ("English AD"),
	;
	
	public String displayName;
	
	private LanguageName(String displayText)
	{
		this.displayName = displayText;
	}
	
	/**
	 * Compares against the constant name, since toString is not overridden; an unknown or null
	 * code returns an empty string rather than null. Duplicates such as deu and ger both give
	 * "Deutsch".
	 */
	public static String lookupDisplayName(String guiLanguage)
	{
		for (LanguageName lName : LanguageName.values())
		{
			if (lName.toString().equals(guiLanguage))
			{
				return lName.displayName;
			}
		}
		return "";
	}
}
