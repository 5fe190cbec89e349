package com.zenritec.rave.ife.loaders;

import com.android.volley.Response;
import com.zenritec.rave.ife.core.PairingManager;
import com.zenritec.rave.ife.model.PairingResponse;
import com.zenritec.rave.ife.util.HeaderUtils;

import java.util.Map;

/**
 * Request for updating pairing or pairing info
 */
public class PairingRefreshRequest extends JsonRequest<PairingResponse> {

    public PairingRefreshRequest(Response.Listener<PairingResponse> listener, Response.ErrorListener errorListener) {
        // The status URI is read once here, at construction.
        super(Method.GET, PairingManager.getInstance().getStatusUri(),
                null, PairingResponse.class, listener, errorListener);
        // An empty reply is delivered as a null PairingResponse, so the listener must accept null.
        setEmptyAllowed(true);
    }

    @Override
    protected PairingResponse transformResponse(PairingResponse response) {
        return processPairing(response);
    }

    /**
     * Override this to modify the pairing response after it is extracted from server response.
     *
     * @param pairing the pairing response extracted from server response.
     * @return the modified response.
     */
    protected PairingResponse processPairing(PairingResponse pairing) {
        return pairing;
    }

    @Override
    public Map<String, String> getHeaders() {
        // Sends the JSON headers instead of the JsonRequest defaults.
        return HeaderUtils.getJsonHeaders();
    }
}
