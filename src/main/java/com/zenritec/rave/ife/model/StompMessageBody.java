/*
 * Body of a STOMP message: readiness status, flight progress figures, airport codes, and PA and
 * decompression flags.
 */
package com.zenritec.rave.ife.model;

import com.zenritec.rave.ife.constants.ReadinessState;

public class StompMessageBody {
    public ReadinessState status;
    public int duration;
    public float timeToDestination;
    public int distanceToDestination;
    public int cityPairDistance;
    public String destinationAirportCity;
    public String destinationAirportCode;
    public String departureAirportCode;
    public String pa_zones;
    /**
     * Boxed Booleans, so these can be null as well as true or false.
     */
    public Boolean pa_interrupt;
    public Boolean decompression;

    public boolean isEntertainmentOn() {
        // Entertainment counts as on only when status is READY; a null status gives false.
        return ReadinessState.READY == status;
    }
}
