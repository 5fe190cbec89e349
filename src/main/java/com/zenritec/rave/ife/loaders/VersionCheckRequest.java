package com.zenritec.rave.ife.loaders;

import android.text.TextUtils;

import com.a.a.b.d;
import com.a.a.j;
import com.a.a.m;
import com.a.a.o;
import com.a.a.t;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import a.a.a_2;

/**
 * Version check request. Fetches the server's version from the url specified and compares it with
 * the version of the application running.
 */
public class VersionCheckRequest extends m<Boolean> {
    private o.b<Boolean> listener;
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
                               o.b<Boolean> listener, o.a_2 errorListener) {
        super(0 /* GET */, url, errorListener);
        this.listener = listener;
        this.expectedVersion = expectedVersion;
        a(false);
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
        a_2.b("version check: server(%s) vs app(%s)", actualVersion, expectedVersion);
        return com.minoza.axdroid.library.c.a_2.a(expectedVersion, actualVersion);
    }

    @Override
    protected o<Boolean> a(j response) {
        o<Boolean> result;
        // Only 200 and 304 are read. Any other status, or a null response, becomes an error that
        // names the status.
        if (response != null && (response.a == 200 || response.a == 304)) {
            String content;
            try {
                content = new String(response.b, d.a(response.c));
            } catch (UnsupportedEncodingException e) {
                // Falls back to the platform default charset instead of failing.
                content = new String(response.b);
            }
            // Only a true comparison is delivered to the listener. The false case is reported
            // through the error listener.
            result = checkVersion(content).booleanValue() ? o.a(Boolean.TRUE, d.a(response)) :
                           o.a(new t("Application is up to date"));
        } else {
            result = o.a(new t("Request returns " +
                                                                       ((response != null) ? response.a :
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
            this.listener.a(outcome);
        }
    }

    @Override
    protected void b(Boolean o) {
        notifyListener(o);
    }

    @Override
    public Map<String, String> j() {
        // A new map is built on each call and holds only Content-Type, with no default headers.
        HashMap<String, String> headers = new HashMap<>();
        headers.put("Content-Type", "text/plain");
        return headers;
    }
}
