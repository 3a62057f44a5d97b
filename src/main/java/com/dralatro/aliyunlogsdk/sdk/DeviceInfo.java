package com.dralatro.aliyunlogsdk.sdk;

import android.content.Context;
import android.os.Build;

import com.dralatro.recitesquare.util.Helper;

import java.util.Locale;

/**
 * 设备信息
 */
public class DeviceInfo {

    /** e.g. "zh_CN" */
    static String getLocale() {
        Locale locale = Locale.getDefault();
        // A locale with no country gives a trailing underscore, for example "en_".
        return locale.getLanguage() + "_" + locale.getCountry();
    }

    /** The device serial, "unknown" when it can't be read; never empty. */
    static String getSerialNum(Context context) {
        return Helper.INSTANCE.getSerialId(context);
    }

    static String getAppPakageName(Context context) {
        return context.getPackageName();
    }

    static String getDevice() {
        return Build.MODEL;
    }
}
