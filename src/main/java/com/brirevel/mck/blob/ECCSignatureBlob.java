/*
 * Holds the R and S halves of an ECC signature and converts them to and from a byte array and an
 * Android Parcel. toByteArray concatenates R then S with no prefix, and readFromByteArray splits
 * an even-length array in half. The Parcel methods write each half as a length (or -1 for null)
 * followed by its bytes. isValid checks both halves against Algorithm.SM2_SIGN_RESULT_LENGTH_HALF.
 */
package com.brirevel.mck.blob;

import android.os.Parcel;
import android.os.Parcelable;

import com.brirevel.mck.data.Algorithm;
import com.brirevel.utils.StringUtils;

import java.util.Arrays;

public final class ECCSignatureBlob implements Parcelable
{
	private static final String Spliter = ", ";
	
	private byte[] mR = null;
	private byte[] mS = null;
	
	public static boolean isValid(ECCSignatureBlob blob)
	{
		if (null == blob)
			return false;
		
		return blob.isValid();
	}
	
	public boolean isValid()
	{
		if (null == mR || null == mS)
			return false;
		
		if (Algorithm.SM2_SIGN_RESULT_LENGTH_HALF != mR.length || Algorithm.SM2_SIGN_RESULT_LENGTH_HALF != mS.length)
			return false;

		return true;
	}

	
	public ECCSignatureBlob()
	{
		mR = null;
		mS = null;
	}
	
	public ECCSignatureBlob(Parcel in)
	{
		readFromParcel(in);
	}
	
	public byte[] getR()
	{
		return mR;
	}
	
	public void setR(byte[] in)
	{
		mR = in;
	}
	
	public byte[] getS()
	{
		return mS;
	}
	
	public void setS(byte[] in)
	{
		mS = in;
	}
	
	public int describeContents() 
	{
		return 0;
	}

	public void writeToParcel(Parcel out, int flags) 
	{
		out.writeInt((null == mR) ? -1 : mR.length);
		if (null != mR)
		{
			out.writeByteArray(mR);
		}

		out.writeInt((null == mS) ? -1 : mS.length);
		if (null != mS)
		{
			out.writeByteArray(mS);
		}
	}
	
	public String toString()
	{
		StringBuilder sb = new StringBuilder("");
		sb.append("R:");
		if (null == mR)
		{
			sb.append("(null) ");
		}
		else
		{
			sb.append(StringUtils.bytesToHexString(mR)).append("(").append(mR.length).append(") ");
		}

		sb.append(Spliter);

		sb.append("S:");
		if (null == mS)
		{
			sb.append("(null), ");
		}
		else
		{
			sb.append(StringUtils.bytesToHexString(mS)).append("(").append(mS.length).append(") ");
		}

		sb.append(Spliter);

		return sb.toString();
	}
	
	public byte[] toByteArray()
	{
		byte[] byts = null;
		// If either half is null the result is null. Otherwise the halves are joined whatever
		// their lengths.
		if (null == mR || null == mS)
		{
			return byts;
		}
		
		byts = new byte[mR.length + mS.length];
		System.arraycopy(mR, 0, byts, 0, mR.length);
		System.arraycopy(mS, 0, byts, mR.length, mS.length);
	
		return byts;
	}
	
	public boolean readFromByteArray(byte[] byts)
	{
		// An odd length is rejected and the fields are left untouched. An empty array passes and
		// sets R and S to empty arrays.
		if (null == byts || 0 != byts.length % 2)
		{
			return false;
		}
		
		// A 64-byte input gives dot 32, with R from bytes 0 to 31 and S from bytes 32 to 63. The
		// halves are not checked against SM2_SIGN_RESULT_LENGTH_HALF here.
		int dot = byts.length / 2;
		mR = Arrays.copyOfRange(byts, 0, dot);
		mS = Arrays.copyOfRange(byts, dot, byts.length);
	
		return true;
	}

	public void readFromParcel(Parcel in)
	{
		// Reads R then S in the same order writeToParcel writes them, and -1 restores a null half.
		int length = in.readInt();
		if (-1 == length)
		{
			mR = null;
		}
		else
		{
			mR = new byte[length];
			in.readByteArray(mR);
		}

		length = in.readInt();
		if (-1 == length)
		{
			mS = null;
		}
		else
		{
			mS = new byte[length];
			in.readByteArray(mS);
		}
	}

	public static final Parcelable.Creator<ECCSignatureBlob> CREATOR = new Parcelable.Creator<ECCSignatureBlob>() 
	{
		public ECCSignatureBlob createFromParcel(Parcel in) 
		{
			return new ECCSignatureBlob(in);
		}

		public ECCSignatureBlob[] newArray(int size) 
		{
			return new ECCSignatureBlob[size];
		}
	};
	
}
