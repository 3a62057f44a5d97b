package com.dralatro.store.AppUpdate;

import com.google.gson.annotations.SerializedName;

/**
 * The update server's reply: the file to download when there is a newer version, and its MD5
 * (lower-case hex); otherwise no file and an error code.
 */
public class UpdateInfoBean {
    private String file;
    /**
     * Bound to the JSON key "hash", so the field can be renamed without breaking parsing.
     */
    @SerializedName("hash")
    private String md5;
    /**
     * Gson leaves keys missing from the reply at null, or 0 for errorcode.
     */
    private int errorcode;

    public String getFile() {
        return file;
    }

    public String getMd5() {
        return md5;
    }

    public int getErrorcode() {
        return errorcode;
    }

    @Override
    public String toString() {
        return "UpdateInfoBean{file=" + file + ", md5=" + md5 + ", errorcode=" + errorcode + "}";
    }
}
