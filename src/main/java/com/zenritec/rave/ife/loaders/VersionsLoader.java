/*
 * Requests the server's supported API versions, picks the one this client will use and passes it
 * to ApiClient.
 */
package com.zenritec.rave.ife.loaders;

import com.android.volley.Response;
import com.minoza.axdroid.library.util.VersionUtils;
import com.zenritec.rave.ife.core.ApiClient;
import com.zenritec.rave.ife.model.VersionsModel;

import java.util.Collections;
import java.util.Map;

public class VersionsLoader extends JsonRequest {
  public VersionsLoader(String url,
                        Response.Listener<VersionsModel> listener,
                        Response.ErrorListener errorListener) {
    super(url, VersionsModel.class, listener, errorListener);
    setEmptyAllowed(false);
  }

  /**
   * Keeps each supported version that compares at or below CLIENT_API_VERSION and at or above the
   * current pick, so the pick ends as the greatest acceptable one. If none qualifies, or the list
   * is empty, versionIsNotSupported is set and ApiClient is given DEFAULT.
   */
  protected VersionsModel selectVersion(VersionsModel versions) {
    // Cleared first so a reused model keeps no earlier choice. The first compare(...) call in the loop
    // then receives null as its second argument.
    versions.usesVersion = null;
    for (int i = 0; i < versions.supportedVersions.length; ++i) {
      String version = versions.supportedVersions[i];
      if (VersionUtils.compare(VersionsModel.CLIENT_API_VERSION, version) >= 0) {
        if (VersionUtils.compare(version, versions.usesVersion) >= 0) {
          versions.usesVersion = version;
        }
      }
    }
    versions.versionIsNotSupported = versions.usesVersion == null;
    ApiClient.peekInstance().setApiVersion(versions.versionIsNotSupported ? VersionsModel.DEFAULT : versions.usesVersion);
    return versions;
  }

  @Override
  protected Object transformResponse(Object response) {
    return selectVersion((VersionsModel) response);
  }

  /**
   * Replaces the inherited headers with an empty map for this request.
   */
  @Override
  public Map<String, String> getHeaders() {
    return Collections.emptyMap();
  }
}
