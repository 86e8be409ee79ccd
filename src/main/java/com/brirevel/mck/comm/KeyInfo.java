/*
 * Holds one key's ID, server public key, random value and client public key, which Gson maps to
 * and from the JSON names id, p, r and cp. The four-argument constructor and setKeyInfo both
 * overwrite all four fields together, and toString prints each of them on one line.
 */
package com.brirevel.mck.comm;

import com.google.gson.annotations.SerializedName;

/*
	IMCK返回KeyInfo时需要用到的上层数据，注意GSON是根据annotations中的标记进行对应的
 */
public final class KeyInfo
{
	@SerializedName("id")
	private String mKeyID;

	@SerializedName("p")
	private String mServerPubKey;

	@SerializedName("r")
	private String mRandom;

	@SerializedName("cp")
	private String mClientPubKey;


	public String getKeyID() {
		return mKeyID;
	}

	public String getServerPubKey() {
		return mServerPubKey;
	}

	public String getRandom() {
		return mRandom;
	}

	public String getClientPubKey() {
		return mClientPubKey;
	}

	/**
	 * Gson can build an instance through this constructor; every field stays null until it is set.
	 */
	public KeyInfo()
	{
	}

	public KeyInfo(String keyID, String serverPubKey, String random, String clientPubKey)
	{
		this.mKeyID = keyID;
		mServerPubKey = serverPubKey;
		mRandom = random;
		mClientPubKey = clientPubKey;
	}

	public void setKeyInfo(String keyID, String serverPubKey, String random, String clientPubKey)
	{
		this.mKeyID = keyID;
		mServerPubKey = serverPubKey;
		mRandom = random;
		mClientPubKey = clientPubKey;
	}


	@Override
	public String toString() {
		return "ID=" + mKeyID
			   + ", "
			   + "serverPubKey=" + mServerPubKey
			   + ", "
			   + "radom=" + mRandom
			   + ", "
			   + "clientPubKey=" + mClientPubKey;
	}
}
