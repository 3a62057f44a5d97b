package com.aliyun.sls.android.sdk.core.auth;

/** Stand-in for the legacy Aliyun SLS Android SDK (no registry serves it), written from its callers. */
public class FederationToken {
    private final String tempAK;
    private final String tempSK;
    private final String securityToken;

    public FederationToken(String tempAK, String tempSK, String securityToken) {
        this.tempAK = tempAK;
        this.tempSK = tempSK;
        this.securityToken = securityToken;
    }

    public String getTempAK() { return tempAK; }

    public String getTempSK() { return tempSK; }

    public String getSecurityToken() { return securityToken; }
}
