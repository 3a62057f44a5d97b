package com.tencent.aai.task.config;

/** Stand-in for the Tencent real-time speech recognition SDK (no registry serves it), written from its callers. */
public class UserInfo {
    private final int appId;

    public UserInfo(int appId, int sdkAppId, String credentialId, String credentialKey, String secretId) {
        this.appId = appId;
    }

    public int getAppId() {
        return appId;
    }
}
