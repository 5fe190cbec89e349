/*
 * Enumerates three display modes, Square, List and Portrait, with no attached data.
 */
package com.zenritec.rave.ife.constants;

public enum DisplayMode
{
	Square,
	List,
	Portrait;
}
