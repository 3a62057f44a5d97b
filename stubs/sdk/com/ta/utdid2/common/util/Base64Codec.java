package com.ta.utdid2.common.util;

import android.util.Base64;

/** Stand-in for UTDID's Base64Codec (no registry serves it): Android's Base64, same flags. */
public class Base64Codec {

    public static String encodeToString(byte[] data, int flags) {
        return Base64.encodeToString(data, flags);
    }
}
