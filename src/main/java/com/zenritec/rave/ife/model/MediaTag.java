/*
 * A single tag entry holding only its name.
 */
package com.zenritec.rave.ife.model;

public class MediaTag {
	public String name;
}
