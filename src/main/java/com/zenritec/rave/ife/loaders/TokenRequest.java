package com.zenritec.rave.ife.loaders;

import com.android.volley.Response;
import com.zenritec.rave.ife.model.TokenModel;

/**
 * Handles a request for getting a token.
 */
public class TokenRequest extends JsonRequest<TokenModel> {

    /**
     * Creates the token request object.
     *
     * @param url           the url from which token model is obtained.
     * @param listener      the listener that handles the response.
     * @param errorListener the listener that handles the error.
     */
    public TokenRequest(String url, Response.Listener<TokenModel> listener, Response.ErrorListener errorListener) {
        // Uses the GET constructor with no request body.
        super(url, TokenModel.class, listener, errorListener);
    }

    @Override
    protected TokenModel transformResponse(TokenModel response) {
        // If the hook returns null, JsonRequest reports "Response model is null" as an error
        // instead of delivering.
        return processModel(response);
    }

    /**
     * Override this to modify the model after it is extracted from server response.
     * @param model the model extracted from server response.
     * @return the modified model.
     */
    protected TokenModel processModel(TokenModel model){
        return model;
    }
}
