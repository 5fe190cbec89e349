package com.zenritec.rave.ife.loaders;

import com.android.volley.Response;
import com.zenritec.rave.ife.model.Media;

/**
 * Handles a request for getting a media.
 */
public class MediaRequest extends JsonRequest<Media> {

    /**
     * Creates the media request object.
     *
     * @param url           the url from which media is obtained.
     * @param listener      the listener that handles the response.
     * @param errorListener the listener that handles the error.
     */
    public MediaRequest(String url, Response.Listener<Media> listener, Response.ErrorListener errorListener) {
        // Uses the GET constructor with no request body.
        super(url, Media.class, listener, errorListener);
    }

    @Override
    protected Media transformResponse(Media response) {
        // If the hook returns null, JsonRequest reports an error instead of delivering.
        return processMedia(response);
    }

    /**
     * Override this to modify the media after it is extracted from server response.
     * @param media the media extracted from server response.
     * @return the modified media.
     */
    protected Media processMedia(Media media){
        return media;
    }
}
