package com.aliyun.sls.android.sdk.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/** Stand-in for the legacy Aliyun SLS Android SDK (no registry serves it), written from its callers. */
public class DateUtil {
    /** Server time minus device time, from the last response's Date header. */
    private static volatile long skewMillis;

    public static Date parseRfc822Date(String date) throws ParseException {
        SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        return format.parse(date);
    }

    public static void setCurrentServerTime(long serverTimeMillis) {
        skewMillis = serverTimeMillis - System.currentTimeMillis();
    }

    public static long getFixedSkewedTimeMillis() {
        return System.currentTimeMillis() + skewMillis;
    }
}
