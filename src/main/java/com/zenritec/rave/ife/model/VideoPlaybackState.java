/*
 * Playback state of one video, keyed by id. It holds a flag for each pause cause, the position and
 * duration, the chosen audio and subtitle tracks, and the current and previous player states.
 */
package com.zenritec.rave.ife.model;

import com.zenritec.rave.ife.constants.PlayerState;

public class VideoPlaybackState {
    public String           id;
    public boolean          pausedByDialog;
    public boolean          pausedByPa;
    public boolean          pausedByDeactivation;
    public boolean          pausedByUser;
    public boolean          pausedByDecompression;

    public int              position                = 0;
    public int              duration                = 0;

    public int              selectedAudioTrack      = 0;
    public int              selectedAudioTrackIndex = 0;

    public int              selectedSubtitleTrack      = -1;
    public int              selectedSubtitleTrackIndex = 0;

    public PlayerState currentState  = PlayerState.UNDEFINED;
    public PlayerState lastState = PlayerState.UNDEFINED;

    //region - 0 - Constructors

    public VideoPlaybackState(String id) {
        this.id = id;
    }

    //endregion

    //region - 1 - Properties

    public boolean isPaused() {
        // Only the PAUSED state counts; the pausedBy flags play no part here.
        return currentState == PlayerState.PAUSED;
    }

    public boolean isPrepared() {
        // Prepared means any state other than PREPARING, UNDEFINED or STOPPED; a new instance
        // starts as UNDEFINED, so it is not prepared.
        return currentState != PlayerState.PREPARING &&
               currentState != PlayerState.UNDEFINED &&
               currentState != PlayerState.STOPPED;
    }

    //endregion
}
