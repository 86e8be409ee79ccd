/*
 * Pairs an ECC public key blob with raw private key bytes and carries both across Android Parcels.
 * The public key is written first through its own writeToParcel, then the private key as a length
 * (or -1 for null) followed by its bytes, and readFromParcel reads them back in that order.
 * isValid requires a valid public key and a private key of Algorithm.SM2_PRI_KEY_LENGTH bytes.
 */
package com.brirevel.mck.blob;

import android.os.Parcel;
import android.os.Parcelable;

import com.brirevel.mck.data.Algorithm;


public final class ECCKeyPairBlob implements Parcelable
{
	private static final String Spliter = ", ";
	
	private ECCPublicKeyBlob mPublicKey = null;
	private byte[] mPrivateKey = null;
	
	public static boolean isValid(ECCKeyPairBlob blob)
	{
		if (null == blob)
			return false;
		
		return blob.isValid();
	}
	
	public boolean isValid()
	{
		if (!ECCPublicKeyBlob.isValid(mPublicKey)
			|| null == mPrivateKey || Algorithm.SM2_PRI_KEY_LENGTH != mPrivateKey.length)
			return false;
		
		return true;
	}
	
	public ECCKeyPairBlob()
	{
		// Starts with an empty public key blob rather than null, so writeToParcel can delegate to
		// it before any setter has been called.
		mPublicKey = new ECCPublicKeyBlob();
		mPrivateKey = null;
	}

	public ECCKeyPairBlob(Parcel in)
	{
		readFromParcel(in);
	}
	
	public ECCPublicKeyBlob getPublicKey()
	{
		return mPublicKey;
	}
	
	public void setPublicKey(ECCPublicKeyBlob in)
	{
		mPublicKey = in;
	}
	
	public byte[] getPrivateKey()
	{
		return mPrivateKey;
	}
	
	public void setPrivateKey(byte[] in)
	{
		mPrivateKey = in;
	}

	@Override
	public String toString() 
	{
		StringBuilder sb = new StringBuilder("");
		sb.append("PubKey:");
		if (null == mPublicKey)
		{
			sb.append("(null) ");
		}
		else
		{
			sb.append(mPublicKey.toString());
		}

		sb.append(Spliter);

		sb.append("PriKey:");
		if (null == mPrivateKey)
		{
			sb.append("(null) ");
		}
		else
		{
			// Only the private key length is printed, never its bytes.
			sb.append("(").append(mPrivateKey.length).append(") ");
		}
		
		sb.append(Spliter);

		return sb.toString();
	}
	
	public void readFromParcel(Parcel in)
	{
		// A fresh public key blob is created on each read, so a blob passed earlier to
		// setPublicKey is not changed.
		mPublicKey = new ECCPublicKeyBlob();
		mPublicKey.readFromParcel(in);
		
		int length = in.readInt();
		if (-1 == length)
		{
			mPrivateKey = null;
		}
		else
		{
			mPrivateKey = new byte[length];
			in.readByteArray(mPrivateKey);
		}
	}

	public void writeToParcel(Parcel out, int flags) 
	{
		mPublicKey.writeToParcel(out, flags);
		
		out.writeInt((null == mPrivateKey) ? -1 : mPrivateKey.length);
		if (null != mPrivateKey)
		{
			out.writeByteArray(mPrivateKey);
		}
	}

	public int describeContents() 
	{
		return 0;
	}
	
	public static final Parcelable.Creator<ECCKeyPairBlob> CREATOR = new Parcelable.Creator<ECCKeyPairBlob>() 
	{
		public ECCKeyPairBlob createFromParcel(Parcel in) 
		{
			return new ECCKeyPairBlob(in);
		}

		public ECCKeyPairBlob[] newArray(int size) 
		{
			return new ECCKeyPairBlob[size];
		}
	};
}
