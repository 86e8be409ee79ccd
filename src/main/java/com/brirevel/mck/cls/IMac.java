/*
 * MAC session from ISessionKey.SKF_MacInit: SKF_Mac handles one message, while SKF_MacUpdate and
 * SKF_MacFinal split the work into chunks.
 */
package com.brirevel.mck.cls;

import com.brirevel.mck.data.ResultCode;
import com.brirevel.mck.excep.MckException;

public interface IMac extends IElement {
	public byte[] SKF_Mac(byte[] message) throws MckException;
	public ResultCode     SKF_MacUpdate(byte[] message);
	public byte[] SKF_MacFinal() throws MckException;
}
