/*
 * Signing reply that adds the signature result under t to the status and error fields.
 */
package com.brirevel.mck.comm.response;

import com.google.gson.annotations.SerializedName;

public final class SignDataResponse extends BaseResponse
{
	/*签名结果*/
	@SerializedName("t")
	private String mSignature;

	public String getSignature() {
		return mSignature;
	}

	public void setSignature(String signature) {
		mSignature = signature;
	}
}
