/*
 * Adds to IContainer ECC key generation and import, signing, decryption, key agreement,
 * session-key import, and file reads and writes that take a password, and takes in ISignKey's
 * signing-key management. Most ECC operations take an index or GUID string that names the stored
 * key. Agreement runs either in two steps through an ILocalAgreement or in one call through
 * SKF_GenerateAgreementDataAndKeyWithECC.
 */
package com.brirevel.mck.cls;

import com.brirevel.mck.blob.ECCCipherBlob;
import com.brirevel.mck.blob.ECCPublicKeyBlob;
import com.brirevel.mck.blob.ECCSignatureBlob;
import com.brirevel.mck.blob.EnvelopedKeyBlob;
import com.brirevel.mck.data.Algorithm;
import com.brirevel.mck.data.ResultCode;
import com.brirevel.mck.excep.MckException;

public interface ILocalContainer extends IContainer, ISignKey {
	
	/**
	 * Shares its name with the ISignKey overload that adds server credentials and a PIN, and the
	 * two differ only in their parameters.
	 */
	public ResultCode SKF_GenECCKeyPair(String keyGuid, Algorithm algorithm, ECCPublicKeyBlob pubKey);
	public ResultCode SKF_ImportECCKeyPair(String keypairFile, EnvelopedKeyBlob envelopedKey);
	public ResultCode		  SKF_ECCSignData(String keyIndex, byte[] data, ECCSignatureBlob signature);
	
	public ResultCode          SKF_ECCHashAndSignData(String keyIndex, byte[] data, ECCSignatureBlob signature);
	
	public ILocalAgreement     SKF_GenerateAgreementDataWithECC(Algorithm algorithm, ECCPublicKeyBlob temPubKey, byte[] temID) throws MckException;
	
	public ISessionKey   SKF_ImportSessionKey(String filename, Algorithm algorithm, byte[] wrappedKey) throws MckException;
	
	public byte[]   SKF_ECCDecrypt(String indexInUse, ECCCipherBlob cipherData) throws MckException;
	
	public ISessionKey  SKF_GenerateAgreementDataAndKeyWithECC(String keyIndexInUse, Algorithm algorithm,
			ECCPublicKeyBlob remoteSignPubKey, ECCPublicKeyBlob remoteTempPubKey, ECCPublicKeyBlob tempPubKey, byte[] remoteID, byte[] selfID) throws MckException;
	
	public ResultCode			  SKF_WriteFile(String name, String password, int offset, byte[] output, int size);
	public byte[]				  SKF_ReadFile(String name, String password, int offset, int size) throws MckException;
}
