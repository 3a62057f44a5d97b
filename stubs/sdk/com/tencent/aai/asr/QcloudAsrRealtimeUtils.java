package com.tencent.aai.asr;

/** Stand-in for the Tencent real-time speech recognition SDK (no registry serves it), written from its callers. */
public class QcloudAsrRealtimeUtils {
    private static QcloudAsrRealtimeUtils instance;

    public static synchronized QcloudAsrRealtimeUtils getInstance() {
        if (instance == null) instance = new QcloudAsrRealtimeUtils();
        return instance;
    }

    public static synchronized void release() {
        instance = null;
    }
}
