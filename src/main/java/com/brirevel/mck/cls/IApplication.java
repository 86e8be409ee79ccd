/*
 * Package-private contract for an opened application: verifying, changing and unblocking PINs,
 * reading PIN info, clearing the security state, and listing or deleting containers. Each call
 * returns a ResultCode, and mutable Int and PINInfo holders are passed alongside.
 */
package com.brirevel.mck.cls;

import com.brirevel.mck.data.Int;
import com.brirevel.mck.data.PINInfo;
import com.brirevel.mck.data.ResultCode;

import java.util.List;

interface IApplication extends IElement {
	public ResultCode     SKF_ClearSecureState();
	public ResultCode 	  SKF_ChangePIN(int pinType, String oldPin, String newPin, Int numRetries);
	public ResultCode	  SKF_EnumContainer(List<String> names);
	public ResultCode     SKF_DeleteContainer(String name);
	public ResultCode 	  SKF_CloseApplication();
	public ResultCode 	  SKF_UnblockPIN(String adminPin, String newUserPin, Int numRetry);
	public ResultCode 	  SKF_VerifyPIN(int pinType, String pin, Int numRetrys);
	public ResultCode 	  SKF_GetPINInfo(int pinType, PINInfo info);
}
