/*
 * Plain holder for a movie's descriptive data, credits and media reference, with no JSON name
 * overrides and no logic.
 */
package com.zenritec.rave.ife.model;

public class MovieModel {
	public String name;
	public int year;
	public String genre;
	public String rating;
	public String code;
	public String cover;
	public int duration;
	public String[] directors;
	public String[] cast;
	public String[] writers;
	public String[] producers;
	public String synopsis;
	public String mediaid;
	public String mediaurl;
	public boolean seatbackonly;
}
