/*
 * Holds the native handle, name, type and parent shared by element classes; a nonzero handle means
 * open, and closing passes the type's value and the handle to the native library, then zeroes the
 * handle so that a second close reports already closed.
 */
package com.brirevel.mck;

import com.brirevel.mck.cls.IElement;
import com.brirevel.mck.data.ElementType;
import com.brirevel.mck.data.ResultCode;
import com.brirevel.mck.tool.EnumUtils;
import com.brirevel.utils.LogUtils;

abstract class BaseElement implements IElement {
    protected static final String TAG = "SC-LOC";

    protected int mHandle = 0;
    protected String mName = "";
    /**
     * Stays Unknown unless a subclass assigns it; its value() is what CloseHandle receives.
     */
    protected ElementType mType = ElementType.Unknown;
    protected IElement mParent = null;

    public BaseElement(IElement parent, int handle, String name) {
        mParent = parent;
        mHandle = handle;
        mName = name;
    }

    @Override
    public String getName() {
        return mName;
    }

    @Override
    public int getHandle() {
        return mHandle;
    }

    @Override
    public ElementType getType() {
        return mType;
    }

    @Override
    public IElement getParent() { return mParent; }

    @Override
    public boolean isOpened() {
        return 0 != mHandle;
    }

    @Override
    public ResultCode SKF_CloseHandle() {
        if (0 == mHandle) {
            LogUtils.e(TAG, mName, " already closed");
            return ResultCode.SAR_ALREADYCLOSED;
        }

        int ret = CoreLib.getInstance().CloseHandle(mType.value(), mHandle);
        LogUtils.i(TAG, mType, " handle ", mHandle, " closed, ret=", ret);

        // The handle is zeroed even when the native call returns an error, and that error is still
        // mapped to a ResultCode for the caller.
        mHandle = 0;
        return EnumUtils.getEnum(ResultCode.class, ret);
    }
}
