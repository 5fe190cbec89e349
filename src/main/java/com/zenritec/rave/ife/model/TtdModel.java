/*
 * Time and distance to destination plus airport data; -1 and empty strings are the unset defaults.
 */
package com.zenritec.rave.ife.model;

public class TtdModel {

    public float timeToDestination = -1;
    public int distanceToDestination = -1;
    public int cityPairDistance = -1;
    public String destinationAirportCity = "";
    public String destinationAirportCode = "";
    public String departureAirportCode = "";

    public int getTimeToDestination() {
        // Rounds up, so 12.2 gives 13; the -1 default stays -1.
        return (int) Math.ceil(timeToDestination);
    }
}
