/*
 * General helpers of the organization code.
 */
package kd.bos.org.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;

/**
 * Stateless static helpers for dates, date text and collection checks; each call builds its own
 * Calendar or formatter, so nothing is shared between callers.
 */
public class Utils {

    /** The start of today, moved by a number of days. */
    public static Date getDate(int offsetDays) {
        // Uses the default time zone and locale. The time fields are zeroed before the days are
        // added, so the result is always a midnight. Calendar.add rolls over months and years: an
        // offset of -1 on 1 March gives the last day of February.
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        calendar.add(Calendar.DAY_OF_MONTH, offsetDays);
        return calendar.getTime();
    }

    public static String formatDate(Date date, String pattern) {
        // A new formatter per call, since SimpleDateFormat instances are not safe to share between
        // threads.
        return new SimpleDateFormat(pattern).format(date);
    }

    public static boolean isListEmpty(Collection<?> list) {
        // Null counts as empty.
        return list == null || list.isEmpty();
    }

    public static boolean isListNotEmpty(Collection<?> list) {
        return !isListEmpty(list);
    }

    /** The date a text gives in the pattern. */
    public static Date strToDate(String text, String pattern) {
        try {
            return new SimpleDateFormat(pattern).parse(text);
        } catch (ParseException e) {
            // The checked ParseException becomes an unchecked one naming both the text and the
            // pattern.
            throw new IllegalArgumentException(text + " is no date of " + pattern, e);
        }
    }
}
