/*
 * Enumerates five text style kinds, with no attached data.
 */
package com.zenritec.rave.ife.constants;

public enum TextStyle
{
	LOGO_MENU,
	TEXT_MENU_DROPDOWN,
	TEXT_MENU,
	TEXT,
	TEXT_CLOSE;
}
