package com.aliyun.sls.android.sdk.core.parser;

import com.aliyun.sls.android.sdk.core.Result;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import okhttp3.Response;

/**
 * Stand-in for the legacy Aliyun SLS Android SDK (no registry serves it), written from its callers.
 * Implements the raw ResponseParser, as its callers assign it to a ResponseParser of Result.
 */
@SuppressWarnings("rawtypes")
public abstract class AbstractResponseParser<T extends Result> implements ResponseParser {

    protected abstract T newResult();

    @Override
    public T parse(Response response) throws IOException {
        try {
            T result = newResult();
            result.setStatusCode(response.code());
            result.setRequestId(response.header("x-log-requestid"));
            Map<String, String> headers = new LinkedHashMap<>();
            for (String name : response.headers().names()) {
                headers.put(name, response.header(name));
            }
            result.setResponseHeader(headers);
            return result;
        } finally {
            if (response.body() != null) response.body().close();
        }
    }
}
