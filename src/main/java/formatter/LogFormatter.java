/*
 * Shapes ScanLogger's text: format builds the message for logcat, and fileLine prefixes it with
 * time, level letter and tag for the file.
 */
package formatter;

import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class LogFormatter {
    private static final String BORDER = "────────────────────────────────────────";
    /**
     * Indexed by the android.util.Log level constants, VERBOSE 2 through ASSERT 7; the first two
     * positions have no level.
     */
    private static final String LEVELS = "??VDIWEA";

    /**
     * The message, with the thread's name before it when given, the throwable's stack trace after
     * it, and a border line above and below when asked for.
     */
    public String format(String message, Throwable throwable, String thread, boolean border) {
        StringBuilder sb = new StringBuilder();
        if (thread != null) {
            sb.append('[').append(thread).append("] ");
        }
        sb.append(message);
        if (throwable != null) {
            sb.append('\n').append(Log.getStackTraceString(throwable));
        }
        // With border on, the result is three parts on separate lines: border, text, border.
        return border ? BORDER + "\n" + sb + "\n" + BORDER : sb.toString();
    }

    /**
     * A line of the log file: time, level letter and tag before the text.
     */
    public String fileLine(long timeMillis, int level, String tag, String text) {
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date(timeMillis));
        // Log.INFO is 4, which gives 'I'; a level outside 0 to 7 gives '?'.
        char letter = level >= 0 && level < LEVELS.length() ? LEVELS.charAt(level) : '?';
        return time + " " + letter + "/" + tag + ": " + text + "\n";
    }
}
