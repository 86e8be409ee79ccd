package com.brirevel.mck.data;

/**
 * Each constant carries its numeric identifier. value() returns it, and get() maps a number back.
 */
public enum Algorithm
{
	Unknown(0),	// No enum available
	SGD_SM4(0x00000400),	// Block Cipher
	SGD_SM4_ECB(0x00000401),	// Block Cipher Mode - Electronic Code Book
	SGD_SM4_CBC(0x00000402),	// Block Cipher Mode - Cipher Block Chaining
	SGD_SM4_CFB(0x00000404),	// Block Cipher Mode - Cipher Feedback
	SGD_SM4_OFB(0x00000408),	// Block Cipher Mode - Output Feedback
	SGD_SM4_MAC(0x00000410),	// Message Authentication Code
	SGD_SM2(0x00020100),	// Classic SM2 Algorithm
	SGD_SM2_1(0x00020200),	// Advanced SM2 Algorithm Reference 1
	SGD_SM2_2(0x00020400),	// Advanced SM2 Algorithm Reference 2
	SGD_SM2_3(0x00020800),	// Advanced SM2 Algorithm Reference 3
	SGD_SM3(0x00000001),	// Hash Algorithm
	SGD_SM3_SM3(0x00020201),	// HMAC Algorithm Based on SM3 Algorithm
	;

	/**
	 * Plain int copies of the enum values, so they can serve as switch case labels, which a
	 * value() call cannot. Keep them equal to the enum.
	 */
	public static final int SGD_SM2_1_ID = 0x00020200;
	public static final int SGD_SM2_2_ID = 0x00020400;
	public static final int SGD_SM2_3_ID = 0x00020800;

	public static final int SGD_SM4_ID = 0x00000400;
	public static final int SGD_SM4_ECB_ID = 0x00000401;
	public static final int SGD_SM4_CBC_ID = 0x00000402;
	public static final int SGD_SM4_CFB_ID = 0x00000404;
	public static final int SGD_SM4_OFB_ID = 0x00000408;
	public static final int SGD_SM4_MAC_ID = 0x00000410;
	public static final int SGD_SM2_ID = 0x00020100;

	public static final int SGD_SM3_ID =  0x00000001;

	/**
	 * All lengths are in bytes. A 64-byte SM2 public key is two 32-byte halves, and a 64-byte
	 * signature splits the same way.
	 */
	public static final int SM2_PUB_KEY_LENGTH = 64;
	public static final int SM2_PUB_KEY_LENGTH_HALF = 32;

	public static final int SM2_PRI_KEY_LENGTH = 32;
	public static final int SM4_BLOCK_LENGTH = 16;
	public static final int SM3_HASH_LENGTH = 32;
	public static final int SM2_SIGN_RESULT_LENGTH = 64;
	public static final int SM2_SIGN_RESULT_LENGTH_HALF = 32;
	public static final int SM4_KEY_LENGTH = 16;
	public static final int MAX_IV_LENGTH = 16;

	/**
	 * Prefix byte 0x04 plus 64 key bytes gives 65.
	 */
	public static final int SM2_PUB_KEY_LENGTH_WITH_PREFIX = SM2_PUB_KEY_LENGTH + 1;	// add prefix - 0x04
	public static final byte ECC_COORDINATE_PREFIX = 4;
	/**
	 * 113 equals MIN_SM2_CIPHER_BLOB_LENGTH 97 plus SM4_KEY_LENGTH 16.
	 */
	public static final int SM2_ENCRYPTED_SM4_KEY_LENGTH = 113;
	public static final int MIN_SM2_CIPHER_BLOB_LENGTH = 97;


	private int mValue = 0;

	private Algorithm(int value) {
		this.mValue = value;
	}

	public int value() {
		return mValue;
	}

	@Override
	public String toString() {
		// Prints hex without leading zeros, e.g. SGD_SM4_CBC gives "0x402". Use name() for the
		// constant's name.
		return "0x" + Integer.toHexString(mValue);
	}

	public static Algorithm get(int algo) {
		// The case literals must equal the constructor values. Any unlisted number yields Unknown,
		// never null.
		switch (algo) {
			case 0x00000400: return Algorithm.SGD_SM4;
			case 0x00000401: return Algorithm.SGD_SM4_ECB;
			case 0x00000402: return Algorithm.SGD_SM4_CBC;
			case 0x00000404: return Algorithm.SGD_SM4_CFB;
			case 0x00000408: return Algorithm.SGD_SM4_OFB;
			case 0x00000410: return Algorithm.SGD_SM4_MAC;
			case 0x00020100: return Algorithm.SGD_SM2;
			case 0x00020200: return Algorithm.SGD_SM2_1;
			case 0x00020400: return Algorithm.SGD_SM2_2;
			case 0x00020800: return Algorithm.SGD_SM2_3;
			case 0x00000001: return Algorithm.SGD_SM3;
			case 0x00020201: return Algorithm.SGD_SM3_SM3;
			default: return Algorithm.Unknown;
		}
	}
}
