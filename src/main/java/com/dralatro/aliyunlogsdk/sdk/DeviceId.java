/*
 * Holds a device identifier string, fixed at construction.
 */
package com.dralatro.aliyunlogsdk.sdk;

/**
 * 设备标识
 */
public class DeviceId {
    private final String id;

    public DeviceId(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
