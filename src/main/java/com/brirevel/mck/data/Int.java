/*
 * Boxes a single int so that it can be sent as a Parcelable and changed in place through setInt.
 * Its parcel form is just that int.
 */
package com.brirevel.mck.data;

import android.os.Parcel;
import android.os.Parcelable;

public class Int implements Parcelable {

	private int mValue = 0;
	
	// Mutator method 
    
    public int getInt() { 
    	return mValue;
    }

    public void setInt ( int value ) { 
    	mValue = value;
    }

	public Int() {
		mValue = 0;
	}

	public Int(int value) {
		mValue = value;
	}
	
	public Int(Parcel in) {
		readFromParcel(in);
	}
	

	public String toString() {
		String desc = "0X";
		// Integer.toHexString treats the value as an unsigned 32-bit number, so -1 prints as
		// 0Xffffffff and 255 as 0Xff.
		desc += Integer.toHexString(mValue);
		return desc;
	}
	
	// Parcelable
	public static final Parcelable.Creator<Int> CREATOR 
	= new Parcelable.Creator<Int>() {
		public Int createFromParcel(Parcel in) {
			return new Int(in);
		}

		public Int[] newArray(int size) {
			return new Int[size];
		}
	};

	public int describeContents() {
		return 0;
	}

	/* (non-Javadoc)
	 * @see android.os.Parcelable#writeToParcel(android.os.Parcel, int)
	 */
	@Override
	public void writeToParcel(Parcel parcel, int flags) {
		parcel.writeInt(mValue);
	}
	
	public void readFromParcel(Parcel in) {
		mValue = in.readInt();
	}
}
