/*
 * Key generation request: adds a test value made by the client under r and the Base64 client
 * public key under cp to the shared request header.
 */
package com.brirevel.mck.comm.request;

import com.google.gson.annotations.SerializedName;

public final class GenKeyRequest extends BaseRequest
{
	/*客户端生成的测试明文数据*/
	@SerializedName("r")
	private String mRandom;

	/*Base64编码的用户端公钥*/
	@SerializedName("cp")	// cp is short of client public
	private String mClientPubKey;

	public GenKeyRequest(int version, int opCode, String sessionID, String random, String cp)
	{
		super(version, opCode, sessionID);
		mRandom = random;
		mClientPubKey = cp;
	}
}
