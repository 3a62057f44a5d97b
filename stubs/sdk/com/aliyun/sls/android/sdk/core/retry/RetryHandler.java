package com.aliyun.sls.android.sdk.core.retry;

import com.aliyun.sls.android.sdk.LogException;

import java.io.InterruptedIOException;
import java.net.SocketTimeoutException;

/** Stand-in for the legacy Aliyun SLS Android SDK (no registry serves it), written from its callers. */
public class RetryHandler {
    private final int maxRetryCount;

    public RetryHandler(int maxRetryCount) {
        this.maxRetryCount = maxRetryCount;
    }

    /**
     * Server errors (5xx) and network failures are retried until the count is used up; a
     * cancelled task, an interrupted call or a bad argument is not.
     */
    public RetryType shouldRetry(LogException e, int currentRetryCount) {
        if (e == null || currentRetryCount >= maxRetryCount || Boolean.TRUE.equals(e.canceled)) {
            return RetryType.RetryTypeShouldNotRetry;
        }
        if (e.responseCode >= 500) {
            return RetryType.RetryTypeShouldRetry;
        }
        Throwable cause = e.getCause();
        if ((cause instanceof InterruptedIOException && !(cause instanceof SocketTimeoutException))
                || cause instanceof IllegalArgumentException) {
            return RetryType.RetryTypeShouldNotRetry;
        }
        return e.responseCode > 0 && e.responseCode != 401 ? RetryType.RetryTypeShouldNotRetry
                : RetryType.RetryTypeShouldRetry;
    }
}
