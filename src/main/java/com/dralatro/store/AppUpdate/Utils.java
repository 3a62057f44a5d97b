/*
 * Static helpers for the update flow: package version lookup, network state, file MD5, APK
 * install, free space, file names from URLs, null checks, going to the home screen and a firmware
 * version string. Several swallow their failures and return a marker instead: -1 for an unknown
 * package, "md5bad" for an unreadable file and "" for a firmware version that can't be encoded.
 */
package com.dralatro.store.AppUpdate;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.StatFs;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URLEncoder;
import java.security.MessageDigest;

public class Utils {
    private static final String TAG = "Utils";

    public static int getAPKVersion(Context context) {
        return getAPKVersion(context, context.getPackageName());
    }

    public static int getAPKVersion(Context context, String packageName) {
        PackageManager pm = context.getPackageManager();
        // -1 is returned when the package isn't installed.
        int versionCode = -1;
        try {
            PackageInfo pi = pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            if (pi != null) {
                versionCode = pi.versionCode;
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionCode;
    }

    public static boolean getNetWorkStatus(Context context) {
        // True only when an active network exists and reports itself available.
        boolean netStatus = false;
        ConnectivityManager connectivityManager =
                (ConnectivityManager) context
                        .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager != null) {
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            if (networkInfo != null) {
                netStatus = networkInfo.isAvailable();
            }
        }
        return netStatus;
    }

    /**
     * Device model, URL-encoded once at class load; it stays null if encoding throws.
     */
    public static String model = null;

    static {
        try {
            model = URLEncoder.encode(Build.MODEL, "utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    public static String MD5Hex(String fileName) {
        int BUFFER_SIZE = 8192;
        byte[] buffer = new byte[BUFFER_SIZE];
        int offset = 0;
        // "md5bad" is the failure marker; at 6 characters it can't equal a 32-digit hex digest.
        String md5Value = "md5bad";
        try (BufferedInputStream bis = new BufferedInputStream(new FileInputStream(fileName))) {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            while ((offset = bis.read(buffer)) != -1) {
                md5.update(buffer, 0, offset);
            }
            byte[] b = md5.digest();

            StringBuffer sb = new StringBuffer();

            for (int i = 0; i < b.length; i++) {
                // ORing with 0x100 forces three hex digits and substring(1, 3) keeps the last two,
                // so byte 0x0A becomes "10a" and then "0a", keeping the leading zero.
                sb.append(Integer.toHexString((b[i] & 0xFF) | 0x100).substring(1, 3));
            }

            md5Value = sb.toString();
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
            return "md5bad";
        }
        return md5Value;
    }

    /**
     * Same digest and failure marker as the String overload, taking a File.
     */
    public static String MD5Hex(File file) {
        byte[] buffer = new byte[ 1024 * 8 ];
        int offset;
        String md5Value = "md5bad";
        try (BufferedInputStream bis = new BufferedInputStream(new FileInputStream(file))) {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            while ((offset = bis.read(buffer)) != -1) {
                md5.update(buffer, 0, offset);
            }
            byte[] b = md5.digest();

            StringBuffer sb = new StringBuffer();

            for (int i = 0; i < b.length; i++) {
                sb.append(Integer.toHexString((b[i] & 0xFF) | 0x100).substring(1, 3));
            }

            md5Value = sb.toString();
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
            return "md5bad";
        }
        return md5Value;
    }

    public static void install(File file, Context context) {
        boolean check = !isNull(file) && file.exists();
        if (check) {
            Intent intent = new Intent("android.intent.action.VIEW");
            // NEW_TASK lets a non-Activity context start the installer.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            Uri uri;
            // From Android N a content URI from FileProvider is required, with authority
            // packageName + ".fileprovider" declared in the manifest; older releases accept a
            // plain file URI.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                Log.i(TAG, "install: " + context.getPackageName() + ".fileprovider");
                uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            } else {
                uri = Uri.fromFile(file);
            }
            intent.setDataAndType(uri, "application/vnd.android.package-archive");
            context.startActivity(intent);
        } else {
            // A null or missing file only shows a toast; nothing is launched.
            Toast.makeText(context, "file unfound", Toast.LENGTH_LONG).show();
        }
    }

    public static long getAvailaleSize(String path) {
        StatFs statFs = new StatFs(path);
        long blockSize = statFs.getBlockSize();
        long blocks = statFs.getAvailableBlocks();
        // Free bytes are block size times available blocks, e.g. 4096 × 1000 = 4,096,000.
        return blockSize * blocks;
    }

    public static long getAvailaleSize(File file) {
        return getAvailaleSize(file.getAbsolutePath());
    }

    /**
     * A usable preset name wins; null, empty or "null" falls back to the URL.
     */
    public static String getFileNameFromUrl(String url, String filename) {
        if (Utils.isNullValue(filename)) {
            return getFileNameFromUrl(url);
        } else {
            return filename;
        }
    }

    private static String getFileNameFromUrl(String url) {
        int index = url.indexOf('?');
        if (index > 0) {
            url = url.substring(0, index);
        }
        if ((index = url.lastIndexOf("/")) >= 0) {
            url = url.substring(index + 1);
        }
        return url;
    }

    public static boolean isNullValue(String value) {
        // The text "null" in any case counts too, so "NULL" is treated like a missing value.
        return value == null || value.equals("") || value.toLowerCase().equals("null");
    }

    public static boolean isNull(Object object) {
        return (null == object);
    }

    /***
     * 返回主页
     */
    public static void backHome(Context context) {
        Intent home = new Intent(Intent.ACTION_MAIN);
        home.addCategory(Intent.CATEGORY_HOME);
        home.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        // If no home activity can be started, the failure is ignored.
        try {
            context.startActivity(home);
        } catch (Exception e) {
        }
    }

    /**
     * 获取固件版本号
     *
     * @return URL-encoded firmware version, or "" if encoding fails
     */
    public static final String getFirmwareV() {
        String firmwareVersion = "";
        // SystemProperties is a hidden platform class, so it is reached by reflection; any failure
        // leaves the version empty.
        try {
            Class SystemProperties = Class
                    .forName("android.os.SystemProperties");
            Method get = SystemProperties.getMethod("get",
                    new Class[] { String.class });
            firmwareVersion = (String) get.invoke(null,
                    new Object[] { "ro.dralatro.version" });
        } catch (ClassNotFoundException e) {
            Log.e(TAG, "get error() ", e);
        } catch (NoSuchMethodException e) {
            Log.e(TAG, "get error() ", e);
        } catch (IllegalAccessException e) {
            Log.e(TAG, "get error() ", e);
        } catch (IllegalArgumentException e) {
            Log.e(TAG, "get error() ", e);
        } catch (InvocationTargetException e) {
            Log.e(TAG, "get error() ", e);
        }
        // The DISPLAY build string is split on underscores to supply either a fallback or a
        // suffix.
        String[] display = android.os.Build.DISPLAY.split("_");
        if (TextUtils.isEmpty(firmwareVersion) && display.length > 2) {
            // ro.dralatro.vesion节点为空时，使用display字段获得固件版本号
            String str = display[display.length - 2];
            // An 8-character part is padded with four zeros, so DISPLAY "A_B_12345678_c7" with no
            // property gives "123456780000_c7".
            if (str.length() == 8) {
                str += "0000";
            }
            firmwareVersion = str + "_" + display[display.length - 1];
        } else if (display.length > 0) {
            // With the property set, or with fewer than three parts, only the last part is
            // appended: property "2.1" and DISPLAY "X_rel" give "2.1_rel".
            firmwareVersion += "_" + display[display.length - 1];
        }
        try {
            firmwareVersion = URLEncoder.encode(firmwareVersion, "UTF-8");
        } catch (UnsupportedEncodingException e1) {
            e1.printStackTrace();
            // An encoding failure returns an empty string rather than a half-built version.
            firmwareVersion = "";
        }
        return firmwareVersion;
    }
}
