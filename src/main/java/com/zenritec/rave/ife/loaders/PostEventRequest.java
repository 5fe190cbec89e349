/*
 * Reports a player event to the server as a POST and yields true when the server accepts it.
 * buildJsonBody turns the PostObject into JSON with asset_id, state, time and a fixed client_type
 * of "APP". It adds language only for audio or subtitle changes. parseNetworkResponse decides the
 * outcome from the status code alone, without reading the body.
 */
package com.zenritec.rave.ife.loaders;

import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.zenritec.rave.ife.constants.PlayerState;
import com.zenritec.rave.ife.model.PostObject;

import java.net.HttpURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class PostEventRequest extends JsonRequest<Boolean> {


    public PostEventRequest(String url, PostObject postObject, Response.Listener<Boolean> listener,
                            Response.ErrorListener errorListener) {
        super(Method.POST, url, buildJsonBody(postObject), Boolean.class, listener, errorListener);
    }

    private static String buildJsonBody(PostObject postObject) {
        JSONObject postEventJson = new JSONObject();
        // Stays null if any put fails, so the POST is then sent without a body.
        String postEventJsonString = null;


        try {
            postEventJson.put("asset_id", postObject.asset_id);
            postEventJson.put("state", postObject.state);
            postEventJson.put("time", postObject.time);
            postEventJson.put("client_type", "APP");

            // The language field is sent only when state equals the AUDIO_CHANGE or
            // SUBTITLE_CHANGE value. For other states it is left out even if the PostObject holds
            // one.
            if (PlayerState.AUDIO_CHANGE.getValue() == postObject.state ||
                        PlayerState.SUBTITLE_CHANGE.getValue() == postObject.state) {
                postEventJson.put("language", postObject.language);
            }

            postEventJsonString = postEventJson.toString();
        } catch (JSONException e) {
            Timber.w("Json Fail: %s", e.getMessage());
        }

        return postEventJsonString;
    }

    @Override
    protected Response<Boolean> parseNetworkResponse(NetworkResponse response) {
        Response<Boolean> result;
        // Both 202 Accepted and 201 Created count as success. Other statuses, including 200,
        // become a VolleyError.
        if (response.statusCode == HttpURLConnection.HTTP_ACCEPTED || response.statusCode == HttpURLConnection.HTTP_CREATED) {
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
