/*
 * Writes an error-level message to the Android log under the given tag.
 */
package com.dralatro.aliyunlogsdk.sdk;

import android.util.Log;

public class DataSnUtil {

    public static void logE(String tag, String msg) {
        Log.e(tag, msg);
    }
}
