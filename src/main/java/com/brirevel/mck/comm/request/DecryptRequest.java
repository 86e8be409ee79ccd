/*
 * Decryption request: adds the key ID under id and the Base64 ciphertext under y to the shared
 * version, opcode and session header.
 */
package com.brirevel.mck.comm.request;

import com.google.gson.annotations.SerializedName;

/*
	IMCK返回DecryptRequest时需要用到的上层数据，注意GSON是根据annotations中的标记进行对应的
 */

public final class DecryptRequest extends BaseRequest
{
	/*密钥ID*/
	@SerializedName("id")
	private String mKeyID;

	/*待解密的密文，Base64编码*/
	@SerializedName("y")
	private String mCipher;

	public DecryptRequest(int version, int opCode, String sessionID, String kid, String cipher)
	{
		super(version, opCode, sessionID);
		mKeyID = kid;
		mCipher = cipher;
	}
}
