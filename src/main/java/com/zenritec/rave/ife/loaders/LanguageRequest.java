/*
 * Sends the chosen language code to the server as a POST with a JSON body of the form {"language":
 * code} and reports success as a Boolean. It replaces JsonRequest's parsing, so the response body
 * is never read and only the status code decides the outcome. This class's parseNetworkResponse
 * does not call transformResponse.
 */
package com.zenritec.rave.ife.loaders;

import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.net.HttpURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class LanguageRequest extends JsonRequest<Boolean> {


    public LanguageRequest(String url, String languageCode, Response.Listener<Boolean> listener,
                           Response.ErrorListener errorListener) {
        super(Method.POST, url, buildLanguageJson(languageCode), Boolean.class, listener, errorListener);
    }

    private static String buildLanguageJson(String languageCode) {
        JSONObject languageJson = new JSONObject();
        // If put fails, the exception is logged and null is returned, so the request goes out with
        // no body.
        String languageJsonString = null;

        try {
            languageJson.put("language", languageCode);
            languageJsonString = languageJson.toString();
        } catch (JSONException e) {
            Timber.w("Json Fail: %s", e.getMessage());
        }

        return languageJsonString;
    }


    @Override
    protected Response<Boolean> parseNetworkResponse(NetworkResponse response) {
        Response<Boolean> result;
        // Only 202 Accepted counts as success. A 200 or any other status becomes a VolleyError for
        // the error listener, with the status code in its message.
        if (response.statusCode == HttpURLConnection.HTTP_ACCEPTED) {
            result = Response.success(true, HttpHeaderParser.parseCacheHeaders(response));
        } else {
            result = Response.error(new VolleyError("response not accepted by server: " +
                                                false + " with status code: " + response.statusCode));

        }
        return result;
    }

    @Override
    protected Boolean transformResponse(Boolean response) {
        return processResult(response);
    }

    /*
     * Override this to modify result before it is returned.
     */
    protected Boolean processResult(Boolean result) {
        return result;
    }
}
