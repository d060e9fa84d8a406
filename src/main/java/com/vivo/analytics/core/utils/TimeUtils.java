package com.vivo.analytics.core.utils;

import com.vivo.analytics.internal.log.Logger;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Date text helpers that use the pattern yyyy-MM-dd HH:mm:ss in the device's default locale and
 * time zone. Unless noted, parse failures become -1.
 */
public final class TimeUtils {
    private static final String TAG = "TimeUtils";

    private static final int UNIT_ONE = 1;
    private static final int MS_PER_SECOND = 1000;
    private static final int MS_PER_MINUTE = MS_PER_SECOND * 60;
    private static final int MS_PER_HOUR = MS_PER_MINUTE * 60;
    /**
     * 86,400,000 ms still fits in an int. Division by it happens in long because the durations are
     * long.
     */
    private static final int MS_PER_DAY = MS_PER_HOUR * 24;

    private static final int ZERO = 0;

    private static final int QUADRENNIAL_DIVISOR = 4; // 4 year
    private static final int CENTURY_DIVISOR = 100; // one hundred years
    private static final int GREGORIAN_CYCLE_DIVISOR = 400;
    /**
     * A single formatter shared by all helpers that use the default pattern. It uses the default
     * time zone, fixed when the class loads.
     */
    private static final SimpleDateFormat DATE_TIME_FORMAT = new SimpleDateFormat(
            "yyyy-MM-dd HH:mm:ss", Locale.getDefault());

    /**
     * Throwing here also blocks creating an instance through reflection.
     */
    private TimeUtils() {
        throw new UnsupportedOperationException("");
    }

    public enum DurationUnit {
        MSEC,
        SEC,
        MIN,
        HOUR,
        DAY
    }


    /**
     * Formats a date value with the given format to a string.
     *
     * @param date   the date
     * @param format the format
     * @return the formatted date
     */
    private static String formatMillis(long date, SimpleDateFormat format) {
        synchronized (format) {
            return format.format(new Date(date));
        }
    }

    public static String formatDateTime(long date) {
        return formatMillis(date, DATE_TIME_FORMAT);
    }

    /**
     * 取当前时间，格式：yyyy-MM-dd HH:mm:ss
     */
    public static String getCurrentDateTime() {
        return formatDateDefault(new Date());
    }

    /**
     * 取当前时间（GMT+8），格式：yyyy-MM-dd
     */
    public static String getCurrentDateGmt8() {
        // A new formatter with a fixed GMT+8 zone is built per call, so the date does not depend
        // on the device zone. At 17:00 UTC it already shows the next day's date.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        dateFormat.setTimeZone(TimeZone.getTimeZone("GMT+8"));
        return dateFormat.format(new Date());
    }

    /**
     * Parses a text of form yyyy-MM-dd HH:mm:ss
     *
     * @param text the text form
     * @return the parsed Date value
     */
    public static Date parseDate(String text) {
        // A failed parse gives Date(-1), not null.
        return parseDateWithFormat(text, DATE_TIME_FORMAT);
    }


    /**
     * Parses a text of form yyyy-MM-dd HH:mm:ss and returns in millis
     *
     * @param text the text form
     * @return the parsed value in milliseconds since January 1, 1970, or -1 on failure
     */
    public static long parseMillis(String text) {
        return parseMillisWithFormat(text, DATE_TIME_FORMAT);
    }


    /**
     * Parse a textual date and time representation.
     *
     * @param text   the textual date and time representation
     * @param format the format of the date and time representation
     * @return the Date object of the parsed value
     */
    private static Date parseDateWithFormat(String text, SimpleDateFormat format) {
        return new Date(parseMillisWithFormat(text, format));
    }


    /**
     * Parse a textual date and time representation.
     *
     * @param text   the textual date and time representation
     * @param format the format of the date and time representation
     * @return the milliseconds of the parsed value
     */
    private static long parseMillisWithFormat(String text, SimpleDateFormat format) {
        try {
            // -1 marks a ParseException. Callers comparing results treat it as a time in
            // milliseconds.
            synchronized (format) {
                return format.parse(text).getTime();
            }
        } catch (ParseException e) {
            if (Logger.DEBUG) {
                Logger.error(TAG, "string2Milliseconds Exception:", e);
            } else {
                Logger.error(TAG, "string2Milliseconds Exception:" + e.getMessage());
            }
            return -1;
        }
    }

    /**
     * Format a Date value to String value in certain format.
     *
     * @param date   the Date value
     * @param format the format string
     * @return the formatted date to text form
     */
    private static String formatDate(Date date, SimpleDateFormat format) {
        synchronized (format) {
            return format.format(date);
        }
    }


    /**
     * Returns the time of Date object.
     *
     * @param date the Date object
     * @return the time value getting from the Date object
     */
    private static long toMillis(Date date) {
        return date.getTime();
    }


    /**
     * Converts milliseconds since January 1, 1970 UTC to a Date object.
     *
     * @param duration the time value, e.g. as returned by {@link #currentTimeMillis()}
     * @return the Date object
     */
    public static Date toDate(long duration) {
        return new Date(duration);
    }


    /**
     * Format a Date value to String value in default format: yyyy-MM-dd HH:mm:ss
     *
     * @param date the Date value
     * @return the formatted date to text form
     */
    private static String formatDateDefault(Date date) {
        return formatDate(date, DATE_TIME_FORMAT);
    }

