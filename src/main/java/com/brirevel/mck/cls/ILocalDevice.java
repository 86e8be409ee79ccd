/*
 * Device contract that adds initialisation from an Android Context and opening or creating
 * applications, which are returned as ILocalApplication.
 */
package com.brirevel.mck.cls;

import android.content.Context;

import com.brirevel.mck.data.ResultCode;
import com.brirevel.mck.excep.MckException;

public interface ILocalDevice extends IDevice {
	ILocalApplication SKF_OpenApplication(String name) throws MckException;
	ILocalApplication SKF_CreateApplication(String name) throws MckException;
	ResultCode Initialize(Context context);
}
