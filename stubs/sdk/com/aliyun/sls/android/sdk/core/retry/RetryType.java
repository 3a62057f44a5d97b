package com.aliyun.sls.android.sdk.core.retry;

/** Stand-in for the legacy Aliyun SLS Android SDK (no registry serves it), written from its callers. */
public enum RetryType {
    RetryTypeShouldNotRetry, RetryTypeShouldRetry, RetryTypeShouldFixedTimeSkewedAndRetry
}
