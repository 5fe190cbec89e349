/*
 * An image reference with its type, href, height and caption; the TYPE_ constants are fixed
 * strings for the type field.
 */
package com.zenritec.rave.ife.model;

public class MediaImage {
	public static final String TYPE_POSTER = "poster";
	public static final String TYPE_THUMBNAIL = "thumbnail";
	public static final String TYPE_444 = "444";
	public static final String TYPE_1110 = "1110";
	public static final String TYPE_ARTICLE = "article";

	public String type;
	public String href;
	public int height;
	public String caption;
}
