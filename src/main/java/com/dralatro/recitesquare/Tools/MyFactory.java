package com.dralatro.recitesquare.Tools;

import android.content.Context;

import com.dralatro.recitesquare.util.CommonUtilKt;
import com.dralatro.recitesquare.util.Helper;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MyFactory {

    /**
     * Lower-case hex MD5 of the UTF-8 text, 32 characters.
     */
    public static String toMD5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            // BigInteger drops leading zero bytes; %032x pads them back, so the result is always
            // 32 characters.
            return String.format("%032x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform has MD5, so this isn't expected.
            throw new IllegalStateException(e);
        }
    }

    public static boolean checkNetworkConnection(Context context) {
        return Helper.INSTANCE.isNetworkReachable(context);
    }

    /**
     * "mm:ss" of a time in milliseconds.
     */
    public static String getTimeString(int millis) {
        // Rounded down to whole seconds: 61999 ms is 61 s.
        return CommonUtilKt.secToTime(millis / 1000);
    }

    /**
     * The app's own folder for speech files: the tutor readings, records and music.
     */
    public static String getSdcardPath(Context context) {
        // Inside the app's external files, so it needs no storage permission and is removed with
        // the app.
        return context.getExternalFilesDir("voice").getPath();
    }
}
