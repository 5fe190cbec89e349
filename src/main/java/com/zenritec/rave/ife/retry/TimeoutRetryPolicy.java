package com.zenritec.rave.ife.retry;

import com.a.a.q;
import com.a.a.t;

/**
 * Simple retry policy with specified timeout and no retries
 */
public class TimeoutRetryPolicy implements q {
    /**
     * Holds only this final int, so one instance can be shared by many requests.
     */
    private final int timeoutMs;

    public TimeoutRetryPolicy(int timeoutMs){
        this.timeoutMs = timeoutMs;
    }

    @Override
    public int a() {
        // Returns the constructor value unchanged.
        return timeoutMs;
    }

    @Override
    public int b() {
        return 0;
    }

    @Override
    public void a(t error) throws t {
        // Always rethrows the given error, so no failure is absorbed here.
        throw error;
    }
}
