/*
 * Holds the settings for a block cipher operation (an IV, a padding type code and a feedback bit
 * length) and carries them across Android Parcels. Setters store values as given, and isValid
 * checks only the padding code. writeToParcel and readFromParcel must keep the same field order:
 * IV length (or -1 for null), IV bytes, padding, then feedback length.
 */
package com.brirevel.mck.blob;

import android.os.Parcel;
import android.os.Parcelable;

import com.brirevel.mck.data.PaddingType;
import com.brirevel.utils.StringUtils;

public final class BlockCipherParam implements Parcelable
{
	private static final String Spliter = ", ";
	
	private byte[] mIV = null;
	/**
	 * Stored as the raw int from PaddingType.value(). isValid accepts the default 0 only if it
	 * equals the NoPadding or PKCS5Padding value.
	 */
	private int mPaddingType = 0;	//PaddingType
	private int mFeedBitLen = 0;
	
	public static boolean isValid(BlockCipherParam p)
	{
		if (null == p)
			return false;
		
		return p.isValid();
	}
	
	public boolean isValid()
	{
		// The IV and feedback length are not checked here, so an object with a null IV still
		// passes.
		if (PaddingType.NoPadding.value() != mPaddingType && PaddingType.PKCS5Padding.value() != mPaddingType)
			return false;

		return true;
	}

	public BlockCipherParam()
	{
		mIV = null;
	}
	
	public BlockCipherParam(Parcel in)
	{
		readFromParcel(in);
	}
	
	public byte[] getIV()
	{
		return mIV;
	}
	
	public void setIV(byte[] in)
	{
		mIV = in;
	}
	
	public int getPaddingTypeValue()
	{
		return mPaddingType;
	}
	
	public PaddingType getPaddingType()
	{
		return PaddingType.get(mPaddingType);
	}
	
	public void setPaddingType(PaddingType type)
	{
		mPaddingType = type.value();
	}
	
	public int getFeedBitLen()
	{
		return mFeedBitLen;
	}
	
	public void setFeedBitLen(int feedBitLen)
	{
		mFeedBitLen = feedBitLen;
	}
	
	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		sb.append("IV:");
		if (null == mIV)
		{
			sb.append("(null)");
		}
		else
		{
			sb.append(StringUtils.bytesToHexString(mIV)).append("(").append(mIV.length).append("):");
		}

		sb.append(Spliter);

		sb.append("PaddingType:").append(mPaddingType);
		sb.append(Spliter);
		sb.append("FeedBitLen:").append(mFeedBitLen);
		sb.append(Spliter);
		
		return sb.toString();
	}

	@Override
	public int describeContents() 
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) 
	{
		// -1 marks a null IV so readFromParcel can restore null instead of an empty array. A
		// zero-length IV is written as 0 and read back as an empty array.
		out.writeInt((null == mIV) ? -1 : mIV.length);
		if (null != mIV)
		{
			out.writeByteArray(mIV);
		}
		out.writeInt(mPaddingType);
		out.writeInt(mFeedBitLen);
	}
	
	public void readFromParcel(Parcel in)
	{
		int length = in.readInt();
		if (-1 == length)
		{
			mIV = null;
		}
		else
		{
			mIV = new byte[length];
			in.readByteArray(mIV);
		}
		
		mPaddingType = in.readInt();
		mFeedBitLen = in.readInt();
	}
	
	public static final Parcelable.Creator<BlockCipherParam> CREATOR = new Parcelable.Creator<BlockCipherParam>() 
	{
		public BlockCipherParam createFromParcel(Parcel in) 
		{
			return new BlockCipherParam(in);
		}

		public BlockCipherParam[] newArray(int size) 
		{
			return new BlockCipherParam[size];
		}
	};
}
