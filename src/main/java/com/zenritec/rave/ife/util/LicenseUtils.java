/*
 * Requests license tokens through a queued TokenRequest and passes the outcome to optional caller
 * listeners; it also formats coded messages. On success the token model goes to
 * OnTokenReceivedListener; on failure ApiClient's error hook runs first, then
 * OnLicenseFailureListener.
 */
package com.zenritec.rave.ife.util;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import timber.log.Timber;
import com.zenritec.rave.ife.loaders.TokenRequest;
import com.zenritec.rave.ife.core.ApiClient;
import com.zenritec.rave.ife.model.MediaAsset;
import com.zenritec.rave.ife.model.TokenModel;

public class LicenseUtils {
    public static String formatPrefixed(int code, String text) {
        // A positive code is used as a prefix: 403 with "Denied" gives "403: Denied". Zero or a
        // negative code gives the text alone, and a null text becomes "null".
        return code > 0 ? code + ": " + text : "" + text;
    }

    /**
     * Requests a license token from the given url, or from the asset's token url if none is given.
     */

    public static void requestLicenseToken(MediaAsset mediaAsset, String url, final OnTokenReceivedListener listener, final OnLicenseFailureListener failureListener) {
        // An explicit url overrides the asset's, and mediaAsset is read only when url is null.
        String tokenUrl = url == null ? mediaAsset.tokenUrl : url;

        TokenRequest request = new TokenRequest(tokenUrl,
                new Response.Listener<TokenModel>() {
                    @Override
                    public void onResponse(final TokenModel tokenModel) {
                        // A model without links makes this log line throw; the
                        // NullPointerException is swallowed, so the listener is still called.
                        try {
                            Timber.i("GetLicenseRequest respond with id[%s]", tokenModel.links.get("self"));
                        } catch (NullPointerException ignored) {
                        }

                        if (listener != null) {
                            listener.onTokenReceived(tokenModel);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // The shared error hook runs whether or not a failure listener was
                        // supplied.
                        ApiClient.peekInstance().onRequestError(error);
                        Timber.i("GetLicenseRequest error: %s", error.getMessage());
                        if (failureListener != null) {
                            failureListener.onFailure();
                        }
                    }
                });

        ApiClient.enqueue(request);
    }

    public interface OnTokenReceivedListener {
        void onTokenReceived(TokenModel tokenModel);
    }


    public interface OnLicenseFailureListener {
        void onFailure();
    }
}
