package com.zenritec.rave.ife.util;

import android.text.TextUtils;

import com.a.a.o;
import com.a.a.t;
import com.zenritec.rave.ife.loaders.PostEventRequest;
import com.zenritec.rave.ife.constants.PlayerState;
import com.zenritec.rave.ife.core.ApiClient;
import com.zenritec.rave.ife.model.PostObject;

public class PlayerStatusReporter {

    /**
     * Null until a configuration has been loaded.
     */
    private static String getPlayerStateUrl2() {
        return ApiClient.peekInstance().getConfiguration() != null ? ApiClient.peekInstance().getConfiguration().getPlayerStateUrl() : null;
    }

    public static void reportPlayerEvent(PlayerState playerState, String assetId, int eventTime) {
        reportPlayerEvent(playerState, assetId, eventTime, null);
    }

    public static void reportPlayerEvent(PlayerState playerState, String assetId, int eventTime, String language) {

        a.a.a_2.c("event %s [%s] for assetId [%s] and time [%s] language [%s]", playerState.name(), playerState.getValue(), assetId, eventTime, language);

        String url = getPlayerStateUrl2();

        // Without a url nothing is sent, but the event is still logged.
        if (!TextUtils.isEmpty(url)) {
            PostObject postObject = new PostObject();
            postObject.state = playerState.getValue();
            postObject.asset_id = assetId;
            postObject.time = eventTime;
            postObject.language = language;
            // All status posts share the request's class name as their tag. Responses are only
            // logged, never retried.
            ApiClient.enqueueTagged(new PostEventRequest(url,
                    postObject,
                    new o.b<Boolean>() {
                        @Override
                        public void a(Boolean accepted) {
                            a.a.a_2.c("player status accepted by server");
                        }
                    },
                    new o.a_2() {
                        @Override
                        public void a(t error) {
                            a.a.a_2.c("player status not accepted by server with: %s", error.getMessage());
                        }
                    }), PostEventRequest.class.getSimpleName());
        }
    }
}
