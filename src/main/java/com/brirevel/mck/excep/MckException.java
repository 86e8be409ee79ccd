/*
 * Exception holding an integer result code, shown as hex in its message and by ResultCode name in
 * toString when a constant matches.
 */
package com.brirevel.mck.excep;

import com.brirevel.mck.data.ResultCode;
import com.brirevel.mck.tool.EnumUtils;

/**
 * Carries the SKF result code of a failed call.
 */
public class MckException extends Exception {
    private final int mError;

    public MckException(int error) {
        super("0x" + Integer.toHexString(error));
        mError = error;
    }

    public int getError() {
        return mError;
    }

    @Override
    public String toString() {
        ResultCode code = EnumUtils.getEnum(ResultCode.class, mError);
        // An error of 255 with no matching constant prints "MckException: 0xff".
        return "MckException: " + (code != null ? code.name() : getMessage());
    }
}
