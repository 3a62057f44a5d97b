/*
 * Carries the settings of one download between components as a Parcelable: source URL, target
 * directory, optional file name, expected MD5 and a flag, stored as 1 or 0, for removing an
 * earlier file. writeToParcel and the Parcel constructor must use the same field order, and
 * CREATOR hands unparceling to that constructor.
 */
package com.dralatro.store.download;

import android.os.Parcel;
import android.os.Parcelable;

public class DownloadBean implements Parcelable {

	private String url;
	private String filePath;
	private String fileName;
	private String md5;
	//is delete last file
	private int deleteLast = 1;
	
	/**
	 * Leaves fileName null; true becomes 1 and false becomes 0.
	 */
	public DownloadBean(String url, String filePath, String md5, boolean deleteLast){
		this.url = url;
		this.filePath = filePath;
		this.md5 = md5;
		this.deleteLast = deleteLast ? 1 : 0;
	}

	public DownloadBean(String url, String filePath, String md5, boolean deleteLast, String fileName){
		this.url = url;
		this.filePath = filePath;
		this.fileName = fileName;
		this.md5 = md5;
		this.deleteLast = deleteLast ? 1 : 0;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getUrl() { return url; }

	public void setUrl(String url) {
		this.url = url;
	}
	
	public String getMd5() {
		return md5;
	}
	
	public void setMd5(String md5) {
		this.md5 = md5;
	}
	
	public String getFilePath() {
		return filePath;
	}
	
	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}

	@Override
	public int describeContents() {
		return 0;
	}
	
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(url);
		dest.writeString(filePath);
		dest.writeString(md5);
		dest.writeInt(deleteLast);
		// fileName is written after the int, so the reading constructor must also read it last.
		dest.writeString(fileName);
	}

	public static final Creator<DownloadBean> CREATOR = new Creator<DownloadBean>() {

		@Override
		public DownloadBean[] newArray(int size) {
			return new DownloadBean[size];
		}

		@Override
		public DownloadBean createFromParcel(Parcel source) {
			return new DownloadBean(source);
		}
	};
	
	/**
	 * Reads in the exact order writeToParcel writes; swapping two reads would put strings into the
	 * wrong fields.
	 */
	public DownloadBean(Parcel source){
		url = source.readString();
		filePath = source.readString();
		md5 = source.readString();
		deleteLast = source.readInt();
		fileName = source.readString();
	}
	
	/**
	 * Returns the raw int; setDeleteLast accepts any value, and DownloadRunnable treats anything
	 * above zero as true.
	 */
	public int isDeleteLast() {
		return deleteLast;
	}
	public void setDeleteLast(int deleteLast) {
		this.deleteLast = deleteLast;
	}

	
}
