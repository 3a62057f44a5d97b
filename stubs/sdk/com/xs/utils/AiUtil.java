package com.xs.utils;

import android.content.Context;

import java.io.File;

/** Stand-in for the XS evaluation SDK's AiUtil (no registry serves it), written from its callers. */
public class AiUtil {

    /** The app's external files folder, or its internal one when there is no external storage. */
    public static File getFilesDir(Context context) {
        File dir = context.getExternalFilesDir(null);
        return dir != null ? dir : context.getFilesDir();
    }
}
