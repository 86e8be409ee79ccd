/*
 * Maps integer codes to padding modes and provides static helpers that pad data to, and strip
 * padding from, 16-byte blocks.
 */
package com.brirevel.mck.data;

import java.util.Arrays;

public enum PaddingType {
    NoPadding(0),PKCS5Padding(1);

	private int mType = 0;

	PaddingType(int type) {
		mType = type;
	}

	public int value() {
		return mType;
	}

	public String toString() {
		return mType + "";
	}
	
	// Builder of enumeration from integer value
	public static PaddingType get(int value) {
	
		PaddingType pt = null;
		
		// Any code other than 1, including negative values, falls into the shared default branch
		// and maps to NoPadding.
		switch (value) {
		case 0:
		default:
			pt =  NoPadding;
			break;
		case 1:
			pt =  PKCS5Padding;
			break;
		}
		
		return pt;
	}

	public static byte[] PKCS5Pad(byte[] data) {
		if (null == data) {
			return null;
		}
		int padding = 16;
		// At least one byte is always added: 5 bytes become 16, with eleven bytes of value 11, and
		// 16 bytes become 32, with sixteen bytes of value 16.
		int paddingLength = ((data.length / padding) + 1) * 16;
		byte[] buf = new byte[paddingLength];
		if (data.length > 0) {
			System.arraycopy(data, 0, buf, 0, data.length);
		}

		byte v = (byte) (paddingLength - data.length);
		Arrays.fill(buf, data.length, paddingLength, v);
		return buf;
	}

	public static byte[] PKCS5Unpad(byte[] data) {
		if (null == data) {
			return null;
		}
		if (0 == data.length) {
			return null;
		}
		// Null, empty, or lengths that are not a multiple of 16 all return null.
		if (0 != (data.length % 16)) {
			return null;
		}

		byte v = data[data.length - 1];
		// Because byte is signed, a last byte above 127 reads as negative and is rejected here.
		// For example, 32 bytes ending in 16 are trimmed to 16.
		if (v <= 0 || v > 16) {
			return null;
		}

		int newLen = data.length - v;
		return Arrays.copyOfRange(data, 0, newLen);
	}

}
