/*
 * Carries the PIN state: the maximum error count, the retries remaining and whether the PIN is
 * still the default. It is parcelled as three ints in that order, and readFromParcel consumes them
 * in the same order. The default flag travels as an int because the code writes no boolean.
 */
package com.brirevel.mck.data;

import android.os.Parcel;
import android.os.Parcelable;

public final class PINInfo implements Parcelable {

	/* maximum value of pin error count */
	private int mMaxRetryCount = 0;
	/* remain retry times */
	private int mRemainRetryCount = 0;
	/* whether PIN is default value */
	private boolean mDefaultPIN = true;

	// Mutator method


	public int getMaxRetryCount() {
		return mMaxRetryCount;
	}

	public void setMaxRetryCount(int maxRetryCount) {
		mMaxRetryCount = maxRetryCount;
	}

	public int getRemainRetryCount() {
		return mRemainRetryCount;
	}

	public void setRemainRetryCount(int remainRetryCount) {
		mRemainRetryCount = remainRetryCount;
	}

	public boolean isDefaultPIN() {
		return mDefaultPIN;
	}

	public void setDefaultPIN(boolean defaultPIN) {
		mDefaultPIN = defaultPIN;
	}


	// Constructure
	public PINInfo() {
	}

	/**
	 * The parcel must hold the three ints in the order produced by writeToParcel.
	 */
	public PINInfo(Parcel in) {
		readFromParcel(in);
	}


	public String toString() {

		String desc = "";
		desc += "Max Retry Count" + ":" + mMaxRetryCount + ", ";
		desc += "Remain Retry Count" + ":" + mRemainRetryCount + ", ";
		desc += "Default PIN" + ":" + mDefaultPIN + ". ";

		return desc;
	}

	// Parcelable
	public static final Parcelable.Creator<PINInfo> CREATOR
			= new Parcelable.Creator<PINInfo>() {
		public PINInfo createFromParcel(Parcel in) {
			return new PINInfo(in);
		}

		public PINInfo[] newArray(int size) {
			return new PINInfo[size];
		}
	};

	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel parcel, int flags) {
		parcel.writeInt(mMaxRetryCount);
		parcel.writeInt(mRemainRetryCount);
		// The boolean is encoded as 1 for true and 0 for false.
		parcel.writeInt(mDefaultPIN ? 1 : 0);
	}

	public void readFromParcel(Parcel in) {
		mMaxRetryCount = in.readInt();
		mRemainRetryCount = in.readInt();
		// Only an exact 1 decodes as true, so any other int read here yields false.
		mDefaultPIN = (in.readInt() == 1) ? true : false;
	}
}
