/*
 * Snapshot used to resume a media item: position, runtime, remaining time, the preview flag and
 * the chosen languages.
 */
package com.zenritec.rave.ife.model;

public class ResumePlaybackModel {
    public long remainingTime = 0;
    public boolean isPreview;
    public long runTime = 0;
    public String audioLang;
    public String subtitleLang;
    public long mediaId;
    public long position = 0;
}
