/*
 * Turns a stored instant string into a local label: lowercase 12-hour time, a middle dot, then
 * day, full month name and year.
 */
package au.com.fennovia.fairway;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Locale;

/** Formats stored ISO-8601 instants for the phone's current time zone and locale. */
public final class LocalDateLabel {
    public static String format(String utcTimestamp) {
        return format(utcTimestamp, ZoneId.systemDefault(), Locale.getDefault());
    }

    /**
     * Package-private so a fixed zone and locale can be supplied.
     */
    static String format(String utcTimestamp, ZoneId zone, Locale locale) {
        try {
            Instant timestamp = Instant.parse(utcTimestamp);
            String time = DateTimeFormatter.ofPattern("h:mm a", locale)
                    .withZone(zone).format(timestamp).toLowerCase(locale);
            String date = DateTimeFormatter.ofPattern("d MMMM uuuu", locale)
                    .withZone(zone).format(timestamp);
            return time + " · " + date;
        } catch (RuntimeException unreadableRecord) {
            return "Date unavailable";
        }
    }
}
