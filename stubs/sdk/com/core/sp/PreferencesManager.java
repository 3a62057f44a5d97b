package com.core.sp;

import android.content.Context;
import android.content.SharedPreferences;

/** Stand-in for the XS evaluation SDK (no registry serves it), written from its callers. */
public class PreferencesManager {
    private static PreferencesManager instance;
    private final SharedPreferences preferences;

    private PreferencesManager(Context context) {
        preferences = context.getApplicationContext().getSharedPreferences("xs_core", Context.MODE_PRIVATE);
    }

    public static synchronized PreferencesManager getInstance(Context context) {
        if (instance == null) instance = new PreferencesManager(context);
        return instance;
    }

    public String readBasicUrlsJson() {
        return preferences.getString("basic_urls", "");
    }

    public void writeBasicUrlsJson(String json) {
        preferences.edit().putString("basic_urls", json).apply();
    }
}
