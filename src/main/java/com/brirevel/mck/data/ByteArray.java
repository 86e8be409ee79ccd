/*
 * Wraps a byte array, which may be null, so it can pass through an Android Parcel and print as
 * hex. Writing stores a length, or -1 for null, and then the bytes. Reading rebuilds the array
 * from that length, so the two methods must stay in step.
 */
package com.brirevel.mck.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.brirevel.utils.StringUtils;

public final class ByteArray implements Parcelable {
    public static final Parcelable.Creator<ByteArray> CREATOR = new Creator<ByteArray>()
    {
        @ Override
        public ByteArray createFromParcel(Parcel source) {
            return new ByteArray(source);
        }
        @ Override
        public ByteArray[] newArray(int size) {
            return new ByteArray[size];
        }
    };

    private byte[] mByteArray = null;

    public ByteArray() {
        mByteArray = null;
    }
    public ByteArray(Parcel source) {
        readFromParcel(source);
    }

    /**
     * Keeps the given array itself rather than a copy, so later changes by the caller show
     * through.
     */
    public void setByteArray(byte[] data) {
        mByteArray = data;
    }
    public byte[] getByteArray() {
        return mByteArray;
    }

    @ Override
    public String toString() {
        if (null == mByteArray)
            return "(null)";

        return StringUtils.bytesToHexString(mByteArray);
    }

    @Override public int describeContents() {
        return 0;
    }
    @Override public void writeToParcel(Parcel dest, int flags) {
        // -1 marks null, so an empty array with length 0 and a null array stay distinct after a
        // round trip.
        dest.writeInt(null == mByteArray ? -1 : mByteArray.length);
        if (null != mByteArray)
            dest.writeByteArray(mByteArray);
    }

    public void readFromParcel(Parcel source) {
        int length = source.readInt();
        if (-1 == length) {
            mByteArray = null;
        } else {
            mByteArray = new byte[length];
            source.readByteArray(mByteArray);
        }
    }

}
