/*
 * Builds a new header map on each call. getDefaultHeaders sets vendor Content-Type and Accept
 * values carrying the API version from ApiClient and adds X-Authorization from the opaque user id.
 * getJsonHeaders and getPlainTextHeaders both go through buildHeaders, which sets the given
 * content type and adds Authorization from the pairing token.
 */
package com.zenritec.rave.ife.util;

import android.text.TextUtils;

import com.zenritec.rave.ife.core.ApiClient;
import com.zenritec.rave.ife.core.PairingManager;

import java.util.HashMap;
import java.util.Map;

/**
 * Utility class which provides header maps.
 */
public class HeaderUtils {

    public static Map<String, String> getDefaultHeaders() {
        final Map<String, String> headers = new HashMap<>();

        // With an API version of "2", both Content-Type and Accept read
        // application/vnd.ziirave-v2hal+json;charset=UTF-8.
        headers.put("Content-Type", String.format("application/vnd.ziirave-v%shal+json;charset=UTF-8", ApiClient.peekInstance().getApiVersion()));
        headers.put("Accept", String.format("application/vnd.ziirave-v%shal+json;charset=UTF-8", ApiClient.peekInstance().getApiVersion()));

        // The header is added only when the opaque user id is neither null nor empty.
        if (TextUtils.isEmpty(ApiClient.peekInstance().getOpaqueUserId())) {
            if (headers.containsKey("X-Authorization")) {
                headers.remove("X-Authorization");
            }
        } else {
            headers.put("X-Authorization", ApiClient.peekInstance().getOpaqueUserId());
        }
        return headers;
    }

    /**
     * Provides headers with Json Content type for API requests.
     */
    public static Map<String, String> getJsonHeaders() {
        return buildHeaders("application/json");
    }

    /**
     * Provides headers with plain/text Content type for API requests.
     */
    public static Map<String, String> getPlainTextHeaders() {
        return buildHeaders("plain/text");
    }

    private static Map<String, String> buildHeaders(String contentType) {
        final Map<String, String> headers = new HashMap<>();
        headers.put("Content-Type", contentType);

        // Without a pairing token the map holds only Content-Type.
        if (TextUtils.isEmpty(PairingManager.getInstance().getToken())) {
            if (headers.containsKey("Authorization")) {
                headers.remove("Authorization");
            }
        } else {
            headers.put("Authorization", PairingManager.getInstance().getToken());
        }
        return headers;
    }

}
