/*
 * Process-wide static fields holding the key server's address, port, app credentials and an init
 * flag.
 */
package config;

/**
 * The key server of the phone shield as the caller gave it, and whether InitMgr has run.
 */
public class MckConfig {
    public static String ip;
    public static int port;
    public static String appId;
    public static String appSecret;
    public static boolean initialized;
}
