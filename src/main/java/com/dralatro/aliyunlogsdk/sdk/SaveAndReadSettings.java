/*
 * Stores STS credentials and a spacing time in a private SharedPreferences file and reads them
 * back. The constructor creates one editor that both setters reuse, and each setter commits
 * synchronously. Reads fall back to defaults when nothing is stored.
 */
package com.dralatro.aliyunlogsdk.sdk;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 保存和读取设置
 */
public class SaveAndReadSettings {
    private final String SHAREDPREFERENCESNAME = "sts_preference";

    private final String ACCESSKEYID = "AccessKeyId";

    private final String ACCESSKEYSECRET = "AccessKeySecret";

    private final String SECURITYTOKEN = "SecurityToken";

    private final String SPACINGTIME = "spaceTime";

    private final String EFFECTTIME = "effect_time";

    private final String ENABLE = "enable";

    private SharedPreferences.Editor mEditor;

    private SharedPreferences mPreferences;

    /**
     * 构造方法
     *
     * @param context 用于获取 SharedPreferences 的上下文
     */
    public SaveAndReadSettings(Context context) {
        mPreferences = context.getSharedPreferences
                (SHAREDPREFERENCESNAME, Context.MODE_PRIVATE);
        mEditor = mPreferences.edit();
    }

    public void setStsStringArray(String accessKey, String secretKey, String securityToken, int effectTime,
                           int enable) {
        mEditor.putString(ACCESSKEYID, accessKey);
        mEditor.putString(ACCESSKEYSECRET, secretKey);
        mEditor.putString(SECURITYTOKEN, securityToken);
        mEditor.putInt(EFFECTTIME, effectTime);
        mEditor.putInt(ENABLE, enable);
        // commit writes on the calling thread before returning, so all five values are saved in
        // one write.
        mEditor.commit();
    }

    /**
     * Indexes are fixed: 0 key id, 1 secret, 2 token, 3 effect time, 4 enable. The ints come back
     * as decimal strings, so a store that was never written gives "0" at indexes 3 and 4.
     */
    public String[] getStsStringArray() {
        String[] stsArray = new String[5];
        stsArray[0] = mPreferences.getString(ACCESSKEYID, "");
        stsArray[1] = mPreferences.getString(ACCESSKEYSECRET, "");
        stsArray[2] = mPreferences.getString(SECURITYTOKEN, "");
        stsArray[3] = String.valueOf(mPreferences.getInt(EFFECTTIME, 0));
        stsArray[4] = String.valueOf(mPreferences.getInt(ENABLE, 0));
        return stsArray;
    }

    /**
     * Stored as a long apart from the STS values, so setStsStringArray leaves it unchanged.
     */
    public void setSpacingTime(long time) {
        mEditor.putLong(SPACINGTIME, time);
        mEditor.commit();
    }

    public long getSpacingTime() {
        // Returns 0 if it was never set.
        return mPreferences.getLong(SPACINGTIME, 0);
    }
}
