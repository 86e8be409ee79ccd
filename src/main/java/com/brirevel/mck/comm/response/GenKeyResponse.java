/*
 * Key generation reply. Besides status and error, it holds the new key's ID under id and its
 * Base64 public key under p, filled by Gson or by the setters.
 */
package com.brirevel.mck.comm.response;

import com.google.gson.annotations.SerializedName;

/*
	MCK每次调用均要返回BaseResponse，方便上层获取请求状态和出错信息，除此之外每个调用还需要附加具体的返回数据
	该类即是CreateKey时除了返回BaseResponse外还需要保存服务器端返回的密钥ID和公钥
	注意GSON是根据annotations中的标记进行对应的
 */
public final class GenKeyResponse extends BaseResponse
{
	/*密钥ID*/
	@SerializedName("id")
	private String mKeyID;

	/*Base64编码的公钥*/
	@SerializedName("p")
	private String mPubKey;

	public String getKeyID() {
		return mKeyID;
	}

	public void setKeyID(String keyID) {
		mKeyID = keyID;
	}

	public String getPubKey() {
		return mPubKey;
	}

	public void setPubKey(String pubKey) {
		mPubKey = pubKey;
	}
}
