package com.dralatro.dsl_engine;

import android.os.Build;

public class EvalUtil {

    /** The upload's type, by its extension. */
    public static String getMimeType(String filePath) {
        // Any path not ending in ".mp3", in any case, is sent as WAV.
        return filePath.toLowerCase().endsWith(".mp3") ? "audio/mpeg" : "audio/wav";
    }

    /** The device's serial number, which the scoring service knows the device by. */
    public static String getSn() {
        return Build.SERIAL;
    }
}
