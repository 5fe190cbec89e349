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
public class HeadStringRequest extends Request<String> {
    private Response.Listener<String> listener;
    private long startNanos;

    /**
     * Creates the head request object.
     *
     * @param url           the url to be checked.
     * @param listener      the listener that handles response.
     * @param errorListener the listener that handles error.
     */
    public HeadStringRequest(String url, Response.Listener<String> listener, Response.ErrorListener errorListener) {
        // A HEAD request, with a 2500 ms limit set below.
        super(Method.HEAD, url, errorListener);
        this.listener = listener;

        // Timed from construction, so the logged time includes any wait before the response is
        // handled.
        this.startNanos = System.nanoTime();

        setShouldCache(false);
        setRetryPolicy(new TimeoutRetryPolicy(2500));
    }

    @Override
    protected Response<String> parseNetworkResponse(NetworkResponse response) {
        Timber.d("Head request completed in: %s milliseconds",
                String.valueOf(TimeUnit.MILLISECONDS.convert(System.nanoTime() - this.startNanos,
                        TimeUnit.NANOSECONDS)));
        // Success needs 200 or 304 and delivers getUrl(), not anything from the body. A HEAD reply has
        // no body.
        return (response != null && (response.statusCode == HttpURLConnection.HTTP_OK || response
                                                                  .statusCode == HttpURLConnection.HTTP_NOT_MODIFIED)) ? Response.success(getUrl(),
                HttpHeaderParser.parseCacheHeaders(response)) :
                       Response.error(new VolleyError("Head request returns non 200 status"));
    }

    @Override
    protected void deliverResponse(String response) {
        notifyListener(response);
    }

    /**
     * Passes the result of the request to the listener, if any.
     *
     * @param OK the result of the request.
     */
    protected void notifyListener(String OK) {
        // A null listener is allowed, and the result is then dropped.
        if (this.listener != null) {
            listener.onResponse(OK);
        }
    }

}
