package cloud.lornevia.quransudaisalshuraim;

import android.content.Context;
import android.text.format.Formatter;

import java.util.Locale;

/**
 * Formats playback times and download sizes for display.
 */
final class TimeFormatter {

    private TimeFormatter() {
    }

    /**
     * Formats a position in milliseconds as m:ss, or h:mm:ss from one hour on.
     */
    static String formatPosition(int ms) {
        // Whole seconds only: the fraction is dropped, so 1999 ms shows as 0:01.
        return formatDuration(ms / 1000);
    }

    /**
     * Formats a length in seconds as m:ss, or h:mm:ss from one hour on.
     */
    static String formatDuration(int seconds) {
        int hours = seconds / 3600;
        // For 3725 s this gives hours 1, minutes 62 % 60 = 2 and secs 5, so the result is
        // "1:02:05". Under an hour, minutes are not padded, so 65 s gives "1:05".
        int minutes = seconds / 60 % 60;
        int secs = seconds % 60;
        if (hours > 0) {
            // Locale.US keeps ASCII digits whatever the device locale is.
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, secs);
        }
        return String.format(Locale.US, "%d:%02d", minutes, secs);
    }

    /**
     * Fills a format with two arguments with the readable downloaded and total sizes.
     */
    static String formatProgress(Context context, long bytes, long total, String format) {
        return String.format(format, Formatter.formatShortFileSize(context, bytes),
                Formatter.formatShortFileSize(context, total));
    }

    /**
     * Fills a format with one argument with the readable downloaded size.
     */
    static String formatProgress(Context context, long bytes, String format) {
        return String.format(format, Formatter.formatShortFileSize(context, bytes));
    }

    /**
     * Converts a byte count to kilobytes, so sizes up to terabytes fit the int of a progress bar.
     */
    static int toKilobytes(long bytes) {
        // Any fraction of a kilobyte is dropped. For example, 1 TB is 2^40 bytes, which becomes
        // 2^30 KB and still fits below the int limit of 2^31 - 1.
        return (int) (bytes / 1024);
    }
}
