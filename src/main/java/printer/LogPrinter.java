/*
 * Writes one line to Android logcat at the given priority and tag, with no filtering.
 */
package printer;

import android.util.Log;

public class LogPrinter {
    public void println(int level, String tag, String text) {
        Log.println(level, tag, text);
    }
}
