package com.zenritec.rave.ife.loaders;

import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.zenritec.rave.ife.retry.TimeoutRetryPolicy;

import java.net.HttpURLConnection;
import java.util.concurrent.TimeUnit;

import timber.log.Timber;

/**
 * Generic HEAD request for any url.
 */
public class HeadBooleanRequest extends Request<Boolean> {
    private Response.Listener<Boolean> listener;
    private long startNanos;

    /**
     * Creates the head request object.
     *
     * @param url           the url to be checked.
     * @param listener      the listener that handles response.
     * @param errorListener the listener that handles error.
     */
    public HeadBooleanRequest(String url, Response.Listener<Boolean> listener, Response.ErrorListener errorListener) {
        // A HEAD request, so there is no response body to parse.
        super(Method.HEAD, url, errorListener);
        this.listener = listener;

        // Timed from construction, so the logged time includes any wait before the response is
        // handled.
        this.startNanos = System.nanoTime();

        setShouldCache(false);
        // 2500 ms, far shorter than the 20 s JsonRequest default.
        setRetryPolicy(new TimeoutRetryPolicy(2500));
    }

    @Override
    protected Response<Boolean> parseNetworkResponse(NetworkResponse response) {
        Timber.d("Head request completed in: %s milliseconds",
                String.valueOf(TimeUnit.MILLISECONDS.convert(System.nanoTime() - this.startNanos,
                        TimeUnit.NANOSECONDS)));
        // Only 200 and 304 succeed. Everything else, including a null response, goes to the error
        // listener, so the listener only ever sees TRUE.
        return (response != null && (response.statusCode == HttpURLConnection.HTTP_OK || response.statusCode == HttpURLConnection.HTTP_NOT_MODIFIED)) ?
                       Response.success(Boolean.TRUE, HttpHeaderParser.parseCacheHeaders(response)) :
                       Response.error(new VolleyError("Head request returns non 200 status"));
    }

    /**
     * Passes the outcome of the request to the listener, if any.
     *
     * @param OK the outcome of the request.
     */
    protected void notifyListener(Boolean OK) {
        // A null listener is allowed, and the outcome is then dropped.
        if (this.listener != null) {
            listener.onResponse(OK);
        }
    }

    @Override
    protected void deliverResponse(Boolean response) {
        notifyListener(response);
    }
}
