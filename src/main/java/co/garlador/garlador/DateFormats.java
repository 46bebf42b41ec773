package co.garlador.garlador;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

/**
 * The SDK's date format: ISO 8601 in UTC with milliseconds, e.g. 2024-01-31T12:00:00.000Z.
 */
class DateFormats extends SimpleDateFormat {
    DateFormats() {
        // Locale.US keeps ASCII digits whatever the device's locale.
        super("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        // Without UTC, the literal 'Z' would be stamped on local time.
        setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    /**
     * A new instance on each call, since a SimpleDateFormat must not be shared between threads.
     */
    static DateFormats getFormat() {
        return new DateFormats();
    }
}
