package com.zenritec.rave.ife.loaders;

import com.android.volley.Response;
import com.zenritec.rave.ife.core.PairingManager;
import com.zenritec.rave.ife.model.PairingResponse;
import com.zenritec.rave.ife.util.HeaderUtils;

import java.util.Map;

/**
 * Request for updating pairing or pairing info
 */
public class PairingStatusRequest extends JsonRequest<PairingResponse> {

    public PairingStatusRequest(Response.Listener<PairingResponse> listener, Response.ErrorListener errorListener) {
        // A POST with a null body, so getBody() returns null. The unpair URL is read once at
        // construction.
        super(Method.POST, PairingManager.getInstance().getUnpairUrl(),
                null, PairingResponse.class, listener, errorListener);
        // An empty reply is delivered as a null PairingResponse rather than failing to parse.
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
        // Plain-text headers, unlike the JSON headers of the other pairing requests.
        return HeaderUtils.getPlainTextHeaders();
    }
}
