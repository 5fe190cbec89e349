/*
 * Holds the shuffle flag and the repeat mode; by default neither shuffle nor repeat is on.
 */
package com.zenritec.rave.ife.model;

public class PlayPreferences {

    public boolean    isShuffled = false;
    public RepeatType repeatType = RepeatType.NONE;

    public enum RepeatType {
        NONE,
        REPEAT_LIST,
        REPEAT_TRACK
    }
}