    /**
     * converts a duration in milliseconds to targetUnit
     *
     * @see DurationUnit
     * @param duration the duration measured in milliseconds
     * @param targetUnit the result target unit you wish to expect
     * @return the duration measured in targetUnit
     */
    private static long convertMillis(long duration, DurationUnit targetUnit) {
        // Integer division truncates toward zero. For example, 119,999 ms gives 1 for MIN, and
        // -90,000 ms gives -1. -1 is reached only for an enum value not listed here.
        long ret;
        switch (targetUnit) {
            case MSEC:
                ret = duration;
                break;
            case SEC:
                ret = duration / MS_PER_SECOND;
                break;
            case MIN:
                ret = duration / MS_PER_MINUTE;
                break;
            case HOUR:
                ret = duration / MS_PER_HOUR;
                break;
            case DAY:
                ret = duration / MS_PER_DAY;
                break;
            default:
                ret = -1;
                break;
        }
        return ret;
    }


    /**
     * Returns the current time in milliseconds. Note that while the unit of
     * time of the return value is a millisecond, the granularity of the value
     * depends on the underlying operating system and may be larger.
     *
     * @return the difference, measured in milliseconds, between the current time and
     *         midnight, January 1, 1970 UTC.
     */
    public static long currentTimeMillis() {
        return System.currentTimeMillis();
    }


    /**
     * calculates the absolute difference between two date strings of form
     * yyyy-MM-dd HH:mm:ss and converts it to targetUnit
     *
     * @param middle the first date text
     * @param start the second date text
     * @param targetUnit the result target unit you wish to expect
     * @return the difference measured in targetUnit
     */
    public static long differenceInUnit(String middle, String start,
                                        DurationUnit targetUnit) {
        return differenceInUnitWithFormat(middle, start, targetUnit, DATE_TIME_FORMAT);
    }

    /**
     * calculates the absolute difference between two date strings and
     * converts it to targetUnit
     *
     * @param middle the first date text
     * @param start the second date text
     * @param targetUnit the result target unit you wish to expect
     * @param format the format of the date
     * @return the difference measured in targetUnit
     */
    private static long differenceInUnitWithFormat(String middle, String start,DurationUnit targetUnit,
                                         SimpleDateFormat format) {
        // The absolute value makes argument order irrelevant. Two texts 2 h 30 min apart give 2
        // for HOUR and 150 for MIN.
        long m = parseMillisWithFormat(middle, format);
        long s = parseMillisWithFormat(start, format);
        return Math.abs(convertMillis((m - s), targetUnit));
    }


    /**
     * calculates the absolute difference between two dates and
     * converts it to targetUnit
     *
     * @param middle the first date
     * @param start the second date
     * @param targetUnit the result target unit you wish to expect
     * @return the difference measured in targetUnit
     */
    private static long dateDifferenceInUnit(Date middle, Date start,
                                             DurationUnit targetUnit) {
        long m = toMillis(middle);
        long s = toMillis(start);
        // Subtracting in the reverse order from the text variant gives the same result, because of
        // the absolute value.
        return Math.abs(convertMillis((s - m), targetUnit));
    }

    /**
     * Format the current time to String value in certain format.
     *
     * @param format the format string
     * @return the formatted date to text form
     */
    public static String formatNow(SimpleDateFormat format) {
        return formatDate(now(), format);
    }

    /**
     * Return the current time.
     *
     * @return the current {@link Date}.
     */
    private static Date now() {
        return new Date();
    }

    /**
     * calculates the time elapsed since start and converts it to targetUnit
     *
     * @see DurationUnit
     * @param start start date text of the elapsed time
     * @param targetUnit the result target unit you wish to expect
     * @return the difference measured in targetUnit
     */
    public static long timeSince(String start, DurationUnit targetUnit) {
        return timeSinceWithFormat(start, targetUnit, DATE_TIME_FORMAT);
    }

    /**
     * calculates the time elapsed since start and converts it to targetUnit
     *
     * @see DurationUnit
     * @param start start date text of the elapsed time
     * @param targetUnit the result target unit you wish to expect
     * @param format the format of the input date parameter
     * @return the difference measured in targetUnit
     */
    private static long timeSinceWithFormat(String start, DurationUnit targetUnit, SimpleDateFormat format) {
        // "Now" is formatted to text and parsed back, so its milliseconds are dropped and the
        // precision is one second.
        return differenceInUnitWithFormat(getCurrentDateTime(), start, targetUnit, format);
    }


    /**
     * calculates the time elapsed since start and converts it to targetUnit
     *
     * @see DurationUnit
     * @param start start Date of the elapsed time
     * @param targetUnit the result target unit you wish to expect
     * @return the difference measured in targetUnit
     */
    public static long timeSinceDate(Date start, DurationUnit targetUnit) {
        // Uses the current Date directly, so milliseconds are kept.
        return dateDifferenceInUnit(now(), start, targetUnit);
    }

    /**
    * @param year the year
     * @return true if year is leap year
     *         false for not
     */
    public static boolean isLeapYear(int year) {
        // Divisible by 4 but not by 100, or divisible by 400. So 8 and 400 are leap years, while
        // 100 is not.
        return (year % QUADRENNIAL_DIVISOR == ZERO && (year % CENTURY_DIVISOR != ZERO))
                || year % GREGORIAN_CYCLE_DIVISOR == ZERO;
    }

}
