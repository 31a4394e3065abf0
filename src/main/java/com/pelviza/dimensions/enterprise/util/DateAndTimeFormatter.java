/*
 * Formats epoch milliseconds as an ISO 8601 timestamp with a colon-separated offset, in UTC, in
 * the device zone or in a named zone. Below API 24 it formats with the RFC 822 "Z" pattern and
 * inserts the colon into the offset itself. From API 24 on it uses the "XXX" pattern instead. The
 * SDK level and default zone come from protected methods that a subclass can override.
 */
package com.pelviza.dimensions.enterprise.util;

import android.os.Build;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * This class can be used to format a date value to an ISO8601 string based on the timezone provided.
 */
public class DateAndTimeFormatter {
    private static final String RFC_822 = "yyyy-MM-dd'T'HH:mm:ssZ";
    private static final String RFC_822_MILLIS = "yyyy-MM-dd'T'HH:mm:ss.SSSZ";
    private static final String ISO_8601 = "yyyy-MM-dd'T'HH:mm:ssXXX";
    private static final String ISO_8601_MILLIS = "yyyy-MM-dd'T'HH:mm:ss.SSSXXX";

    public String toISO8601UTC(final long dateInMillis, final boolean includeMillis) {
        // GMT has a zero offset, which both branches below render as "+00:00".
        return toISO8601CustomTimezone(dateInMillis, includeMillis, "GMT");
    }

    public String toISO8601DeviceTimezone(final long dateInMillis, final boolean includeMillis) {
        return toISO8601CustomTimezone(dateInMillis, includeMillis, getDefaultTimeZoneId());
    }

    public String toISO8601CustomTimezone(final long dateInMillis, final boolean includeMillis, final String timeZoneId) {
        final Date date = new Date(dateInMillis);
        String formatDate;
        // TimeZone.getTimeZone falls back to GMT for an unrecognised id rather than failing.
        final TimeZone tz = TimeZone.getTimeZone(timeZoneId);
        if (getSDKVersion() < 24) {
            if (includeMillis) {
                final DateFormat dateFormat = new SimpleDateFormat(RFC_822_MILLIS, Locale.US);
                dateFormat.setTimeZone(tz);
                formatDate = dateFormat.format(date);
                // The RFC 822 offset is "+hhmm"; "yyyy-MM-ddTHH:mm:ss.SSS" is 23 characters, so hh
                // ends at index 26 and "+0100" becomes "+01:00"; this relies on a four-digit year.
                formatDate = formatDate.substring(0, 26) + ":" + formatDate.substring(26);
            } else {
                final DateFormat dateFormat = new SimpleDateFormat(RFC_822, Locale.US);
                dateFormat.setTimeZone(tz);
                formatDate = dateFormat.format(date);
                // Without millis, 19 characters precede the offset, so the colon goes after index
                // 22, turning "+0100" into "+01:00".
                formatDate = formatDate.substring(0, 22) + ":" + formatDate.substring(22);
            }
        } else {
            if (includeMillis) {
                final DateFormat dateFormat = new SimpleDateFormat(ISO_8601_MILLIS, Locale.US);
                dateFormat.setTimeZone(tz);
                // "XXX" prints "Z" for a zero offset, and replacing it gives "+00:00" so the
                // output has the same shape as in the older branch.
                formatDate = dateFormat.format(date).replace("Z", "+00:00");
            } else {
                final DateFormat dateFormat = new SimpleDateFormat(ISO_8601, Locale.US);
                dateFormat.setTimeZone(tz);
                formatDate = dateFormat.format(date).replace("Z", "+00:00");
            }
        }
        return formatDate;
    }

    /**
     * Overridable, so a subclass can pin the SDK level and the default zone.
     */
    protected int getSDKVersion() {
        return Build.VERSION.SDK_INT;
    }

    protected String getDefaultTimeZoneId() {
        return TimeZone.getDefault().getID();
    }
}
