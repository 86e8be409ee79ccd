/*
 * Builds the daily log file name from a timestamp in the default time zone, so lines share one
 * file per local day.
 */
package naming;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * One log file a day: yyyy-MM-dd.log.
 */
public class FileNameGenerator {
    public String generateFileName(long timeMillis) {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date(timeMillis)) + ".log";
    }
}
