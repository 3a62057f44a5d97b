package com.aliyun.sls.android.sdk.core.auth;

/** Stand-in for the legacy Aliyun SLS Android SDK (no registry serves it), written from its callers. */
public class StsTokenCredentialProvider extends CredentialProvider {
    private final FederationToken token;

    public StsTokenCredentialProvider(String accessKeyId, String secretKeyId, String securityToken) {
        token = new FederationToken(accessKeyId.trim(), secretKeyId.trim(), securityToken.trim());
    }

    public FederationToken getFederationToken() { return token; }
}
