package com.aliyun.sls.android.sdk;

import android.util.Log;

/** Stand-in for the legacy Aliyun SLS Android SDK (no registry serves it), written from its callers. */
public class SLSLog {
    private static final String TAG = "SLSLog";
    private static volatile boolean enabled;

    public static void enableLog() { enabled = true; }

    public static void disableLog() { enabled = false; }

    public static boolean isEnableLog() { return enabled; }

    public static void logDebug(String msg) { logDebug(msg, true); }

    public static void logDebug(String msg, boolean write) {
        if (enabled) Log.d(TAG, msg);
    }

    public static void logError(String msg) {
        if (enabled) Log.e(TAG, msg);
    }
}
