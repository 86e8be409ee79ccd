/*
 * Decryption reply that adds the plaintext under z, Base64-encoded in SKF algorithm format.
 */
package com.brirevel.mck.comm.response;

import com.google.gson.annotations.SerializedName;

public final class DecryptResponse extends BaseResponse
{
	/*SKF算法格式Base64编码的明文*/
	@SerializedName("z")
	private String mPlain;

	public String getPlain() {
		return mPlain;
	}

	public void setPlain(String plain) {
		mPlain = plain;
	}
}
