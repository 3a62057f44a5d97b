package com.aliyun.sls.android.sdk.core;

import com.aliyun.sls.android.sdk.core.http.HttpMethod;

import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;

/** Stand-in for the legacy Aliyun SLS Android SDK (no registry serves it), written from its callers. */
public class RequestMessage {
    public Map<String, String> headers = new LinkedHashMap<>();
    public HttpMethod method;
    public String url;
    private byte[] uploadData;

    public Map<String, String> getHeaders() { return headers; }

    public HttpMethod getMethod() { return method; }

    public void setUploadData(byte[] uploadData) { this.uploadData = uploadData; }

    public byte[] getUploadData() { return uploadData; }

    /** Only byte bodies are sent; there is no file or stream body. */
    public String getUploadFilePath() { return null; }

    public InputStream getUploadInputStream() { return null; }

    public long getReadStreamLength() { return 0; }
}
