/*
 * Reports whether external storage is mounted and how many whole megabytes are free on it.
 * checkSDCard(long) combines both into one capacity test.
 */
package com.dralatro.utils;

import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;

import java.io.File;

public class StorageUtil {
    private static final String TAG = "StorageUtil";

    /**
     * The free space is only queried when storage is mounted, because && short-circuits; sizeMB is
     * compared in megabytes.
     */
    public static boolean checkSDCard(long sizeMB){
        return checkSDCard() && getSDAvailableSize()>=sizeMB;
    }

    public static boolean checkSDCard(){
        String state = Environment.getExternalStorageState();
        if (state.equals(Environment.MEDIA_MOUNTED)) {
            return true;
        } else {
            return false;
        }
    }

    /** Available external storage in MB. */
    public static long getSDAvailableSize(){
        File file = Environment.getExternalStorageDirectory();
        StatFs statFs = new StatFs(file.getPath());
        int version = Build.VERSION.SDK_INT;
        Log.v(TAG,"---SDK version:"+version);
        long blockSize;
        long availableSize;
        // API 17 and below use the int-returning StatFs getters, and newer levels use the long
        // variants.
        if (version <= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            blockSize = statFs.getBlockSize();
            availableSize = statFs.getAvailableBlocks();
        } else {
            blockSize = statFs.getBlockSizeLong();
            availableSize = statFs.getAvailableBlocksLong();
        }

        // Integer division truncates. For example, 4096-byte blocks × 1000 free blocks = 4,096,000
        // bytes, which gives 4000 KB and then 3 MB, not 3.9.
        return blockSize * availableSize / 1024 / 1024;
    }

}
