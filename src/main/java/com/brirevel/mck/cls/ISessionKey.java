/*
 * Handle for a symmetric session key. It offers one-shot encryption and decryption, staged Init,
 * Update and Final variants set up by a BlockCipherParam, and a factory for IMac sessions.
 */
package com.brirevel.mck.cls;

import com.brirevel.mck.blob.BlockCipherParam;
import com.brirevel.mck.data.ResultCode;
import com.brirevel.mck.excep.MckException;

public interface ISessionKey extends IElement {
	public byte[] SKF_Encrypt(byte[] data) throws MckException;

	public byte[] SKF_Decrypt(byte[] data) throws MckException;

    public ResultCode SKF_EncryptInit(BlockCipherParam blockCipherParam);

    public byte[] SKF_EncryptUpdate(byte[] data) throws MckException;

    public byte[] SKF_EncryptFinal() throws MckException;

    public ResultCode SKF_DecryptInit(BlockCipherParam blockCipherParam);

    public byte[] SKF_DecryptUpdate(byte[] data) throws MckException;

    public byte[] SKF_DecryptFinal() throws MckException;

	public IMac SKF_MacInit(BlockCipherParam blockCipherParam) throws MckException;
}
