/*
 * Token response that exposes its "playlist" link as the server URL.
 */
package com.zenritec.rave.ife.model;

public class TokenModel extends HalModel {

    public String token;
    public String ticket;

    public String getServerUrl() {
        // Returns null when links is null or the playlist entry is missing or null.
        if (links != null && links.containsKey("playlist") && links.get("playlist") != null) {
            return links.get("playlist").href;
        }
        return null;
    }

}
