/*
 * Judges from a file's last-modified time whether it is older than a fixed age limit.
 */
package cleaner;

import java.io.File;

/**
 * Marks log files last written longer ago than the limit for deletion.
 */
public class TimeLimitCleaner {
    private final long maxTimeMillis;

    public TimeLimitCleaner(long maxTimeMillis) {
        this.maxTimeMillis = maxTimeMillis;
    }

    public boolean shouldClean(File file) {
        // Strictly greater, so a file exactly maxTimeMillis old is kept.
        return System.currentTimeMillis() - file.lastModified() > maxTimeMillis;
    }
}
