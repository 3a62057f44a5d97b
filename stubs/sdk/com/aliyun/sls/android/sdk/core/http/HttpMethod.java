package com.aliyun.sls.android.sdk.core.http;

/** Stand-in for the legacy Aliyun SLS Android SDK (no registry serves it), written from its callers. */
public enum HttpMethod {
    DELETE, GET, HEAD, POST, PUT, OPTIONS
}
