package com.zenritec.rave.ife.loaders;

import com.android.volley.Response;
import com.zenritec.rave.ife.model.StompMessageBody;

/**
 * Handles a STOMP message in JSON.
 */
public class StompMessageRequest extends JsonRequest<StompMessageBody> {

    /**
     * Creates the stomp message object.
     *
     * @param url           the url from which stomp message object is obtained.
     * @param listener      the listener that handles the response.
     * @param errorListener the listener that handles the error.
     */
    public StompMessageRequest(String url, Response.Listener<StompMessageBody> listener, Response.ErrorListener errorListener) {
        // Uses the GET constructor with no request body.
        super(url, StompMessageBody.class, listener, errorListener);
    }

    @Override
    protected StompMessageBody transformResponse(StompMessageBody response) {
        // If the hook returns null, JsonRequest reports "Response model is null" as an error
        // instead of delivering.
        return processBody(response);
    }

    /**
     * Override this to modify the stomp message after it is extracted from server response.
     * @param stomp the stomp message extracted from server response.
     * @return the modified message.
     */
    protected StompMessageBody processBody(StompMessageBody stomp){
        return stomp;
    }
}
