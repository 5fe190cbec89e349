/*
 * One HAL link: its href and whether it is templated.
 */
package com.zenritec.rave.ife.model;

public class Link {
	public boolean templated;
	public String href;
}
