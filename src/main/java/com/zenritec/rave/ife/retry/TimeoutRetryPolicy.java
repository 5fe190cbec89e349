/*
 * Gives Volley a fixed per-request timeout with no retries, so the first failure ends the request.
 */
package com.zenritec.rave.ife.retry;

import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;

/**
 * Simple retry policy with specified timeout and no retries
 */
public class TimeoutRetryPolicy implements RetryPolicy {
    private final int timeoutMs;

    public TimeoutRetryPolicy(int timeoutMs){
        this.timeoutMs = timeoutMs;
    }

    @Override
    public int getCurrentTimeout() {
        return timeoutMs;
    }

    @Override
    public int getCurrentRetryCount() {
        return 0;
    }

    @Override
    public void retry(VolleyError error) throws VolleyError {
        // Rethrowing the error makes Volley stop and deliver it to the error listener instead of
        // trying again.
        throw error;
    }
}
