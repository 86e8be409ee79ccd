/*
 * Validators that match whole strings against three patterns shared by the application, container
 * and file names, the PIN, and the app credentials.
 */
package com.brirevel.utils;

import java.util.regex.Pattern;

/**
 * Checks of the names and secrets that the phone shield accepts. A null value is never valid.
 */
public final class RegexsUtils {
    /**
     * Names are 1 to 32 letters, digits, underscores, dots or hyphens; "my.app-1" passes, "my app"
     * fails on the space.
     */
    private static final Pattern NAME = Pattern.compile("[A-Za-z0-9_.\\-]{1,32}");
    /**
     * A PIN is 6 to 16 printable ASCII characters other than space, so "abc12" fails on length.
     */
    private static final Pattern PIN = Pattern.compile("[\\x21-\\x7e]{6,16}");
    private static final Pattern CREDENTIAL = Pattern.compile("[A-Za-z0-9_.\\-]{1,64}");

    private RegexsUtils() {
    }

    public static boolean isValidApplicationName(String name) {
        return matches(NAME, name);
    }

    public static boolean isValidContainerName(String name) {
        return matches(NAME, name);
    }

    public static boolean isValidFileName(String name) {
        return matches(NAME, name);
    }

    public static boolean isValidPIN(String pin) {
        return matches(PIN, pin);
    }

    public static boolean isValidAppID(String appID) {
        return matches(CREDENTIAL, appID);
    }

    public static boolean isValidAppSecret(String appSecret) {
        return matches(CREDENTIAL, appSecret);
    }

    public static boolean isValidKeyID(String keyID) {
        return matches(CREDENTIAL, keyID);
    }

    private static boolean matches(Pattern pattern, String value) {
        // matches() needs the whole value to fit the pattern, and a null value returns false
        // before any matcher is made.
        return value != null && pattern.matcher(value).matches();
    }
}
