package com.alibaba.sdk.android.httpdns;

import android.content.Context;

/** Stand-in for Alibaba Cloud HttpDNS (no registry serves it): resolves through the system resolver, in the background. */
public class HttpDns {
    private static HttpDnsService service;

    public static synchronized HttpDnsService getService(Context context, String accountId) {
        if (service == null) service = new HttpDnsService();
        return service;
    }
}
