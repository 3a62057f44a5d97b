/*
 * Builds a crash report as a JSON string: the error text, whether it was nonfatal, and the OS, OS
 * version, device model and app package.
 */
package com.dralatro.aliyunlogsdk.sdk;

import android.content.Context;
import android.os.Build;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 崩溃信息
 */
public class CrashDetails {

    static String getCrashData(Context context, String error, boolean nonfatal) {
        JSONObject json = new JSONObject();
        try {
            json.put("_error", error);
            json.put("_nonfatal", nonfatal);
            json.put("_os", "Android");
            json.put("_os_version", Build.VERSION.RELEASE);
            json.put("_device", Build.MODEL);
            json.put("_app", context.getPackageName());
        } catch (JSONException ignored) {
        }
        // A JSONException stops the filling, but the object built so far is still returned.
        return json.toString();
    }
}
