/*
 * Plain holder of five public text fields describing one audio item.
 */
package com.zenritec.rave.ife.model;

public class AudioOverlayInfo {
    public String artists;
    public String synopsis;
    public String genres;
    public String yearDuration;
    public String title;
}
