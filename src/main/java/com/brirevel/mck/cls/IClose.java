/*
 * One operation that releases a handle, which every IElement inherits.
 */
package com.brirevel.mck.cls;

import com.brirevel.mck.data.ResultCode;

interface IClose {
	ResultCode SKF_CloseHandle();
}
