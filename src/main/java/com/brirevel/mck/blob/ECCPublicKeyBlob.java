/*
 * Holds the X and Y coordinates of an ECC public key and converts them to and from a byte array
 * and an Android Parcel. readFromByteArray accepts either the bare coordinates or the same bytes
 * behind a 0x04 prefix, and toByteArray always adds the prefix. The Parcel methods write each
 * coordinate as a length (or -1 for null) followed by its bytes, in X then Y order. isValid checks
 * both coordinates against Algorithm.SM2_PUB_KEY_LENGTH_HALF.
 */
package com.brirevel.mck.blob;

import android.os.Parcel;
import android.os.Parcelable;

import com.brirevel.mck.data.Algorithm;
import com.brirevel.utils.StringUtils;

import java.util.Arrays;

public final class ECCPublicKeyBlob implements Parcelable
{
	private static final String Spliter = ", ";
	private static final byte PUBKEY_PREFIX = 0x04;
	
	private byte[] mXCoordinate = null;
	private byte[] mYCoordinate = null;
	
	public static boolean isValid(ECCPublicKeyBlob blob)
	{
		if (null == blob)
			return false;
		
		return blob.isValid();
	}
	
	public boolean isValid()
	{
		if (null == mXCoordinate || null == mYCoordinate)
			return false;
		
		if (Algorithm.SM2_PUB_KEY_LENGTH_HALF != mXCoordinate.length || Algorithm.SM2_PUB_KEY_LENGTH_HALF != mYCoordinate.length)
			return false;

		return true;
	}

	
	public ECCPublicKeyBlob()
	{
		mXCoordinate = null;
		mYCoordinate = null;
	}
	
	public ECCPublicKeyBlob(Parcel in)
	{
		readFromParcel(in);
	}
	
	public byte[] getXCoordinate()
	{
		return mXCoordinate;
	}
	
	public void setXCoordinate(byte[] in)
	{
		mXCoordinate = in;
	}
	
	public byte[] getYCoordinate()
	{
		return mYCoordinate;
	}
	
	public void setYCoordinate(byte[] in)
	{
		mYCoordinate = in;
	}
	
	public int describeContents() 
	{
		return 0;
	}

	public void writeToParcel(Parcel out, int flags) 
	{
		out.writeInt((null == mXCoordinate) ? -1 : mXCoordinate.length);
		if (null != mXCoordinate)
		{
			out.writeByteArray(mXCoordinate);
		}

		out.writeInt((null == mYCoordinate) ? -1 : mYCoordinate.length);
		if (null != mYCoordinate)
		{
			out.writeByteArray(mYCoordinate);
		}
	}

	@Override
	public String toString() 
	{
		StringBuilder sb = new StringBuilder("");
		sb.append("X:");
		if (null == mXCoordinate)
		{
			sb.append("(null) ");
		}
		else
		{
			sb.append(StringUtils.bytesToHexString(mXCoordinate)).append("(").append(mXCoordinate.length).append(") ");
		}

		sb.append(Spliter);

		sb.append("Y:");
		if (null == mYCoordinate)
		{
			sb.append("(null) ");
		}
		else
		{
			sb.append(StringUtils.bytesToHexString(mYCoordinate)).append("(").append(mYCoordinate.length).append(") ");
		}

		sb.append(Spliter);

		return sb.toString();
	}
	
	/** 
	 * May use or not use prefix 0x04
	 */
	public boolean readFromByteArray(byte[] byts)
	{
		// A rejected input leaves both coordinates unchanged, because all checks run before any
		// field is set.
		if (null == byts)
			return false;
		
		// May not contain prefix
		if (byts.length != Algorithm.SM2_PUB_KEY_LENGTH)
		{
			// Neither contain prefix
			if (byts.length != Algorithm.SM2_PUB_KEY_LENGTH_WITH_PREFIX || byts[0] != PUBKEY_PREFIX)
				return false;
		}
		
		// if there is prefix, cut head, then set tail (32) to Y
		int prefix = byts.length % 2;
		// The parity of the length decides whether a prefix byte is skipped. An odd length n gives
		// prefix 1 and dotPost n/2 + 1, so a 65-byte input splits into X = bytes 1 to 32 and Y =
		// bytes 33 to 64. An even length gives prefix 0 and dotPost n/2.
		int dotPost = (byts.length / 2) + prefix;
		mXCoordinate = Arrays.copyOfRange(byts, prefix, dotPost);
		mYCoordinate = Arrays.copyOfRange(byts, dotPost, byts.length);
		
		return true;
	}

	public byte[] toByteArray()
	{
		byte[] byts = null;
		if (null == mXCoordinate || null == mYCoordinate)
		{
			return byts;
		}
		
		// Add prefix
		byts = new byte[mXCoordinate.length + 1 + mYCoordinate.length];
		// The prefix is added whatever the coordinate lengths, so the output is one byte longer
		// than X plus Y. readFromByteArray takes it back only when that total matches
		// SM2_PUB_KEY_LENGTH_WITH_PREFIX.
		byts[0] = PUBKEY_PREFIX;
		System.arraycopy(mXCoordinate, 0, byts, 1, mXCoordinate.length);
		System.arraycopy(mYCoordinate, 0, byts, mXCoordinate.length + 1, mYCoordinate.length);
	
		return byts;
	}
	
	public void readFromParcel(Parcel in)
	{
		int length = in.readInt();
		// A length of -1 restores null. Any other count allocates an array of that size for
		// readByteArray to fill, in the order writeToParcel wrote them.
		mXCoordinate = (length == -1)? null : new byte[length];
		if (null != mXCoordinate)
		{
			in.readByteArray(mXCoordinate);
		}

		length = in.readInt();
		mYCoordinate = (length == -1)? null : new byte[length];
		if (null != mYCoordinate)
		{
			in.readByteArray(mYCoordinate);
		}
	}

	public static final Parcelable.Creator<ECCPublicKeyBlob> CREATOR = new Parcelable.Creator<ECCPublicKeyBlob>() 
	{
		public ECCPublicKeyBlob createFromParcel(Parcel in) 
		{
			return new ECCPublicKeyBlob(in);
		}

		public ECCPublicKeyBlob[] newArray(int size) 
		{
			return new ECCPublicKeyBlob[size];
		}
	};
}
