/*
 * Authentication reply that adds the session ID under sn to the status and error fields.
 */
package com.brirevel.mck.comm.response;

import com.google.gson.annotations.SerializedName;

public final class AuthAppResponse extends BaseResponse
{
	/*返回的会话ID*/
	@SerializedName("sn")
	private String mSessionID;

	public String getSessionID() {
		return mSessionID;
	}
}
