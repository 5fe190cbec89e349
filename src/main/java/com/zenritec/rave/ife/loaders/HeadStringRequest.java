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
public class HeadStringRequest extends m<String> {
    private o.b<String> listener;
    private long startNanos;

    /**
     * Creates the head request object.
     *
     * @param url           the url to be checked.
     * @param listener      the listener that handles response.
     * @param errorListener the listener that handles error.
     */
    public HeadStringRequest(String url, o.b<String> listener, o.a_2 errorListener) {
        // 4 is HEAD, with a 2500 ms limit set below.
        super(4 /* HEAD */, url, errorListener);
        this.listener = listener;

        // Timed from construction, so the logged time includes any wait before the response is
        // handled.
        this.startNanos = System.nanoTime();

        a(false);
        a(new TimeoutRetryPolicy(2500));
    }

    @Override
    protected o<String> a(j response) {
        a_2.b("Head request completed in: %s milliseconds",
                String.valueOf(TimeUnit.MILLISECONDS.convert(System.nanoTime() - this.startNanos,
                        java.util.concurrent.TimeUnit.NANOSECONDS)));
        // Success needs 200 or 304 and delivers e(), not anything from the body. A HEAD reply has
        // no body.
        return (response != null && (response.a == 200 || response
                                                                  .a == 304)) ? o.a(e(),
                d.a(response)) :
                       o.a(new t("Head request returns non 200 status"));
    }

    @Override
    protected void b(String o) {
        notifyListener(o);
    }

    /**
     * Passes the result of the request to the listener, if any.
     *
     * @param OK the result of the request.
     */
    protected void notifyListener(String OK) {
        // A null listener is allowed, and the result is then dropped.
        if (this.listener != null) {
            listener.a(OK);
        }
    }

}
