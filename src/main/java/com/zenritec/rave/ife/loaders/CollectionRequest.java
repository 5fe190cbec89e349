package com.zenritec.rave.ife.loaders;

import com.android.volley.Response;
import com.zenritec.rave.ife.model.Collection;

/**
 * Handles a request for getting a collection.
 */
public class CollectionRequest extends JsonRequest<Collection> {

    /**
     * Creates the collection request object.
     *
     * @param url           the url from which collection is obtained.
     * @param listener      the listener that handles the response.
     * @param errorListener the listener that handles the error.
     */
    public CollectionRequest(String url, Response.Listener<Collection> listener, Response.ErrorListener errorListener) {
        // Uses the GET constructor with no request body.
        super(url, Collection.class, listener, errorListener);
    }

    @Override
    protected Collection transformResponse(Collection response) {
        // If the hook returns null, JsonRequest reports "Response model is null" as an error
        // instead of delivering.
        return processCollection(response);
    }

    /**
     * Override this to modify the collection after it is extracted from server response.
     * @param collection the collection extracted from server response.
     * @return the modified collection.
     */
    protected Collection processCollection(Collection collection){
        return collection;
    }
}
