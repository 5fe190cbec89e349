package com.zenritec.rave.ife.loaders;

import com.a.a.b.d;
import com.a.a.j;
import com.a.a.o;
import com.a.a.t;
import com.zenritec.rave.ife.constants.PlayerState;
import com.zenritec.rave.ife.model.PostObject;

import org.json.JSONException;
import org.json.JSONObject;

import a.a.a_2;

/**
 * POSTs a player event, and only the status code decides the outcome.
 */
public class PostEventRequest extends JsonRequest<Boolean> {


    public PostEventRequest(String url, PostObject postObject, o.b<Boolean> listener,
                            o.a_2 errorListener) {
        super(1 /* POST */, url, buildJsonBody(postObject), Boolean.class, listener, errorListener);
    }

    /**
     * Static because it runs as a super() argument, before the instance exists.
     */
    private static String buildJsonBody(PostObject postObject) {
        JSONObject postEventJson = new JSONObject();
        String postEventJsonString = null;


        try {
            postEventJson.put("asset_id", postObject.asset_id);
            postEventJson.put("state", postObject.state);
            postEventJson.put("time", postObject.time);
            // client_type is always "APP".
            postEventJson.put("client_type", "APP");

            // "language" is sent only for audio and subtitle change events. Other states omit it
            // even when it is set.
            if (PlayerState.AUDIO_CHANGE.getValue() == postObject.state ||
                        PlayerState.SUBTITLE_CHANGE.getValue() == postObject.state) {
                postEventJson.put("language", postObject.language);
            }

            postEventJsonString = postEventJson.toString();
        } catch (JSONException e) {
            // The body then stays null, and the request is sent without one.
            a_2.d("Json Fail: %s", e.getMessage());
        }

        return postEventJsonString;
    }

    @Override
    protected o<Boolean> a(j response) {
        o<Boolean> result;
        // 201 and 202 succeed. Any other status, including 200, is an error, and the body is not
        // read.
        if (response.a == 202 || response.a == 201) {
            result = o.a(true, d.a(response));
        } else {
            result = o.a(new t("response not accepted by server: " +
                                                false + " with status code: " + response.a));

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
