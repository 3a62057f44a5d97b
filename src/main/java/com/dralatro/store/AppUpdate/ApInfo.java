/*
 * Parcelable record of one package to update. Four fields are fixed at construction, and the
 * download URL, MD5 and file name stay null until their setters fill them. writeToParcel and the
 * Parcel constructor move the same seven values in the same order, so a change to one needs the
 * same change to the other. getUrl builds the update check address from the package name, version
 * and model.
 */
package com.dralatro.store.AppUpdate;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * An installed package to keep up to date: its version, where its updates are downloaded to, and,
 * once known, the update's download URL, MD5 and file name.
 */
public class ApInfo implements Parcelable {
    private final String packageName;
    private final int versionCode;
    private final String filePath;
    /**
     * Stored and returned by this class only; it takes no part in getUrl.
     */
    private final boolean deleteLast;
    private String downloadUrl;
    private String md5;
    private String fileName;

    public ApInfo(String packageName, int versionCode, String filePath, boolean deleteLast) {
        this.packageName = packageName;
        this.versionCode = versionCode;
        this.filePath = filePath;
        this.deleteLast = deleteLast;
    }

    /**
     * Reads back in exactly the order writeToParcel writes.
     */
    protected ApInfo(Parcel in) {
        packageName = in.readString();
        versionCode = in.readInt();
        filePath = in.readString();
        // The boolean travels as an int, 1 or 0, because Parcel.writeBoolean needs API 29.
        deleteLast = in.readInt() != 0;
        downloadUrl = in.readString();
        md5 = in.readString();
        fileName = in.readString();
    }

    /**
     * Parcelable requires a static field named CREATOR to rebuild instances from a parcel.
     */
    public static final Creator<ApInfo> CREATOR = new Creator<ApInfo>() {
        @Override
        public ApInfo createFromParcel(Parcel in) {
            return new ApInfo(in);
        }

        @Override
        public ApInfo[] newArray(int size) {
            return new ApInfo[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(packageName);
        dest.writeInt(versionCode);
        dest.writeString(filePath);
        dest.writeInt(deleteLast ? 1 : 0);
        dest.writeString(downloadUrl);
        dest.writeString(md5);
        dest.writeString(fileName);
    }

    @Override
    public int describeContents() {
        // 0 because none of the fields is a file descriptor.
        return 0;
    }

    /**
     * The update server's check for this package and version.
     */
    public String getUrl() {
        // The values are not URL-encoded. For example, package com.dralatro.recitesquare at
        // version 12 gives BASE_URL +
        // "/update?package=com.dralatro.recitesquare&version=12&model=" followed by Utils.model.
        return ReCheckUpdate.BASE_URL + "/update?package=" + packageName + "&version=" + versionCode
                + "&model=" + Utils.model;
    }

    public String getFilePath() {
        return filePath;
    }

    public boolean isDeleteLast() {
        return deleteLast;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public void setDownloadUrl(String downloadUrl) {
        this.downloadUrl = downloadUrl;
    }

    public String getMd5() {
        return md5;
    }

    public void setMd5(String md5) {
        this.md5 = md5;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }
}
