package com.aliyun.sls.android.sdk.core;

import com.aliyun.sls.android.sdk.core.callback.CompletedCallback;

import okhttp3.OkHttpClient;

/** Stand-in for the legacy Aliyun SLS Android SDK (no registry serves it), written from its callers. */
public class ExecutionContext<T extends Request> {
    private final OkHttpClient client;
    private final T request;
    private final CancellationHandler cancellationHandler = new CancellationHandler();
    private CompletedCallback completedCallback;

    public ExecutionContext(OkHttpClient client, T request) {
        this.client = client;
        this.request = request;
    }

    public OkHttpClient getClient() { return client; }

    public T getRequest() { return request; }

    public CancellationHandler getCancellationHandler() { return cancellationHandler; }

    public CompletedCallback getCompletedCallback() { return completedCallback; }

    public void setCompletedCallback(CompletedCallback completedCallback) { this.completedCallback = completedCallback; }
}
