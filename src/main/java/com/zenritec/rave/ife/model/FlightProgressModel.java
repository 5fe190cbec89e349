/*
 * Plain holder pairing a flight's progress value with its duration.
 */
package com.zenritec.rave.ife.model;

public class FlightProgressModel {
	public int progress;
	public int duration;
}
