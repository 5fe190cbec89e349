/*
 * Jackson-mapped payload of a remote playback message. One flat shape carries position data, error
 * details, language and track choices, and display, brightness and volume settings. @JsonProperty
 * maps the snake_case JSON keys onto the fields. Fields that are absent from a given message keep
 * their Java defaults of 0, false or null.
 */
package com.zenritec.rave.ife.model;

import com.fasterxml.jackson.annotation.JsonProperty;

public class RemotePlaybackDataModel {

    @JsonProperty("media_id")
    public long    mediaId;
    @JsonProperty("is_preview")
    public boolean isPreview;
    public long    position;
    public long    runtime;
    /**
     * The JSON key "controls_enabled" lands here even though the field name differs.
     */
    @JsonProperty("controls_enabled")
    public boolean controlEnabler;

    @JsonProperty("error_event")
    public String errorEvent;
    @JsonProperty("error_code")
    public int    errorCode;
    @JsonProperty("details")
    public String errorDetails;

    @JsonProperty("audio_language")
    public String audioLang;
    @JsonProperty("subtitle_language")
    public String subtitleLang;
    public int     track;
    public boolean enabled;
    public String  language;
    @JsonProperty("display_on")
    public boolean displayOn;
    public int brightness;
    public int volume;

    /**
     * Renders all sixteen fields in one bracketed line. String fields are wrapped in quotes, so a
     * null value prints as 'null'.
     */
    @Override public String toString() {
        return "[mediaId=" + mediaId +
                ", isPreview=" + isPreview +
                ", position=" + position +
                ", runtime=" + runtime +
                ", controlEnabler=" + controlEnabler +
                ", audioLang='" + audioLang + '\'' +
                ", subtitleLang='" + subtitleLang + '\'' +
                ", track=" + track +
                ", errorEvent='" + errorEvent + '\'' +
                ", errorCode=" + errorCode +
                ", errorDetails='" + errorDetails + '\'' +
                ", enabled=" + enabled +
                ", language='" + language + '\'' +
                ", displayOn=" + displayOn +
                ", brightness=" + brightness +
                ", volume=" + volume + "]";
    }
}
