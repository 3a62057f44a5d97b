package com.aliyun.sls.android.sdk.core.callback;

import com.aliyun.sls.android.sdk.LogException;
import com.aliyun.sls.android.sdk.core.Request;
import com.aliyun.sls.android.sdk.core.Result;

/** Stand-in for the legacy Aliyun SLS Android SDK (no registry serves it), written from its callers. */
public interface CompletedCallback<T1 extends Request, T2 extends Result> {
    void onSuccess(T1 request, T2 result);

    void onFailure(T1 request, LogException exception);
}
