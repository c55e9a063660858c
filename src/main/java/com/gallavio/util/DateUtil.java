/*
 * Parses ISO 8601 text with one regular expression and builds a Calendar in the zone the text
 * names.
 */
package com.gallavio.util;

import java.util.Calendar;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Date helpers.
 */
public class DateUtil {

    /**
     * Groups: 1 to 3 the date, 4 to 6 the time, 7 up to three fraction digits (further digits are
     * matched but dropped), 8 the zone.
     */
    private static final Pattern ISO8601 = Pattern.compile(
            "(\\d{4})-?(\\d{2})-?(\\d{2})(?:[T ](\\d{2}):?(\\d{2})(?::?(\\d{2})(?:[.,](\\d{1,3})\\d*)?)?)?"
                    + "(Z|[+-]\\d{2}(?::?\\d{2})?)?");

    /**
     * Parses an ISO 8601 date or date-time, basic ("20190301T101500Z") or extended
     * ("2019-03-01T10:15:00+01:00"). Without a zone the time is local.
     */
    public static Calendar parseDateTime(String date) {
        if (date == null) {
            throw new IllegalArgumentException("Null date");
        }
        Matcher m = ISO8601.matcher(date.trim());
        if (!m.matches()) {
            throw new IllegalArgumentException("Invalid date: " + date);
        }
        String zone = m.group(8);
        TimeZone tz;
        if (zone == null) {
            tz = TimeZone.getDefault();
        } else if (zone.equals("Z")) {
            tz = TimeZone.getTimeZone("UTC");
        } else {
            String z = zone.replace(":", "");
            // Offsets lose their colon and are rebuilt as GMT ids: "+0530" gives "GMT+05:30", and
            // "-03" gives "GMT-03:00".
            tz = TimeZone.getTimeZone("GMT" + z.substring(0, 3) + (z.length() > 3 ? ":" + z.substring(3) : ":00"));
        }
        Calendar cal = Calendar.getInstance(tz);
        // Clearing first leaves unparsed fields such as the milliseconds at zero rather than at
        // the current time.
        cal.clear();
        // Calendar months start at zero, so "03" becomes 2.
        cal.set(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)) - 1, Integer.parseInt(m.group(3)),
                m.group(4) != null ? Integer.parseInt(m.group(4)) : 0,
                m.group(5) != null ? Integer.parseInt(m.group(5)) : 0,
                m.group(6) != null ? Integer.parseInt(m.group(6)) : 0);
        if (m.group(7) != null) {
            // Right-padded to three digits: "5" is 500 ms, and "25" is 250 ms.
            String ms = (m.group(7) + "00").substring(0, 3);
            cal.set(Calendar.MILLISECOND, Integer.parseInt(ms));
        }
        return cal;
    }
}
