/*
 * Common header of every JSON request: protocol version under v, operation code under op and
 * session ID under sn. Subclasses pass these through the three-argument constructor and add their
 * own annotated fields, which Gson serializes alongside these.
 */
package com.brirevel.mck.comm.request;

import com.google.gson.annotations.SerializedName;

public abstract class BaseRequest
{
	@SerializedName("v")
	private int mVersion;

	@SerializedName("op")
	private int mOpCode;

	@SerializedName("sn")
	private String mSessionID;

	public int getVersion() {
		return mVersion;
	}

	public void setVersion(int version) {
		this.mVersion = version;
	}

	public int getOpCode() {
		return mOpCode;
	}

	public void setOpCode(int opCode) {
		this.mOpCode = opCode;
	}

	public String getSessionID() {
		return mSessionID;
	}

	public void setSessionID(String sessionID) {
		mSessionID = sessionID;
	}

	public BaseRequest() {}

	public BaseRequest(int version, int opCode, String sessionID)
	{
		mVersion = version;
		mOpCode = opCode;
		mSessionID = sessionID;
	}

}
