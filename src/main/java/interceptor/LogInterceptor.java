/*
 * Filter ScanLogger asks before printing; this one drops null or empty messages.
 */
package interceptor;

import android.text.TextUtils;

public class LogInterceptor {
    /**
     * Lets every non-empty message through.
     */
    public boolean accept(int level, String message) {
        return !TextUtils.isEmpty(message);
    }
}
