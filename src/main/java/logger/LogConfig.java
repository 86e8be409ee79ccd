/*
 * Immutable logging settings made by its Builder, whose defaults pass every level, tag lines
 * "SCAN", draw no border, set no flags and use a new formatter, interceptor and printer.
 * ScanLogger reads the package-private fields directly.
 */
package logger;

import formatter.LogFormatter;
import interceptor.LogInterceptor;
import printer.LogPrinter;

/**
 * What ScanLogger logs (level and up), under which tag, and through which formatter, interceptor
 * and printer.
 */
public class LogConfig {
    /** A flag that adds the logging thread's name to each line. */
    public static final int FLAG_THREAD = 1;

    /**
     * Lowest level printed; println drops anything below it, so a level of Log.INFO (4) drops
     * log() calls made at Log.DEBUG (3).
     */
    final int level;
    final String tag;
    final boolean border;
    /**
     * Bit set tested against FLAG_THREAD; no other bit is read.
     */
    final int flags;
    final LogFormatter formatter;
    final LogInterceptor interceptor;
    final LogPrinter printer;

    private LogConfig(Builder builder) {
        level = builder.level;
        tag = builder.tag;
        border = builder.border;
        flags = builder.flags;
        formatter = builder.formatter;
        interceptor = builder.interceptor;
        printer = builder.printer;
    }

    public static class Builder {
        /**
         * Integer.MIN_VALUE lets every level through until setLevel raises it.
         */
        private int level = Integer.MIN_VALUE;
        private String tag = "SCAN";
        private boolean border;
        private int flags;
        private LogFormatter formatter = new LogFormatter();
        private LogInterceptor interceptor = new LogInterceptor();
        private LogPrinter printer = new LogPrinter();

        public Builder setLevel(int level) {
            this.level = level;
            return this;
        }

        public Builder setTag(String tag) {
            this.tag = tag;
            return this;
        }

        /**
         * Border can only be switched on; no builder method turns it off again.
         */
        public Builder enableBorder() {
            border = true;
            return this;
        }

        public Builder setFlags(int flags) {
            this.flags = flags;
            return this;
        }

        public Builder setFormatter(LogFormatter formatter) {
            this.formatter = formatter;
            return this;
        }

        public Builder setInterceptor(LogInterceptor interceptor) {
            this.interceptor = interceptor;
            return this;
        }

        public Builder setPrinter(LogPrinter printer) {
            this.printer = printer;
            return this;
        }

        /**
         * Each build makes a new config from the builder's current values, so one builder can make
         * several.
         */
        public LogConfig build() {
            return new LogConfig(this);
        }
    }
}
