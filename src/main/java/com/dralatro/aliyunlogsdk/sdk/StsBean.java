/*
 * Public-field holder for the five STS values SaveAndReadSettings stores; it has no logic.
 */
package com.dralatro.aliyunlogsdk.sdk;

/**
 * sts bean
 */
@SuppressWarnings("unused")
public class StsBean {
    public String accessKeyId;

    public String accessKeySecret;

    public String securityToken;

    public int effect_time;

    public int enable;
}
