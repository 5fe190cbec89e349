package com.zenritec.rave.ife.loaders;

import com.a.a.b.d;
import com.a.a.j;
import com.a.a.m;
import com.a.a.o;
import com.a.a.t;
import com.zenritec.rave.ife.retry.TimeoutRetryPolicy;

import java.util.concurrent.TimeUnit;

import a.a.a_2;

/**
 * Generic HEAD request for any url.
 */
public class HeadBooleanRequest extends m<Boolean> {
    private o.b<Boolean> listener;
    private long startNanos;

    /**
     * Creates the head request object.
     *
     * @param url           the url to be checked.
     * @param listener      the listener that handles response.
     * @param errorListener the listener that handles error.
     */
    public HeadBooleanRequest(String url, o.b<Boolean> listener, o.a_2 errorListener) {
        // 4 is HEAD, so there is no response body to parse.
        super(4 /* HEAD */, url, errorListener);
        this.listener = listener;

        // Timed from construction, so the logged time includes any wait before the response is
        // handled.
        this.startNanos = System.nanoTime();

        a(false);
        // 2500 ms, far shorter than the 20 s JsonRequest default.
        a(new TimeoutRetryPolicy(2500));
    }

    @Override
    protected o<Boolean> a(j response) {
        a_2.b("Head request completed in: %s milliseconds",
                String.valueOf(TimeUnit.MILLISECONDS.convert(System.nanoTime() - this.startNanos,
                        java.util.concurrent.TimeUnit.NANOSECONDS)));
        // Only 200 and 304 succeed. Everything else, including a null response, goes to the error
        // listener, so the listener only ever sees TRUE.
        return (response != null && (response.a == 200 || response.a == 304)) ?
                       o.a(Boolean.TRUE, d.a(response)) :
                       o.a(new t("Head request returns non 200 status"));
    }

    /**
     * Passes the outcome of the request to the listener, if any.
     *
     * @param OK the outcome of the request.
     */
    protected void notifyListener(Boolean OK) {
        // A null listener is allowed, and the outcome is then dropped.
        if (this.listener != null) {
            listener.a(OK);
        }
    }

    @Override
    protected void b(Boolean o) {
        notifyListener(o);
    }
}
