package com.aliyun.sls.android.sdk.core;

/** Stand-in for the legacy Aliyun SLS Android SDK (no registry serves it), written from its callers. */
public class Request {
}
