/*
 * Shared string keys that name the session ID and signing key ID entries.
 */
package com.brirevel.mck.comm;

public class MCKConst {
    public static final String SN = "sessionID";
    public static final String SIGN_KEY_ID = "signKeyID";
}
