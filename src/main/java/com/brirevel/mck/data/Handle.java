/*
 * Wraps one int handle value, where NullHandle (0) means no handle, so it can be parcelled or
 * updated in place. Its parcel form is that single int.
 */
package com.brirevel.mck.data;

import android.os.Parcel;
import android.os.Parcelable;

public final class Handle implements Parcelable {
    public static final int NullHandle = 0;

	private int mHandle = 0;
	
	// Mutator method 
    
    public int getHandle() { 
    	return mHandle;
    }

    public void setHandle ( int h ) { 
    	mHandle = h;
    }

	public Handle() {
		mHandle = NullHandle;
	}

	public Handle(int handle) {
		mHandle = handle;
	}
	
	public Handle(Parcel in) {
		readFromParcel(in);
	}

	public String toString() {
		String desc = "0X";
		// Long.toHexString sign-extends the int, so a negative handle prints 16 hex digits; for
		// example, -1 gives 0Xffffffffffffffff.
		desc += Long.toHexString(mHandle);
		return desc;
	}
	
	// Parcelable
	public static final Parcelable.Creator<com.brirevel.mck.data.Handle> CREATOR 
	= new Parcelable.Creator<com.brirevel.mck.data.Handle>() {
		public Handle createFromParcel(Parcel in) {
			return new Handle(in);
		}

		public Handle[] newArray(int size) {
			return new Handle[size];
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
		parcel.writeInt(mHandle);
	}
	
	public void readFromParcel(Parcel in) {
		mHandle = in.readInt();
	}
}
