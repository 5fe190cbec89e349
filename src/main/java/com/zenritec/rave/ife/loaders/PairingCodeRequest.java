package com.zenritec.rave.ife.loaders;

import com.android.volley.Response;
import com.zenritec.rave.ife.core.PairingManager;
import com.zenritec.rave.ife.model.PairingResponse;
import com.zenritec.rave.ife.util.HeaderUtils;
import com.zenritec.rave.ife.util.RequestBodies;

import java.util.Map;

/***
 * Class which returns the PairingResponse from the server.
 * The method for this network call is POST
 */
public class PairingCodeRequest extends JsonRequest<PairingResponse> {
    public PairingCodeRequest(String pairingCode, Response.Listener<PairingResponse> listener, Response.ErrorListener errorListener) {
        // The URL is read once at construction, and the pairing code travels as the POST body.
        super(Method.POST, PairingManager.getPairingsUrl(),
                RequestBodies.buildPairingBody(pairingCode),
                PairingResponse.class, listener, errorListener);
    }

    @Override
    protected PairingResponse transformResponse(PairingResponse response) {
        // If the hook returns null, JsonRequest reports "Response model is null" as an error
        // instead of delivering.
        return processPairing(response);
    }

    /**
     * Override this to modify the pairing response after it is extracted from server response.
     * @param pairing the pairing response just created.
     * @return the modified response.
     */
    protected PairingResponse processPairing(PairingResponse pairing){
        return pairing;
    }

    @Override
    public Map<String, String> getHeaders() {
        // Sends the JSON headers instead of the JsonRequest defaults.
        return HeaderUtils.getJsonHeaders();
    }
}
