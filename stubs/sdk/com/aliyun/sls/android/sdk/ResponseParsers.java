package com.aliyun.sls.android.sdk;

import com.aliyun.sls.android.sdk.core.parser.AbstractResponseParser;
import com.aliyun.sls.android.sdk.result.PostLogResult;

/** Stand-in for the legacy Aliyun SLS Android SDK (no registry serves it), written from its callers. */
public final class ResponseParsers {

    public static final class PostLogResponseParser extends AbstractResponseParser<PostLogResult> {
        @Override
        protected PostLogResult newResult() {
            return new PostLogResult();
        }
    }
}
