package com.aliyun.sls.android.sdk;

/** Stand-in for the legacy Aliyun SLS Android SDK (no registry serves it), written from its callers. */
public class ClientConfiguration {
    private int connectionTimeout = 15 * 1000;
    private int socketTimeout = 15 * 1000;
    private int maxConcurrentRequest = 5;
    private int maxErrorRetry = 2;

    public int getConnectionTimeout() { return connectionTimeout; }

    public void setConnectionTimeout(int connectionTimeout) { this.connectionTimeout = connectionTimeout; }

    public int getSocketTimeout() { return socketTimeout; }

    public void setSocketTimeout(int socketTimeout) { this.socketTimeout = socketTimeout; }

    public int getMaxConcurrentRequest() { return maxConcurrentRequest; }

    public void setMaxConcurrentRequest(int maxConcurrentRequest) { this.maxConcurrentRequest = maxConcurrentRequest; }

    public int getMaxErrorRetry() { return maxErrorRetry; }

    public void setMaxErrorRetry(int maxErrorRetry) { this.maxErrorRetry = maxErrorRetry; }

    /** No proxy is configured. */
    public String getProxyHost() { return null; }

    public int getProxyPort() { return 0; }
}
