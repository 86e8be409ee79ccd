/*
 * Carries an RSA public key as an algorithm ID, a modulus and a public exponent, and serialises it
 * to an Android Parcel. Each array is written as a length int (-1 when null) followed by its
 * bytes, and readFromParcel reads them back in the same order, so the two methods must change
 * together.
 */
package com.brirevel.mck.blob;

import android.os.Parcel;
import android.os.Parcelable;

import com.brirevel.utils.StringUtils;

public final class RSAPublicKeyBlob implements Parcelable {
	private int		mAlgID;
	private byte[]	mModulus;
	private byte[]	mPublicExponent;
	
	private static final String Spliter = ", ";
	
	public static boolean isValid(RSAPublicKeyBlob blob) {
		return ( null != blob && blob.isValid());
	}
	
	public boolean isValid() {
		boolean bRet = true;
		return bRet;
	}
	
	public RSAPublicKeyBlob() {
		mAlgID = 0;
		mModulus = null;
		mPublicExponent = null;
	}
	
	/**
	 * Fields that are not read keep their Java defaults, so a -1 length leaves that array null.
	 */
	public RSAPublicKeyBlob(Parcel src) {
		readFromParcel(src);
	}
	
	public int getAlgID() {
		return mAlgID;
	}
	
	public void setAlgID(int algID) {
		mAlgID = algID;
	}
	
	public byte[] getModulus() {
		return mModulus;
	}
	
	public void setModulus(byte[] modulus) {
		mModulus = modulus;
	}
	
	public byte[] getPublicExponent() {
		return mPublicExponent;
	}
	
	public void setPublicExponent(byte[] exponent) {
		mPublicExponent = exponent;
	}
	
	@Override
	public void writeToParcel(Parcel dst, int flags) {
		dst.writeInt(mAlgID);
		// -1 marks a missing array
		dst.writeInt(null == mModulus ? -1 : mModulus.length);
		if ( null != mModulus ) {
			dst.writeByteArray(mModulus);
		}
		dst.writeInt(null == mPublicExponent ? -1 : mPublicExponent.length);
		if ( null != mPublicExponent ) {
			dst.writeByteArray(mPublicExponent);
		}
	}
	
	@Override
	public String toString() {
		// Fields are separated by ", " with a trailing separator. Arrays print as hex followed by
		// their length in parentheses, and null arrays print "(null)".
		StringBuilder sb = new StringBuilder("");
		sb.append("AlgID: " + mAlgID);
		sb.append(Spliter);
		sb.append("Modulus: ");
		if ( null == mModulus )
			sb.append("(null)");
		else
			sb.append(StringUtils.bytesToHexString(mModulus) + "(" + mModulus.length + ")");
		sb.append(Spliter);
		sb.append("PublicExponent: ");
		if ( null == mPublicExponent )
			sb.append("(null)");
		else
			sb.append(StringUtils.bytesToHexString(mPublicExponent) + "(" + mPublicExponent.length + ")");
		sb.append(Spliter);
		return sb.toString();
	}
	
	public void readFromParcel(Parcel src) {
		mAlgID = src.readInt();
		
		int imodulus = src.readInt();
		if ( -1 != imodulus ) {
			// The array is sized from the int just read because readByteArray rejects a
			// destination whose length differs from the stored one.
			mModulus = new byte[imodulus];
			src.readByteArray(mModulus);
		}
		int iexponent = src.readInt();
		if ( -1 != iexponent ) {
			mPublicExponent = new byte[iexponent];
			src.readByteArray(mPublicExponent);
		}
	}
	
	@Override
	public int describeContents() {
		return 0;
	}
	
	/**
	 * Rebuilds instances through the Parcel constructor, and newArray returns an array of nulls.
	 */
	public static final Parcelable.Creator<RSAPublicKeyBlob> CREATOR = new Parcelable.Creator<RSAPublicKeyBlob>() {
		@Override
		public RSAPublicKeyBlob createFromParcel(Parcel src) {
			return new RSAPublicKeyBlob(src);
		}
		@Override
		public RSAPublicKeyBlob[] newArray(int size) {
			return new RSAPublicKeyBlob[size];
		}
	};
}
