/*
 * Holds a file's name, size, read rights and write rights as a mutable record that can be passed
 * between components as an Android Parcel. writeToParcel emits the fields in the order name, size,
 * read rights, write rights, and readFromParcel reads them back in exactly that order, so the two
 * methods must be changed together.
 */
package com.brirevel.mck.data;

import android.os.Parcel;
import android.os.Parcelable;

public final class FileAttribute implements Parcelable {
	private String mFileName = "";
	private int mFileSize = 0;
	private int mReadRights = 0;
	private int mWriteRights = 0;

	// Mutator method


	public void setFileName(String fileName) {
		mFileName = fileName;
	}

	public void setFileSize(int flieSize) {
		mFileSize = flieSize;
	}

	public void setReadRights(int readRights) {
		mReadRights = readRights;
	}

	public void setWriteRights(int writeRights) {
		mWriteRights = writeRights;
	}
	
	// Accessor method

	public String getFileName() {
		return mFileName;
	}

	public int getFileSize() {
		return mFileSize;
	}

	public int getReadRights() {
		return mReadRights;
	}

	public int getWriteRights() {
		return mWriteRights;
	}

	// Constructure
	public FileAttribute() {
		mFileName = "";
	}

	/**
	 * Used by CREATOR, so the parcel must be positioned at data produced by writeToParcel.
	 */
	public FileAttribute(Parcel in) {
		readFromParcel(in);
	}


	public String toString() {

		String desc = "";
		// For a 10-byte file named a.txt with zero rights, the result is "FileName:a.txt,
		// FileSize:10, ReadRight:0, WriteRight:0. ".
		desc += "FileName" + ":" + mFileName + ", ";
		desc += "FileSize" + ":" + mFileSize + ", ";
		desc += "ReadRight" + ":" + mReadRights + ", ";
		desc += "WriteRight" + ":" + mWriteRights + ". ";
		
		
		return desc;
	}

	// Parcelable
	public static final Parcelable.Creator<FileAttribute> CREATOR
	= new Parcelable.Creator<FileAttribute>() {
		public FileAttribute createFromParcel(Parcel in) {
			return new FileAttribute(in);
		}

		public FileAttribute[] newArray(int size) {
			return new FileAttribute[size];
		}
	};

	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel parcel, int flags) {
		parcel.writeString(mFileName);
		parcel.writeInt(mFileSize);
		parcel.writeInt(mReadRights);
		parcel.writeInt(mWriteRights);
	}

	public void readFromParcel(Parcel in) {
		// If a null name was written, the name read back here is null rather than the empty-string
		// default.
		mFileName = in.readString();
		mFileSize = in.readInt();
		mReadRights = in.readInt();
		mWriteRights = in.readInt();
	}
}
