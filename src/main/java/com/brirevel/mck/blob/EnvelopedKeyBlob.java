/*
 * Holds a symmetric-algorithm ID, an encrypted private key, its ECC public key and an ECC cipher
 * blob, and moves them through an Android Parcel. writeToParcel and readFromParcel must keep the
 * same order: version, algorithm ID, key length (or -1), key bytes, then the public-key blob and
 * the cipher blob, which serialise themselves. isValid accepts the blob only when all five of its
 * checks pass, and it hands the last two to the nested blobs' static isValid.
 */
package com.brirevel.mck.blob;

import android.os.Parcel;
import android.os.Parcelable;

import com.brirevel.mck.data.Algorithm;
import com.brirevel.utils.StringUtils;

public final class EnvelopedKeyBlob implements Parcelable {
	private final static int DEFAULT_VERSION = 1;
	
	private int mVersion;
	private int mSymmAlgID;
	private byte[] mEncryptedPriKey;
	private ECCPublicKeyBlob mPubKey;
	private ECCCipherBlob mECCCipherBlob;
	
	private static final String Spliter = ", ";	
	
	// 要求: 
	// 1) Version(int)为 1;
	// 2) SymmAlgID(int)为SGD_SM4_ECB/ SGD_SM4_CBC;
	// 3) EncryptedPriKey(byte[])不为null;
	// 4) PubKey(ECCPublicKeyBlob)有效;
	// 5) ECCref_Cipher(ECCCipherBlob)有效
	public static boolean isValid(EnvelopedKeyBlob blob) {
		return ( null != blob && blob.isValid());
	}
	
	public boolean isValid() {
		// The checks run in order and the first failure decides. For example, version 1, SM4 CBC
		// and a non-null key with an invalid public key stop at the fourth check with false.
		boolean bRet = true;
		if ( 1 != mVersion) {
			bRet = false;
		} else if ( (Algorithm.SGD_SM4_ECB.value() != mSymmAlgID)
				&& (Algorithm.SGD_SM4_CBC.value() != mSymmAlgID) ) {
			bRet = false;
		} else if ( null == mEncryptedPriKey ) {
			bRet = false;
		} else if ( ! ECCPublicKeyBlob.isValid(mPubKey)) {
			bRet = false;
		} else if ( ! ECCCipherBlob.isValid(mECCCipherBlob)) {
			bRet = false;
		}
		return bRet;
	}
	
	/**
	 * A fresh blob has no encrypted key, so it fails isValid until one is set. The nested blobs
	 * are created empty so that writeToParcel can call into them.
	 */
	public EnvelopedKeyBlob() {
		mVersion = DEFAULT_VERSION;
		mSymmAlgID = 0;
		mEncryptedPriKey = null;
		mPubKey = new ECCPublicKeyBlob();
		mECCCipherBlob = new ECCCipherBlob();
	}
	
	/**
	 * readFromParcel overwrites these defaults and allocates new nested blobs.
	 */
	public EnvelopedKeyBlob(Parcel src) {
		mVersion = DEFAULT_VERSION;
		mSymmAlgID = 0;
		mEncryptedPriKey = null;
		readFromParcel(src);
	}
	
	public int getVersion() {
		return mVersion;
	}
	
	public void setVersion(int version) {
		mVersion = version;
	}
	
	public int getSymmAlgID() {
		return mSymmAlgID;
	}
	
	public void setSymmAlgID(int algID) {
		mSymmAlgID = algID;
	}
	
	public void setSymmAlg(Algorithm alg) {
		mSymmAlgID = alg.value();
	}
	
	public Algorithm getSymmAlg() {
		Algorithm alg = Algorithm.get(mSymmAlgID);
		return alg;
	}
	
	public byte[] getEncryptedPriKey() {
		return mEncryptedPriKey;
	}
	
	public void setEncryptedPriKey(byte[] priKey) {
		mEncryptedPriKey = priKey;
	}
	
	public ECCPublicKeyBlob getPubKey() {
		return mPubKey;
	}
	
	public void setPubKey(ECCPublicKeyBlob pubKey) {
		mPubKey = pubKey;
	}
	
	public ECCCipherBlob getECCCipherBlob() {
		return mECCCipherBlob;
	}
	
	@Override
	public String toString() {
		// Each field, including the last, is followed by ", ". A 16-byte key prints as hex ending
		// in "(16)", and null fields print "(null)".
		StringBuilder sb = new StringBuilder("");
		sb.append("Version: " + mVersion);
		sb.append(Spliter);
		sb.append("SymmAlgID: " + mSymmAlgID);
		sb.append(Spliter);
		sb.append("EncryptedPriKey: ");
		if ( mEncryptedPriKey == null )
			sb.append("(null)");
		else
			sb.append(StringUtils.bytesToHexString(mEncryptedPriKey) + "(" + mEncryptedPriKey.length + ")");
		sb.append(Spliter);
		sb.append("PubKey:");
		if ( mPubKey == null ) 
			sb.append("(null)");
		else
			sb.append("(" + mPubKey.toString() + ")");
		sb.append(Spliter);
		sb.append("Cipher:");
		if ( mECCCipherBlob == null )
			sb.append("(null)");
		else
			sb.append("(" + mECCCipherBlob.toString() + ")");
		sb.append(Spliter);
		return sb.toString();
	}
	
	public void setECCCipherBlob(ECCCipherBlob blob) {
		mECCCipherBlob = blob;
	}
	
	@Override
	public void writeToParcel(Parcel dst, int flags) {
		dst.writeInt(mVersion);
		dst.writeInt(mSymmAlgID);
		// -1 marks a missing private key
		dst.writeInt(null == mEncryptedPriKey ? -1 : mEncryptedPriKey.length);
		if ( null != mEncryptedPriKey ) {
			dst.writeByteArray(mEncryptedPriKey);
		}
		mPubKey.writeToParcel(dst, flags);
		mECCCipherBlob.writeToParcel(dst, flags);
	}
	
	public void readFromParcel(Parcel src) {
		mVersion = src.readInt();
		mSymmAlgID = src.readInt();
		int priKeySize = src.readInt();
		if ( -1 == priKeySize ) {
			mEncryptedPriKey = null;
		} else {
			// Parcel.readByteArray needs the destination length to match the stored length, so the
			// array is sized from the value just read.
			mEncryptedPriKey = new byte[priKeySize];
			src.readByteArray(mEncryptedPriKey);
		}
		mPubKey = new ECCPublicKeyBlob();
		mPubKey.readFromParcel(src);
		mECCCipherBlob = new ECCCipherBlob();
		mECCCipherBlob.readFromParcel(src);
	}
	
	@Override
	public int describeContents() {
		return 0x0000000;
	}
	
	/**
	 * Android rebuilds instances through this creator, and newArray returns an array of nulls.
	 */
	public static final Parcelable.Creator<EnvelopedKeyBlob> CREATOR = new Parcelable.Creator<EnvelopedKeyBlob>() {

		@Override
		public EnvelopedKeyBlob createFromParcel(Parcel src) {
			return new EnvelopedKeyBlob(src);
		}

		@Override
		public EnvelopedKeyBlob[] newArray(int size) {
			return new EnvelopedKeyBlob[size];
		}
		
	};
}
