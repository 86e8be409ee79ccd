/*
 * Holds the parts of an ECC ciphertext (X and Y coordinates, a hash and the encrypted bytes) and
 * moves them between a flat byte layout and Android Parcels. toByteArray and readFromByteArray
 * convert to and from a 0x04-prefixed concatenation. writeToParcel and readFromParcel use a
 * length-prefixed form where -1 stands for a null part. isValid checks each part against the
 * lengths in Algorithm and needs a non-empty cipher, but neither conversion calls it.
 */
package com.brirevel.mck.blob;

import android.os.Parcel;
import android.os.Parcelable;

import com.brirevel.mck.data.Algorithm;
import com.brirevel.utils.StringUtils;

public final class ECCCipherBlob implements Parcelable
{
	private static final String Spliter = ", ";
	
	private byte[] mXCoordinate = null;
	private byte[] mYCoordinate = null;
	private byte[] mHASH = null;
	private byte[] mCipher = null;
	
	public static boolean isValid(ECCCipherBlob blob)
	{
		if (null == blob)
			return false;
		
		return blob.isValid();
	}
	
	public boolean isValid()
	{
		// Any null part fails here, before the lengths are read, so the length checks below cannot
		// throw on a missing part.
		if (null == mXCoordinate || null == mYCoordinate || null == mHASH || null == mCipher)
			return false;
		
		if (Algorithm.SM2_PUB_KEY_LENGTH_HALF != mXCoordinate.length || Algorithm.SM2_PUB_KEY_LENGTH_HALF != mYCoordinate.length 
				|| Algorithm.SM3_HASH_LENGTH != mHASH.length 
				|| mCipher.length <= 0)
			return false;

		return true;
	}

	public ECCCipherBlob()
	{
		mXCoordinate = null;
		mYCoordinate = null;
		mHASH = null;
		mCipher = null;
	}
	
	public ECCCipherBlob(Parcel in)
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
	
	public byte[] getHASH()
	{
		return mHASH;
	}
	
	public void setHASH(byte[] in)
	{
		mHASH = in;
	}
	
	public byte[] getCipher()
	{
		return mCipher;
	}
	
	public void setCipher(byte[] in)
	{
		mCipher = in;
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

		sb.append("HASH:");
		if (null == mHASH)
		{
			sb.append("(null)");
		}
		else
		{
			sb.append(StringUtils.bytesToHexString(mHASH)).append("(").append(mHASH.length).append(") ");
		}

		sb.append(Spliter);

		sb.append("Cipher:");
		if (null == mCipher)
		{
			sb.append("(null)");
		}
		else
		{
			sb.append(StringUtils.bytesToHexString(mCipher)).append("(").append(mCipher.length).append(") ");
		}

		sb.append(Spliter);

		return sb.toString();
	}
	
	public byte[] toByteArray()
	{
		byte[] byts = null;
		// A null in any part gives null rather than a partial array. Lengths are not checked, so
		// parts of any size are joined.
		if (null == mXCoordinate || null == mYCoordinate || null == mHASH || null == mCipher)
		{
			return byts;
		}
		
		// For 32-byte X, Y and HASH and a 10-byte cipher, the array is 107 bytes: the prefix at 0,
		// X at 1, Y at 33, HASH at 65 and the cipher at 97.
		byts = new byte[mXCoordinate.length + 1 + mYCoordinate.length + mHASH.length + mCipher.length];
		byts[0] = 0x04;
		System.arraycopy(mXCoordinate, 0, byts, 1, mXCoordinate.length);
		System.arraycopy(mYCoordinate, 0, byts, 1 + mXCoordinate.length, mYCoordinate.length);
		System.arraycopy(mHASH, 0, byts, 1 + mXCoordinate.length + mYCoordinate.length, mHASH.length);
		System.arraycopy(mCipher, 0, byts, 1 + mXCoordinate.length + mYCoordinate.length+mHASH.length, mCipher.length);
		
		return byts;
	}
	
	/** 
	 * Parses the layout 0x04 | X (32) | Y (32) | HASH (32) | Cipher, as produced by toByteArray.
	 */
	public boolean readFromByteArray(byte[] byts)
	{
		// The minimum is 98 bytes: the prefix, three 32-byte parts and at least one cipher byte.
		// On false, no field is changed.
		if (null == byts || byts.length < (1 + 32 + 32 + 32 + 1) || 0x04 != byts[0])
		{
			return false;
		}
		
		// Offsets are fixed at 32 bytes per part rather than taken from Algorithm. A 100-byte
		// input gives a 3-byte cipher starting at offset 97.
		mXCoordinate = new byte[32];
		mYCoordinate = new byte[32];
		mHASH = new byte[32];
		mCipher = new byte[byts.length - 1 - 32 - 32 - 32];
		
		System.arraycopy(byts, 1, mXCoordinate, 0, 32);
		System.arraycopy(byts, 1+32, mYCoordinate, 0, 32);
		System.arraycopy(byts, 1+32+32, mHASH, 0, 32);
		System.arraycopy(byts, 1+32+32+32, mCipher, 0, mCipher.length);
		
		return true;
	}
	
	public int describeContents() 
	{
		return 0;
	}

	public void writeToParcel(Parcel out, int flags)
	{
		// Each part is written as its length, or -1 when null, followed by its bytes.
		// readFromParcel reads the four parts in the same X, Y, HASH, Cipher order, so changing
		// one side alone misaligns every later field.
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

		out.writeInt((null == mHASH) ? -1 : mHASH.length);
		if (null != mHASH)
		{
			out.writeByteArray(mHASH);
		}

		out.writeInt((null == mCipher) ? -1 : mCipher.length);
		if (null != mCipher)
		{
			out.writeByteArray(mCipher);
		}
	}

	public void readFromParcel(Parcel in)
	{
		int length = in.readInt();
		if (-1 == length)
		{
			mXCoordinate = null;
		}
		else
		{
			// The array is sized from the length written before it, so readByteArray fills it with
			// exactly the bytes that were written.
			mXCoordinate = new byte[length];
			in.readByteArray(mXCoordinate);
		}

		length = in.readInt();
		if (-1 == length)
		{
			mYCoordinate = null;
		}
		else
		{
			mYCoordinate = new byte[length];
			in.readByteArray(mYCoordinate);
		}

		length = in.readInt();
		if (-1 == length)
		{
			mHASH = null;
		}
		else
		{
			mHASH = new byte[length];
			in.readByteArray(mHASH);
		}

		length = in.readInt();
		if (-1 == length)
		{
			mCipher = null;
		}
		else
		{
			mCipher = new byte[length];
			in.readByteArray(mCipher);
		}

	}

	public static final Parcelable.Creator<ECCCipherBlob> CREATOR = new Parcelable.Creator<ECCCipherBlob>() 
	{
		public ECCCipherBlob createFromParcel(Parcel in) 
		{
			// Delegates to the Parcel constructor, which reads the fields in writeToParcel order.
			return new ECCCipherBlob(in);
		}

		public ECCCipherBlob[] newArray(int size) 
		{
			return new ECCCipherBlob[size];
		}
	};
}
