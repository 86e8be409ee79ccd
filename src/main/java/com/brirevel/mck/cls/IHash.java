/*
 * Digest session: SKF_Digest handles a whole message in one call, while SKF_DigestUpdate takes
 * chunks and SKF_DigestFinal returns the result.
 */
package com.brirevel.mck.cls;

import com.brirevel.mck.data.ResultCode;
import com.brirevel.mck.excep.MckException;

public interface IHash extends IElement {
	public byte[] SKF_Digest(byte[] message) throws MckException;
	public ResultCode     SKF_DigestUpdate(byte[] message);
	public byte[] SKF_DigestFinal() throws MckException;
}
