package com.aliyun.sls.android.sdk.core;

import okhttp3.Call;

/** Stand-in for the legacy Aliyun SLS Android SDK (no registry serves it), written from its callers. */
public class CancellationHandler {
    private volatile boolean cancelled;
    private volatile Call call;

    public void cancel() {
        cancelled = true;
        if (call != null) call.cancel();
    }

    public boolean isCancelled() { return cancelled; }

    public void setCall(Call call) { this.call = call; }
}
