/*
 * Checked exception holding a plain message that both getMessage and toString return, with no
 * class-name prefix.
 */
package com.cyravan.mlkitscanner.exception;

public class ScanException extends Exception {
    private String mErrStr;

    public ScanException(String message) {
        super();
        mErrStr = message;
    }

    @Override
    public String getMessage() {
        return mErrStr;
    }

    @Override
    public String toString() {
        return mErrStr;
    }

}
