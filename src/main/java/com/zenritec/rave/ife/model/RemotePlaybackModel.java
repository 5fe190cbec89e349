/*
 * Envelope that pairs an event name with its data payload.
 */
package com.zenritec.rave.ife.model;

public class RemotePlaybackModel {

    public String event;
    public RemotePlaybackDataModel data;
}
