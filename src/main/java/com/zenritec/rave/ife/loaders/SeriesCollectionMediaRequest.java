package com.zenritec.rave.ife.loaders;

import com.android.volley.Response;
import com.zenritec.rave.ife.model.SeriesCollectionMedia;

/**
 * Handles a request for getting a series collection media.
 */
public class SeriesCollectionMediaRequest extends JsonRequest<SeriesCollectionMedia> {

    /**
     * Creates the media request object.
     *
     * @param url           the url from which media is obtained.
     * @param listener      the listener that handles the response.
     * @param errorListener the listener that handles the error.
     */
    public SeriesCollectionMediaRequest(String url, Response.Listener<SeriesCollectionMedia> listener, Response.ErrorListener errorListener) {
        // Uses the GET constructor with no request body.
        super(url, SeriesCollectionMedia.class, listener, errorListener);
    }

    @Override
    protected SeriesCollectionMedia transformResponse(SeriesCollectionMedia response) {
        // If the hook returns null, JsonRequest reports "Response model is null" as an error
        // instead of delivering.
        return processSeriesMedia(response);
    }

    /**
     * Override this to modify the media after it is extracted from server response.
     * @param media the media extracted from server response.
     * @return the modified media.
     */
    protected SeriesCollectionMedia processSeriesMedia(SeriesCollectionMedia media){
        return media;
    }
}
