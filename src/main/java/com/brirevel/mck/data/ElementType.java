package com.brirevel.mck.data;

public enum ElementType {
	Unknown(0),
	Device(1),	// Device operation
	Application(2),	// Application operation
	Container(3),	// Container operation
	SessionKey(4),	// Symmetric key operation of symmetric encryption
	Hash(5),
	Mac(6),	// Message Authentication Code
	Agreement(7);	// Key Agreement

	private int _type = 0;

	ElementType(int type) {
		_type = type;
	}

	/**
	 * The explicit code equals ordinal() in this order, but only value() stays fixed if constants
	 * are reordered.
	 */
	public int value() {
		return _type;
	}
}
