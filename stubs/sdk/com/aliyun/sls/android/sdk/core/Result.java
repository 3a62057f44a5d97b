package com.aliyun.sls.android.sdk.core;

import java.util.Map;

/** Stand-in for the legacy Aliyun SLS Android SDK (no registry serves it), written from its callers. */
public class Result {
    private int statusCode;
    private Map<String, String> responseHeader;
    private String requestId;

    public int getStatusCode() { return statusCode; }

    public void setStatusCode(int statusCode) { this.statusCode = statusCode; }

    public Map<String, String> getResponseHeader() { return responseHeader; }

    public void setResponseHeader(Map<String, String> responseHeader) { this.responseHeader = responseHeader; }

    public String getRequestId() { return requestId; }

    public void setRequestId(String requestId) { this.requestId = requestId; }
}
