/*
 * Signing request: adds the key ID under id and the Base64 signature data made by the client under
 * q to the shared request header.
 */
package com.brirevel.mck.comm.request;

import com.google.gson.annotations.SerializedName;

public final class SignDataRequest  extends BaseRequest
{
	/*密钥ID*/
	@SerializedName("id")
	private String mKyeID;

	/*用户端生成的签名数据（Base64编码）*/
	@SerializedName("q")
	private String mSignature;

	public SignDataRequest(int version, int opCode, String sessionID, String kid, String signature)
	{
		super(version, opCode, sessionID);
		mKyeID = kid;
		mSignature = signature;
	}
}
