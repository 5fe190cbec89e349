/*
 * API version data: the list of supported versions, the version in use and a flag for an
 * unsupported version.
 */
package com.zenritec.rave.ife.model;

import com.fasterxml.jackson.annotation.JsonProperty;

public class VersionsModel {

    public static final String CLIENT_API_VERSION = "2.1";
    public static final String DEFAULT = "2.1";

    public boolean versionIsNotSupported;
    @JsonProperty("supported_versions")
    public String[] supportedVersions;
    public String   usesVersion = CLIENT_API_VERSION;

    /**
     * Fallback model that lists only DEFAULT as supported and also uses it.
     */
    public static VersionsModel getDefault() {
        VersionsModel model = new VersionsModel();
        model.supportedVersions = new String[] { DEFAULT };
        model.usesVersion = DEFAULT;
        return model;
    }
}
