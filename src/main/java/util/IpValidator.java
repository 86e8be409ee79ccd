/*
 * Reports whether an entire string is a dotted-decimal IPv4 address, with every part from 0 to 255
 * and no leading zeros.
 */
package util;

import java.util.regex.Pattern;

public final class IpValidator {
    /**
     * The alternatives cover 250-255, 200-249, 100-199 and 0-99. "[1-9]?\d" rejects "01", and
     * "256" matches none of them.
     */
    private static final Pattern IPV4 = Pattern.compile(
            "((25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)\\.){3}(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)");

    private IpValidator() {
    }

    /**
     * True for a dotted IPv4 address such as 127.0.0.1.
     */
    public static boolean isIpAddress(String ip) {
        return ip != null && IPV4.matcher(ip).matches();
    }
}
