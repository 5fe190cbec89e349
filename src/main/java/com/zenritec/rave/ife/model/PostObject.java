/*
 * Plain record of an asset id, a language, an integer state and a time, plus a fixed client type
 * string.
 */
package com.zenritec.rave.ife.model;

public class PostObject {

    public static final String CLIENT_TYPE_APPLICATION = "APP";
    public              String asset_id;
    public              String language;
    public              int    state;
    public              int    time;
}
