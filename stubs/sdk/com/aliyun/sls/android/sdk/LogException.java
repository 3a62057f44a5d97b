package com.aliyun.sls.android.sdk;

/** Stand-in for the legacy Aliyun SLS Android SDK (no registry serves it), written from its callers. */
public class LogException extends Exception {
    private final String errorCode;
    private final String requestId;
    public Boolean canceled = false;
    public int responseCode = -1111;

    public LogException(String code, String message, String requestId) {
        this(code, message, null, requestId);
    }

    public LogException(String code, String message, Throwable cause, String requestId) {
        super(message, cause);
        this.errorCode = code;
        this.requestId = requestId;
    }

    public String getErrorCode() { return errorCode; }

    public String getRequestId() { return requestId; }
}
