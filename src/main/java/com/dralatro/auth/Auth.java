/*
 * Wraps a native library that keeps string parameters by key and is initialised with an Android
 * context. The constructor stores the device model under device_id and then passes a context to
 * the native init, found by reflection when none is given. getSignature later reads the sn
 * parameter back and splits it into parts.
 */
package com.dralatro.auth;

import android.app.Application;
import android.content.Context;
import android.os.Build;

import java.lang.reflect.Method;
import java.util.Properties;

public class Auth {
    /**
     * Shared by both getInstance overloads: whichever runs first fixes the context, and later
     * calls ignore theirs.
     */
    private static Auth instance = null;

    static {
        // Runs once when the class loads, so the native methods below are bound before any call.
        System.loadLibrary("auth");
    }

    @Deprecated
    public static Auth getInstance() {
        if (instance == null)
            instance = new Auth(null);
        return instance;
    }

    public static Auth getInstance(Context context) {
        if (instance == null)
            instance = new Auth(context.getApplicationContext());
        return instance;
    }

    public Auth(Context ctx) {
        if (ctx == null) // 外部没有传有效Context时，使用反射获取静态函数获得全局Applicaton
            ctx = getApplicationByReflex();
        setParameters("device_id", Build.MODEL);
        _init(ctx);
    }

    /**
     * 通过反射获得全局的Application。
     * sdk使用方没有传入Application时，通过此方法获取。在创建全局单例时使用
     *
     * @return Application
     */
    private Application getApplicationByReflex() {
        try {
            Class<?> cls = Class.forName("android.app.ActivityThread");
            Method method = cls.getMethod("currentApplication");
            // Falls back to AppGlobals if ActivityThread fails; if both fail, null is returned and
            // the constructor passes null to _init.
            return (Application) method.invoke(null, (Object[]) null);
        } catch (Exception e) {
            e.printStackTrace();
            try {
                Class<?> cls = Class.forName("android.app.AppGlobals");
                Method method = cls.getMethod("getInitialApplication");
                return (Application) method.invoke(null, (Object[]) null);
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        }
        return null;
    }

    // Properties 类似Hashtable，但是key和value值只能是String、用 setProperty 设置值，getProperty 获取值
    public static Properties getSignature() {
        String fp = getParameters("sn");
        Properties prop = new Properties();
        // Only a value longer than 32 characters is split: for a 40-character value the first 32
        // become sn and the last 8 become t, while a shorter or missing value leaves the
        // Properties empty.
        if (fp != null && fp.length() > 32) {
            prop.setProperty("t", fp.substring(32));
            prop.setProperty("sn", fp.substring(0, 32));
            prop.setProperty("device_id", getParameters("device_id"));
        }
        return prop;
    }


    private static final native int _init(Object context);


    public static final native String getParameters(String key);

    public static final native void setParameters(String key, String value);
}
