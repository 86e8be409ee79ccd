/*
 * Common part of every reply: status under s and error text under e, filled by Gson from JSON.
 */
package com.brirevel.mck.comm.response;

import com.google.gson.annotations.SerializedName;

public abstract class BaseResponse
{
	@SerializedName("s")
	private int mStatus;

	@SerializedName("e")
	private String mError;

	public int getStatus() {
		return mStatus;
	}

	public void setStatus(int status) {
		this.mStatus = status;
	}

	public String getError() {
		return mError;
	}

	public void setError(String error) {
		this.mError = error;
	}

	/**
	 * Status starts at 0 and the error starts empty, and they keep these values when the JSON
	 * omits s or e.
	 */
	public BaseResponse() {
		mStatus = 0;
		mError = "";
	}

	public BaseResponse(int status) {
		mStatus = status;
		mError = "";
	}
}
