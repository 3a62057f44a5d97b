package com.dralatro.dsl_engine;

import java.util.concurrent.TimeUnit;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;

public class NetUtils {
    private static OkHttpClient client;

    /**
     * One client for every scoring request; an interceptor, when given, goes in a client of its own
     * built on it.
     */
    public static synchronized OkHttpClient getOkHttpClient(Interceptor interceptor) {
        // Built on first use under the class lock, so all callers share one client and its
        // timeouts.
        if (client == null) {
            client = new OkHttpClient.Builder().connectTimeout(10, TimeUnit.SECONDS)
                    .readTimeout(30, TimeUnit.SECONDS).writeTimeout(30, TimeUnit.SECONDS).build();
        }
        // newBuilder keeps the shared client's settings; the shared client itself never gets the
        // interceptor.
        return interceptor == null ? client : client.newBuilder().addInterceptor(interceptor).build();
    }
}
