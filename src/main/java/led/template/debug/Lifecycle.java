package led.template.debug;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Timestamps and date formatting for the debug log file and its uploads.
 */
public class Lifecycle {

    /**
     * Local time of a log line, to the millisecond.
     */
    public static String currentTimestamp() {
        return formatDate(System.currentTimeMillis(), "yyyy-MM-dd HH:mm:ss.SSS");
    }

    /**
     * Local time with no separators that a file name may not hold.
     */
    public static String fileTimestamp() {
        return formatDate(System.currentTimeMillis(), "yyyyMMdd_HHmmss_SSS");
    }

    /**
     * Locale.US keeps digits ASCII on any device locale. A new formatter is built per call because
     * SimpleDateFormat is not thread-safe.
     */
    public static String formatDate(long millis, String format) {
        return new SimpleDateFormat(format, Locale.US).format(new Date(millis));
    }
}
