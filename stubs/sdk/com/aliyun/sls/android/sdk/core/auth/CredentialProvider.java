package com.aliyun.sls.android.sdk.core.auth;

/** Stand-in for the legacy Aliyun SLS Android SDK (no registry serves it), written from its callers. */
public abstract class CredentialProvider {
}
