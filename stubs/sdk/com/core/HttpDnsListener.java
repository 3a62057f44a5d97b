package com.core;

/** Stand-in for the XS evaluation SDK (no registry serves it), written from its callers. */
public interface HttpDnsListener {
    void httpNdsDataSuccess(String ip);

    void httpNdsDataFail();
}
