/*
 * Package-private contract for a container: checking, generating and importing key pairs,
 * importing and exporting certificates, RSA signing, exporting session keys, and managing files.
 * Status calls return a ResultCode, while calls that return bytes or a new ISessionKey declare
 * MckException. When isSignKey is true, the signing key pair is selected.
 */
package com.brirevel.mck.cls;

import com.brirevel.mck.blob.ECCCipherBlob;
import com.brirevel.mck.blob.ECCPublicKeyBlob;
import com.brirevel.mck.blob.RSAPublicKeyBlob;
import com.brirevel.mck.data.Algorithm;
import com.brirevel.mck.data.ContainerType;
import com.brirevel.mck.data.FileAttribute;
import com.brirevel.mck.data.ResultCode;
import com.brirevel.mck.excep.MckException;

import java.util.List;

interface IContainer extends IElement {

	public ResultCode SKF_CheckKeyPairExistence(boolean isSignKey);

	public ResultCode SKF_ImportCertificate(boolean isSignKey, byte[] cert);
	
	public byte[] 	  SKF_ExportCertificate(boolean isSignKey) throws MckException;
	
	public ResultCode          SKF_ImportRSAKeyPair(Algorithm symmAlg, byte[] wrappedKey, byte[] wrappedPriKey);
	
	public ResultCode          SKF_GenRSAKeyPair(int bits, RSAPublicKeyBlob pubKey);
	
	public byte[]     SKF_ExportPublicKey(boolean isSignKey) throws MckException;
	
	public byte[]     SKF_RSASignData(byte[] data) throws MckException;
	
	/**
	 * The returned ISessionKey is an IElement with its own handle, which SKF_CloseHandle can
	 * release.
	 */
	public ISessionKey   SKF_RSAExportSessionKey(Algorithm alg, RSAPublicKeyBlob pubKey, byte[] wrappedKey) throws MckException;
	
	public ISessionKey   SKF_ECCExportSessionKey(Algorithm alg,
			ECCPublicKeyBlob pubKey, ECCCipherBlob wrappedCipherBlob) throws MckException;
	
	/**
	 * Returns a ContainerType value directly rather than through a ResultCode.
	 */
	public ContainerType   	   SKF_GetContainerType();
	public ResultCode          SKF_CreateFile(String name, int fileSize);
	public ResultCode          SKF_GetFileInfo(String name, FileAttribute fileAttr);
	public ResultCode          SKF_DeleteFile(String name);
	public ResultCode          SKF_EnumFiles(List<String> files);
	public ResultCode          SKF_CloseContainer();
}
