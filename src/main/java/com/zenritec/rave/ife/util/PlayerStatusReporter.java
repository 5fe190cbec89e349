/*
 * Sends player state changes to the server as queued POST events. Each report is logged first. A
 * PostObject holding the state value, asset id, time and language is then posted to the
 * player-state URL from ApiClient's configuration, and the server's reply is only logged.
 */
package com.zenritec.rave.ife.util;

import android.text.TextUtils;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import timber.log.Timber;
import com.zenritec.rave.ife.loaders.PostEventRequest;
import com.zenritec.rave.ife.constants.PlayerState;
import com.zenritec.rave.ife.core.ApiClient;
import com.zenritec.rave.ife.model.PostObject;

public class PlayerStatusReporter {

    private static String getPlayerStateUrl() {
        return ApiClient.peekInstance().getConfiguration() != null ? ApiClient.peekInstance().getConfiguration().getPlayerStateUrl() : null;
    }

    public static void reportPlayerEvent(PlayerState playerState, String assetId, int eventTime) {
        // Reports the event with a null language.
        reportPlayerEvent(playerState, assetId, eventTime, null);
    }

    public static void reportPlayerEvent(PlayerState playerState, String assetId, int eventTime, String language) {

        Timber.i("event %s [%s] for assetId [%s] and time [%s] language [%s]", playerState.name(), playerState.getValue(), assetId, eventTime, language);

        String url = getPlayerStateUrl();

        // A missing configuration gives a null url, which is skipped just like an empty one, so
        // nothing is sent.
        if (!TextUtils.isEmpty(url)) {
            PostObject postObject = new PostObject();
            postObject.state = playerState.getValue();
            postObject.asset_id = assetId;
            postObject.time = eventTime;
            postObject.language = language;
            // The request is tagged with the simple class name "PostEventRequest", so all player
            // events share one tag in the client queue.
            ApiClient.enqueueTagged(new PostEventRequest(url,
                    postObject,
                    new Response.Listener<Boolean>() {
                        @Override
                        public void onResponse(Boolean accepted) {
                            Timber.i("player status accepted by server");
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            Timber.i("player status not accepted by server with: %s", error.getMessage());
                        }
                    }), PostEventRequest.class.getSimpleName());
        }
    }
}
