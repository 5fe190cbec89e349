/*
 * A single genre entry holding only its name.
 */
package com.zenritec.rave.ife.model;

public class MediaGenre {
	public String name;
}
