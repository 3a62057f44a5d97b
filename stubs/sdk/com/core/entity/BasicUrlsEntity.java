package com.core.entity;

import com.google.gson.annotations.SerializedName;

/** Stand-in for the XS evaluation SDK (no registry serves it): its entry configuration, {"ginger_endpoints": {...}}. */
public class BasicUrlsEntity {
    @SerializedName("ginger_endpoints")
    private GingerEndpointsEntity gingerEndpoints;

    public GingerEndpointsEntity getGingerEndpoints() {
        return gingerEndpoints;
    }
}
