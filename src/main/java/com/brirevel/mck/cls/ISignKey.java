/*
 * Signing-key management taken in by ILocalContainer: key generation with a server username, a PIN
 * and a list of ServerInfo entries, PIN reset and change, decryption with the signing key, server
 * credentials, and backup and restore. backupSignKey returns raw bytes, while restoreSignKey takes
 * either a file name or raw bytes.
 */
package com.brirevel.mck.cls;

import com.brirevel.mck.blob.ECCCipherBlob;
import com.brirevel.mck.blob.ECCPublicKeyBlob;
import com.brirevel.mck.comm.ServerInfo;
import com.brirevel.mck.data.Algorithm;
import com.brirevel.mck.data.ResultCode;
import com.brirevel.mck.excep.MckException;

import java.util.List;

public interface ISignKey {
	/**
	 * Unlike the plain SKF_GenECCKeyPair on ILocalContainer, this overload also carries server
	 * credentials and a PIN.
	 */
	public ResultCode SKF_GenECCKeyPair(String keyGuid, Algorithm algorithm, String serverUsername, String pin, List<ServerInfo> serversInfo, ECCPublicKeyBlob pubKey);
	
	public ResultCode resetSignKeyPIN(byte[] signKeyPIN, String repeatPIN);
	
	public byte[] decryptBySignKey(String index, ECCCipherBlob cipherData) throws MckException;
	
	public ResultCode setServerAuthInfo(String username, String password, List<ServerInfo> serverList);
	
	public ResultCode changeSignKeyPIN(String oldPIN, String newPIN);
	
	public byte[] getSignKeyPINInfoCipher() throws MckException;
	
	public byte[] backupSignKey() throws MckException;
	
	public ResultCode restoreSignKey(String pin, String backupFile);
	public ResultCode restoreSignKey(String pin, byte[] backupData);
	
	public String getSignKeyID();
}
