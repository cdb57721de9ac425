package cloud.lornevia.quransudaisalshuraim;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public final class DateParser {

    /**
     * RFC 822 dates as RSS feeds write them, with or without the day name or the seconds. "z"
     * also reads numeric zones such as +0000.
     */
    private static final String[] PATTERNS = {
            "EEE, d MMM yyyy HH:mm:ss z",
            "d MMM yyyy HH:mm:ss z",
            "EEE, d MMM yyyy HH:mm z"
    };

    private DateParser() {
    }

    /**
     * Returns null when the string matches none of the patterns.
     */
    public static Date parse(String date) {
        if (date == null) {
            return null;
        }
        for (String pattern : PATTERNS) {
            try {
                // Locale.US lets English day and month names parse on any device locale. A new
                // formatter is made for each attempt because SimpleDateFormat is not thread-safe.
                // The first pattern that parses wins.
                return new SimpleDateFormat(pattern, Locale.US).parse(date.trim());
            } catch (ParseException e) {
                // try the next pattern
            }
        }
        return null;
    }
}
