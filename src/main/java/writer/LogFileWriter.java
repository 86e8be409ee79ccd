/*
 * Appends UTF-8 text to a file, opening and closing a stream on every call. No line separator is
 * added, so callers must include one.
 */
package writer;

import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

public class LogFileWriter {
    /**
     * Appends the line to the file, creating it when missing. A failure is reported to logcat only.
     */
    public void append(File file, String line) {
        // The true flag opens the file in append mode. try-with-resources closes the stream on
        // success and on failure.
        try (OutputStream out = new FileOutputStream(file, true)) {
            out.write(line.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            Log.e("LogFileWriter", "cannot write " + file, e);
        }
    }
}
