/*
 * Describes a cryptographic device: its versions, maker, issuer and serial number, algorithm
 * capabilities, storage and buffer sizes, and a 64-byte reserved area. It travels through an
 * Android Parcel, and writeToParcel and readFromParcel must handle the same fields in the same
 * order; the reserved bytes take part in neither. A new instance has version 1.0, hardware and
 * firmware 0.0, fixed default name strings and zero for every number.
 */
package com.brirevel.mck.data;

import android.os.Parcel;
import android.os.Parcelable;

public final class DeviceInfo implements Parcelable
{
	/**
	 * Android uses this creator to rebuild instances from a Parcel through the Parcel constructor.
	 */
	public static final Parcelable.Creator<DeviceInfo> CREATOR = new Creator<DeviceInfo>()
	{
		@Override public DeviceInfo createFromParcel(Parcel source)
		{
			return new DeviceInfo(source);
		}

		@Override public DeviceInfo[] newArray(int size)
		{
			return new DeviceInfo[size];
		}
	};

	/*密码设备中用于存放设备各种参数信息并交由上层应用解释的信息，最大64个字节*/
	public final int MaxReservedByteCount = 64;

	private Version mVersion = null; /*标准的密码设备版本号*/
	private String mManufacturer = "BrireVel"; /*生产商*/
	private String mIssuer = "BrireVel"; /*发行商*/
	private String mSerialNumber = "BrireVel-0001"; /*设备序列号*/
	private Version mHardwareVersion = null; /*硬件版本号*/
	private Version mFirmwareVersion = null; /*固件版本号*/
	private int mAlgSymCap = 0; /*支持的对称加密算法*/
	private int mMalAsymCap = 0; /*支持的非对称加密算法*/
	private int mAlgHashCap = 0; /*支持的摘要算法*/
	private int mDevAuthAlgId = 0; /*设备认证使用的分组算法ID*/
	private int mTotalSpace = 0; /*设备总存储空间*/
	private int mFreeSpace = 0; /*用户可用空间*/
	private int mMaxECCBufferSize = 0; /*ECC加密的最大长度*/
	private int mMaxBufferSize = 0; /*对称算法加密的最大长度*/
	/**
	 * A new instance, including one read from a Parcel, has 64 zero bytes here, because this area
	 * is never written or read.
	 */
	private byte[] mReserved = new byte[MaxReservedByteCount]; /*密码设备中用于存放厂家自己设置的信息*/

	private final String Spliter = ", ";

	/**
	 * The three versions must be non-null, because toString and writeToParcel call them without
	 * checks.
	 */
	public DeviceInfo()
	{
		mVersion = new Version(1, 0);

		mHardwareVersion = new Version(0, 0);
		mFirmwareVersion = new Version(0, 0);
	}

	/**
	 * Field initializers run first, then readFromParcel replaces the defaults with the parcel
	 * values.
	 */
	public DeviceInfo(Parcel source)
	{
		readFromParcel(source);
	}

	@Override public String toString()
	{
		String string = "";
		string += "Version: " + mVersion.toString() + Spliter;
		string += "Manufacturer: " + mManufacturer + Spliter;
		string += "Issuer: " + mIssuer + Spliter;
		string += "SerialNumber: " + mSerialNumber + Spliter;
		string += "HardwareVersion: " + mHardwareVersion.toString() + Spliter;
		string += "FirmwareVersion: " + mFirmwareVersion.toString() + Spliter;
		string += "AlgSymCap: " + mAlgSymCap + Spliter;
		string += "MalAsymCap: " + mMalAsymCap + Spliter;
		string += "AlgHashCap: " + mAlgHashCap + Spliter;
		string += "DevAuthAlgId: " + mDevAuthAlgId + Spliter;
		string += "TotalSpace: " + mTotalSpace + Spliter;
		string += "FreeSpace: " + mFreeSpace + Spliter;
		string += "MaxECCBufferSize: " + mMaxECCBufferSize + Spliter;
		string += "MaxBufferSize: " + mMaxBufferSize + ". ";

		return string;
	}

	// Parcelable Implementation
	@Override public int describeContents()
	{
		return 0;
	}

	@Override public void writeToParcel(Parcel dest, int flags)
	{
		// Each Version writes itself inline, then come the three strings, the other two versions
		// and eight ints. readFromParcel reads back in exactly this order.
		mVersion.writeToParcel(dest, flags);
		dest.writeString(mManufacturer);
		dest.writeString(mIssuer);
		dest.writeString(mSerialNumber);

		mHardwareVersion.writeToParcel(dest, flags);
		mFirmwareVersion.writeToParcel(dest, flags);

		// Written as int to match readFromParcel
		dest.writeInt(mAlgSymCap);
		dest.writeInt(mMalAsymCap);
		dest.writeInt(mAlgHashCap);
		dest.writeInt(mDevAuthAlgId);
		dest.writeInt(mTotalSpace);
		dest.writeInt(mFreeSpace);
		dest.writeInt(mMaxECCBufferSize);
		dest.writeInt(mMaxBufferSize);
	}

	public void readFromParcel(Parcel source)
	{
		// The version fields are still null when called from the Parcel constructor, so a new
		// Version is made before each read.
		mVersion = new Version();
		mVersion.readFromParcel(source);

		mManufacturer = source.readString();
		mIssuer = source.readString();
		mSerialNumber = source.readString();

		mHardwareVersion = new Version();
		mHardwareVersion.readFromParcel(source);
		mFirmwareVersion = new Version();
		mFirmwareVersion.readFromParcel(source);

		// Read in the order written: symmetric, asymmetric and hash capability, auth algorithm ID,
		// total and free space, then the two buffer limits.
		mAlgSymCap = source.readInt();
		mMalAsymCap = source.readInt();
		mAlgHashCap = source.readInt();
		mDevAuthAlgId = source.readInt();
		mTotalSpace = source.readInt();
		mFreeSpace = source.readInt();
		mMaxECCBufferSize = source.readInt();
		mMaxBufferSize = source.readInt();
	}

	public Version getVersion()
	{
		return mVersion;
	}

	public String getManufacturer()
	{
		return mManufacturer;
	}

	public String getIssuer()
	{
		return mIssuer;
	}

	public String getSerialNumber()
	{
		return mSerialNumber;
	}

	public Version getHardwareVersion()
	{
		return mHardwareVersion;
	}

	public Version getFirmwareVersion()
	{
		return mFirmwareVersion;
	}

	public int getAlgSymCap()
	{
		return mAlgSymCap;
	}

	public int getMalAsymCap()
	{
		return mMalAsymCap;
	}

	public int getAlgHashCap()
	{
		return mAlgHashCap;
	}

	public int getDevAuthAlgId()
	{
		return mDevAuthAlgId;
	}

	public int getTotalSpace()
	{
		return mTotalSpace;
	}

	public int getFreeSpace()
	{
		return mFreeSpace;
	}

	public int getMaxECCBufferSize()
	{
		return mMaxECCBufferSize;
	}

	public int getMaxBufferSize()
	{
		return mMaxBufferSize;
	}

	/**
	 * Returns the internal array itself, so a caller's changes alter this object's reserved bytes.
	 */
	public byte[] getReserved()
	{
		return mReserved;
	}
}
