package com.brirevel.mck.data;

public enum ContainerType {
	NoKey(0),	// No key
	RSA(1),
	SM2_COOP(2),	// SM2 key with hardware protection for public key operation that CANNOT do decryption internally
	SM2_LOCAL(3);	// SM2 key with hardware protection for public key operation and with decryption support

	private int mType = 0;

	private ContainerType(int type) {
		this.mType = type;
	}

	public int value() {
		return this.mType;
	}

	/**
	 * 0 and every unknown number map to NoKey, so get() never returns null or throws.
	 */
	public static ContainerType get(int type) {
		switch (type) {
			case 1: return RSA;
			case 2: return SM2_COOP;
			case 3: return SM2_LOCAL;
			default: return NoKey;
		}
	}
}
