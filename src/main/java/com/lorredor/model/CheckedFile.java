package com.lorredor.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 选中的本地文件，可放进Intent传递
 */
public class CheckedFile implements Parcelable {
	private String filePath;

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
		dest.writeString(filePath);
	}

	public static final Parcelable.Creator<CheckedFile> CREATOR = new Parcelable.Creator<CheckedFile>() {
		@Override
		public CheckedFile createFromParcel(Parcel source) {
			CheckedFile file = new CheckedFile();
			file.filePath = source.readString();
			return file;
		}

		@Override
		public CheckedFile[] newArray(int size) {
			return new CheckedFile[size];
		}
	};
}
