package com.tencent.aai.task.config;

/** Stand-in for the Tencent real-time speech recognition SDK (no registry serves it), written from its callers. */
public class HttpConfig {
    private final long connectTimeout;
    private final long readTimeout;
    private final long writeTimeout;

    public HttpConfig(long connectTimeout, long readTimeout, long writeTimeout) {
        this.connectTimeout = connectTimeout;
        this.readTimeout = readTimeout;
        this.writeTimeout = writeTimeout;
    }

    public long getHttpConnectTimeout() {
        return connectTimeout;
    }

    public long getHttpReadTimeout() {
        return readTimeout;
    }

    public long getHttpWriteTimeout() {
        return writeTimeout;
    }
}
