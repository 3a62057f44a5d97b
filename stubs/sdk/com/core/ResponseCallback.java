package com.core;

/** Stand-in for the XS evaluation SDK (no registry serves it), written from its callers. */
public interface ResponseCallback {
    void responseSuccess(String response);

    void responseFail();
}
