package com.zenritec.rave.ife.loaders;

import android.text.TextUtils;

import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.minoza.axdroid.library.util.VersionUtils;

import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;

import timber.log.Timber;

/**
 * Version check request. Fetches the server's version from the url specified and compares it with
 * the version of the application running.
 */
public class VersionCheckRequest extends Request<Boolean> {
    private Response.Listener<Boolean> listener;
    private final String expectedVersion;

    /**
     * Creates the version check request object.
     *
     * @param url The url from which version is fetched.
     * @param expectedVersion The current version of the application.
     * @param listener The listener handling the response.
     * @param errorListener The listener handling the error.
     */
    public VersionCheckRequest(String url, String expectedVersion,
                               Response.Listener<Boolean> listener, Response.ErrorListener errorListener) {
        super(Method.GET, url, errorListener);
        this.listener = listener;
        this.expectedVersion = expectedVersion;
        setShouldCache(false);
    }

    /**
     * Determines if the currently installed application is up to date or needs to be upgraded.
     * @param actualVersion The version returned from the url check.
     * @return True if app needs to be upgraded, false if current app is up to date.
     */
    private Boolean checkVersion(String actualVersion) {
        // TextUtils.isEmpty also covers null, so a null or empty body reaches the comparison as it
        // is. Anything else is trimmed first, so "2.1\n" becomes "2.1".
        if (!TextUtils.isEmpty(actualVersion)) {
            actualVersion = actualVersion.trim();
        }
        Timber.d("version check: server(%s) vs app(%s)", actualVersion, expectedVersion);
        return VersionUtils.isNewer(expectedVersion, actualVersion);
    }

    @Override
    protected Response<Boolean> parseNetworkResponse(NetworkResponse response) {
        Response<Boolean> result;
        // Only 200 and 304 are read. Any other status, or a null response, becomes an error that
        // names the status.
        if (response != null && (response.statusCode == HttpURLConnection.HTTP_OK || response.statusCode == HttpURLConnection.HTTP_NOT_MODIFIED)) {
            String content;
            try {
                content = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
            } catch (UnsupportedEncodingException e) {
                // Falls back to the platform default charset instead of failing.
                content = new String(response.data);
            }
            // Only a true comparison is delivered to the listener. The false case is reported
            // through the error listener.
            result = checkVersion(content).booleanValue() ? Response.success(Boolean.TRUE, HttpHeaderParser.parseCacheHeaders(response)) :
                           Response.error(new VolleyError("Application is up to date"));
        } else {
            result = Response.error(new VolleyError("Request returns " +
                                                                       ((response != null) ? response.statusCode :
                                                                               "response is null") + " status"));
        }
        return result;
    }

    /**
     * Replace this method to handle the outcome of the check of an application
     * @param outcome The outcome
     */
    protected void notifyListener(Boolean outcome) {
        // A null listener is allowed, and the outcome is then dropped.
        if (this.listener != null) {
            this.listener.onResponse(outcome);
        }
    }

    @Override
    protected void deliverResponse(Boolean response) {
        notifyListener(response);
    }

    @Override
    public Map<String, String> getHeaders() {
        // A new map is built on each call and holds only Content-Type, with no default headers.
        HashMap<String, String> headers = new HashMap<>();
        headers.put("Content-Type", "text/plain");
        return headers;
    }
}
