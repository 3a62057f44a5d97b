package com.alibaba.sdk.android.httpdns;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Stand-in for Alibaba Cloud HttpDNS (no registry serves it): resolves through the system resolver, in the background. */
public class HttpDnsService {
    private final Map<String, String> resolved = new ConcurrentHashMap<>();
    private final ExecutorService resolver = Executors.newSingleThreadExecutor();
    /**
     * Entries never expire in this stub, unlike the SDK's TTL-bound cache.
     */
    private boolean expiredIpEnabled;

    public void setExpiredIPEnabled(boolean enabled) {
        expiredIpEnabled = enabled;
    }

    public void setPreResolveHosts(ArrayList<String> hosts) {
        for (String host : hosts) resolve(host);
    }

    /** The host's address when known; otherwise null, while it is being resolved. */
    public String getIpByHostAsync(String host) {
        String ip = resolved.get(host);
        if (ip == null) resolve(host);
        return ip;
    }

    private void resolve(String host) {
        String name = host.contains(":") ? host.substring(0, host.indexOf(':')) : host;
        resolver.execute(() -> {
            try {
                resolved.put(host, InetAddress.getByName(name).getHostAddress());
                if (!host.equals(name)) resolved.put(name, resolved.get(host));
            } catch (Exception e) {
                if (!expiredIpEnabled) resolved.remove(host);
            }
        });
    }
}
