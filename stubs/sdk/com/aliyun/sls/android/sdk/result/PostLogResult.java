package com.aliyun.sls.android.sdk.result;

import com.aliyun.sls.android.sdk.core.Result;

/** Stand-in for the legacy Aliyun SLS Android SDK (no registry serves it), written from its callers. */
public class PostLogResult extends Result {
}
