/*
 * Key recovery reply; the recovered key arrives as a nested KeyInfo object under key.
 */
package com.brirevel.mck.comm.response;

import com.brirevel.mck.comm.KeyInfo;
import com.google.gson.annotations.SerializedName;

public final class KeyRecoveryResponse extends BaseResponse
{
	/*恢复的密钥信息*/
	@SerializedName("key")
	private KeyInfo mKey;

	public KeyInfo getKey() {
		return mKey;
	}
}
