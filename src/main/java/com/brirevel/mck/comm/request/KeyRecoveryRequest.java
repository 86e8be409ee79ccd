/*
 * Key recovery request: sends the key ID under id and the key type under t, on top of the shared
 * header.
 */
package com.brirevel.mck.comm.request;

import com.google.gson.annotations.SerializedName;

public final class KeyRecoveryRequest extends BaseRequest
{
	/*密钥ID*/
	@SerializedName("id")
	private String mKeyID;

	/*生成密钥时指定的类型*/
	@SerializedName("t")
	private int mType;

	public KeyRecoveryRequest(int version, int opCode, String sessionID, String KeyID, boolean type)
	{
		super(version, opCode, sessionID);
		mKeyID = KeyID;
		// The JSON field is an int, so true becomes 1 and false becomes 0.
		mType = type ? 1 : 0;
	}
}
