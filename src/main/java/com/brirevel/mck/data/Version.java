/*
 * Two-number version that copies itself to and from an Android Parcel and prints as "major.minor",
 * so 1 and 2 give "1.2".
 */
package com.brirevel.mck.data;

import android.os.Parcel;

/**
 * Major and minor number of a device, hardware or firmware version.
 */
public final class Version {
	private int mMajor;
	private int mMinor;

	public Version() {
	}

	public Version(int major, int minor) {
		mMajor = major;
		mMinor = minor;
	}

	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(mMajor);
		dest.writeInt(mMinor);
	}

	/**
	 * Reads in the same order writeToParcel wrote, major then minor.
	 */
	public void readFromParcel(Parcel source) {
		mMajor = source.readInt();
		mMinor = source.readInt();
	}

	@Override
	public String toString() {
		return mMajor + "." + mMinor;
	}
}
