package com.zenritec.rave.ife.util;

import com.a.a.o;
import com.a.a.t;
import com.zenritec.rave.ife.loaders.TokenRequest;
import com.zenritec.rave.ife.core.ApiClient;
import com.zenritec.rave.ife.model.MediaAsset;
import com.zenritec.rave.ife.model.TokenModel;

public class LicenseUtils {
    public static String formatPrefixed(int code, String text) {
        // Only positive codes add a prefix: 404 and "x" give "404: x". A null text gives "null".
        return code > 0 ? code + ": " + text : "" + text;
    }

    /**
     * Requests a license token from the given url, or from the asset's token url if none is given.
     */

    public static void requestLicenseToken(MediaAsset mediaAsset, String url, final OnTokenReceivedListener listener, final OnLicenseFailureListener failureListener) {
        // An explicit url takes precedence over the asset's token url.
        String tokenUrl = url == null ? mediaAsset.tokenUrl : url;

        TokenRequest request = new TokenRequest(tokenUrl,
                new o.b<TokenModel>() {
                    @Override
                    public void a(final TokenModel tokenModel) {
                        // The catch only covers logging a missing link map. The listener is still
                        // notified.
                        try {
                            a.a.a_2.c("GetLicenseRequest respond with id[%s]", tokenModel.links.get("self"));
                        } catch (NullPointerException ignored) {
                        }

                        if (listener != null) {
                            listener.onTokenReceived(tokenModel);
                        }
                    }
                },
                new o.a_2() {
                    @Override
                    public void a(t error) {
                        // The error is passed to ApiClient before the optional failure listener
                        // runs.
                        ApiClient.peekInstance().onRequestError(error);
                        a.a.a_2.c("GetLicenseRequest error: %s", error.getMessage());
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
