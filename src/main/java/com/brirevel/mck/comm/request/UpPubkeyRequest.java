/*
 * Request body of a public-key upload, whose header setters forward to BaseRequest and whose key
 * fields Gson writes under "id" and "pub".
 */
package com.brirevel.mck.comm.request;

import com.google.gson.annotations.SerializedName;

/**
 * Public-key upload (op 38): the request header, the key ID and its base64url public key.
 */
public final class UpPubkeyRequest extends BaseRequest {
	@SerializedName("id")
	private String mId;
	@SerializedName("pub")
	private String mPub;

	public void setV(int v) {
		setVersion(v);
	}

	public void setOp(int op) {
		setOpCode(op);
	}

	public void setSn(String sn) {
		setSessionID(sn);
	}

	public void setId(String id) {
		mId = id;
	}

	public void setPub(String pub) {
		mPub = pub;
	}
}
