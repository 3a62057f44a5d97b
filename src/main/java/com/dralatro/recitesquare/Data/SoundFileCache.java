package com.dralatro.recitesquare.Data;

import android.content.Context;

import java.io.File;
import java.util.Arrays;

/**
 * Works' audio kept on the device, one file a work; only the most recent maxFiles are kept.
 */
public class SoundFileCache {

    public SoundFileCache(Context context, int maxFiles) {
        // If the directory is missing, listFiles gives null and nothing is trimmed.
        File[] files = new File(getCacheDirectory(context)).listFiles();
        if (files != null && files.length > maxFiles) {
            // Newest first, so the files past maxFiles are the oldest ones.
            Arrays.sort(files, (a, b) -> Long.compare(b.lastModified(), a.lastModified()));
            // A maxFiles of 0 empties the directory.
            for (int i = maxFiles; i < files.length; i++) {
                files[i].delete();
            }
        }
    }

    public String getCacheDirectory(Context context) {
        return new File(context.getCacheDir(), "sound").getPath();
    }

    public String getPath(Context context, int workId) {
        return getCacheDirectory(context) + "/work_" + workId + ".mp3";
    }
}
