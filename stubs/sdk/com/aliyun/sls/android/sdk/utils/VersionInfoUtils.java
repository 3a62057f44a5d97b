package com.aliyun.sls.android.sdk.utils;

import android.os.Build;

/** Stand-in for the legacy Aliyun SLS Android SDK (no registry serves it), written from its callers. */
public class VersionInfoUtils {

    public static String getUserAgent() {
        return "aliyun-log-sdk-android/stand-in (Android " + Build.VERSION.RELEASE + "; " + Build.MODEL + ")";
    }
}
