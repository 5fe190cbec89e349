package com.zenritec.rave.ife.loaders;

import com.android.volley.Response;
import com.zenritec.rave.ife.core.PairingManager;
import com.zenritec.rave.ife.model.PairingResponse;
import com.zenritec.rave.ife.util.HeaderUtils;

import java.util.Map;

/**
 * Class which returns the PairingResponse from the server. The method to get the response is Get.
 */
public class PairingRequest extends JsonRequest<PairingResponse> {
    public PairingRequest(Response.Listener<PairingResponse> listener, Response.ErrorListener errorListener) {
        // The seat URI is read once here. Later changes in PairingManager do not affect a request
        // that is already built.
        super(Method.GET, PairingManager.getInstance().getSeatUri(), null,
                     PairingResponse.class, listener, errorListener);
    }

    @Override
    protected PairingResponse transformResponse(PairingResponse response) {
        return processPairing(response);
    }

    @Override
    public Map<String, String> getHeaders() {
        // Sends the JSON headers instead of the JsonRequest defaults.
        return HeaderUtils.getJsonHeaders();
    }

    /**
     * Override this to modify the pairing response after it is extracted from server response.
     * @param pairing the pairing response extracted from server response.
     * @return the modified response.
     */
    protected PairingResponse processPairing(PairingResponse pairing) {
        return pairing;
    }

}
