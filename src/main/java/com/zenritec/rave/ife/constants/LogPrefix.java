/*
 * Supplies fixed text prefixes for log lines by area; getPrefix returns the string to prepend.
 */
package com.zenritec.rave.ife.constants;

/**
 * Constants for logs
 */
public enum LogPrefix
{
	INITIALIZATION("###INITIALIZATION: "),
	CONNECTION("###CONNECTION: "),
	PLAYBACK("###PLAYBACK: "),
	ZONE_3("###ZONE3###"),
	ZONE_4("###ZONE4###");
	
	private String prefix;
	
	private LogPrefix(String prefix)
	{
		this.prefix = prefix;
	}
	
	public String getPrefix()
	{
		return this.prefix;
	}
}
