/*
 * Mutable record of the current playback: position and runtime, flags for preview, remote, audio
 * and advertisement playback, the chosen languages and the player state.
 */
package com.zenritec.rave.ife.model;

import com.zenritec.rave.ife.constants.PlayerState;

public class PlayModel {

    public long    position        = 0;
    public long    runtime         = 0;
    public boolean isPreview;
    public boolean isRemote;
    public boolean isControlsEnabled = true;
    public boolean isAudio;
    public boolean isAdvertisement;
    public String  audioLang;
    public String  subtitleLang;
    public PlayerState state       = PlayerState.PREPARING;
    /**
     * Track and media ids start at -1 until they are set.
     */
    public int             trackId     = -1;
    public long            mediaId     = -1;
}
