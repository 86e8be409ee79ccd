/*
 * Package-private contract for a connected device: locking, authentication, raw transmission,
 * labels, listing and deleting applications, random bytes, verification with external keys,
 * external ECC encryption and digest setup. It does not extend IElement, so it has no handle or
 * parent. Most calls that return data declare MckException, but SKF_GenRandom returns bytes
 * without it.
 */
package com.brirevel.mck.cls;

import com.brirevel.mck.blob.ECCCipherBlob;
import com.brirevel.mck.blob.ECCKeyPairBlob;
import com.brirevel.mck.blob.ECCPublicKeyBlob;
import com.brirevel.mck.blob.ECCSignatureBlob;
import com.brirevel.mck.blob.RSAPublicKeyBlob;
import com.brirevel.mck.data.Algorithm;
import com.brirevel.mck.data.DeviceInfo;
import com.brirevel.mck.data.ResultCode;
import com.brirevel.mck.excep.MckException;

import java.util.List;

interface IDevice {
	public ResultCode  SKF_DisconnectDev();
	public DeviceInfo  SKF_GetDevInfo() throws MckException;
	public ResultCode  SKF_LockDev(int timeoutMilliSeconds);
	public ResultCode  SKF_UnlockDev();
	public byte[]      SKF_Transmit(byte[] in) throws MckException;
	public ResultCode  SKF_ChangeDevAuthKey(byte[] authKey);
	public ResultCode  SKF_DevAuth(byte[] authKey);
	public ResultCode 	SKF_SetLabel(String label);
	public ResultCode SKF_EnumApplication(List<String> appNames);
	public ResultCode 	SKF_DeleteApplication(String appName);
	public byte[]      	SKF_GenRandom(int len);
	public ResultCode	SKF_ECCVerify(ECCPublicKeyBlob pubKey, byte[] origData, ECCSignatureBlob signBlob);
	public ResultCode	SKF_ECCHashAndVerify(ECCPublicKeyBlob pubKey, byte[] origData, ECCSignatureBlob signBlob);
	public ResultCode	SKF_RSAVerify(RSAPublicKeyBlob pubKey, byte[] plainData, byte[] signData);
	public ResultCode	SKF_ExtECCEncrypt(ECCPublicKeyBlob pubKey, byte[] data, ECCCipherBlob blob);
	/**
	 * Opens a digest session. The public key and id travel with the algorithm choice, and the
	 * returned IHash has its own handle.
	 */
	public IHash	 	SKF_DigestInit(Algorithm alg,
			ECCPublicKeyBlob pubKey, byte[] id) throws MckException;
	
	// 网络超时相关设置
	int getServerReadTimeout();
	
	void setServerReadTimeout(int timeout);
	
	int getServerConnectTimeout();
	
	void setServerConnectTimeout(int timeout);
	
	// 产生ECC的Key Pair
	ECCKeyPairBlob generateECCKeyPair() throws MckException;
	
	/**
	 * Takes the key pair as raw bytes, not as the ECCKeyPairBlob that generateECCKeyPair returns.
	 */
	byte[] SM2Decrypt(byte[] keyPair, byte[] cipher) throws MckException;
	
	// adminPubKey: 要设置的管理员公钥
	boolean setAdminPublicKey(ECCPublicKeyBlob adminPubKey);
}
