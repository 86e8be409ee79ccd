/*
 * Key backup request: adds the key ID under id and a test random value under r to the shared
 * request header.
 */
package com.brirevel.mck.comm.request;

import com.google.gson.annotations.SerializedName;

public final class KeyBackupRequest extends BaseRequest
{
	/*密钥ID*/
	@SerializedName("id")
	private String mKeyID;

	/*测试随机数*/
	@SerializedName("r")
	private String mRandom;

	public KeyBackupRequest(int version, int opCode, String sessionID, String KeyID, String random)
	{
		super(version, opCode, sessionID);
		mKeyID = KeyID;
		mRandom = random;
	}
}
