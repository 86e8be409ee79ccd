/*
 * Immutable file-logging settings built by its Builder from a required directory and an optional
 * name generator, cleaner and writer.
 */
package filelog;

import cleaner.TimeLimitCleaner;
import naming.FileNameGenerator;
import writer.LogFileWriter;

/**
 * Where ScanLogger's files go, how they are named, written and cleaned.
 */
public class FileLogConfig {
    /**
     * Public final fields that ScanLogger reads directly; there are no getters.
     */
    public final String dir;
    public final FileNameGenerator nameGenerator;
    public final TimeLimitCleaner cleaner;
    public final LogFileWriter writer;

    private FileLogConfig(Builder builder) {
        dir = builder.dir;
        nameGenerator = builder.nameGenerator;
        cleaner = builder.cleaner;
        writer = builder.writer;
    }

    public static class Builder {
        private final String dir;
        /**
         * Defaults give daily file names, a cleaner that deletes nothing and a new LogFileWriter.
         */
        private FileNameGenerator nameGenerator = new FileNameGenerator();
        /**
         * With Long.MAX_VALUE as the limit, now minus last-modified can never exceed it, so no
         * file is ever marked.
         */
        private TimeLimitCleaner cleaner = new TimeLimitCleaner(Long.MAX_VALUE);
        private LogFileWriter writer = new LogFileWriter();

        public Builder(String dir) {
            this.dir = dir;
        }

        public Builder setNameGenerator(FileNameGenerator nameGenerator) {
            this.nameGenerator = nameGenerator;
            return this;
        }

        public Builder setCleaner(TimeLimitCleaner cleaner) {
            this.cleaner = cleaner;
            return this;
        }

        public Builder setWriter(LogFileWriter writer) {
            this.writer = writer;
            return this;
        }

        public FileLogConfig build() {
            // Later setter calls replace earlier ones, and build copies the current values into a
            // new config.
            return new FileLogConfig(this);
        }
    }
}
