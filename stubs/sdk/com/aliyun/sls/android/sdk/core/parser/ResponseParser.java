package com.aliyun.sls.android.sdk.core.parser;

import com.aliyun.sls.android.sdk.core.Result;

import java.io.IOException;

import okhttp3.Response;

/** Stand-in for the legacy Aliyun SLS Android SDK (no registry serves it), written from its callers. */
public interface ResponseParser<T extends Result> {
    T parse(Response response) throws IOException;
}
