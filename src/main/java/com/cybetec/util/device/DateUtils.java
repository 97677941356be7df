/*
 * Converts between text and dates with SimpleDateFormat and counts calendar days in the device's
 * time zone. daysBetween maps each instant to a local day number through localDay and subtracts
 * the two. The parsing helpers return null or 0 instead of throwing.
 */
package com.cybetec.util.device;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Date helpers: the shared display format of date and time, the device's 12/24-hour setting,
 * parsing with a given format, and calendar-day differences.
 */
public class DateUtils {

    /** Date and time as the app shows them, e.g. "24/12/2020 18:30". */
    public static final SimpleDateFormat DATE_TIME_FORMAT = new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.US);

    /** The device's time setting; set by AppModule.initDeviceConstants. */
    public static boolean sIs24HourFormat;

    /**
     * Milliseconds per day; localDay divides by it to get day numbers.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;

    /**
     * Calendar days (in the device's time zone) from the day of from to the day of date: positive
     * when date is later, e.g. tomorrow 00:10 against today 23:50 gives 1.
     */
    public static int daysBetween(Date date, Date from) {
        return (int) (localDay(date) - localDay(from));
    }

    private static long localDay(Date date) {
        long time = date.getTime();
        time += TimeZone.getDefault().getOffset(time);
        // This is floor division. For negative times plain division rounds toward zero, so -1 ms
        // gives 0/DAY - 1 = -1, the day before the epoch, rather than day 0.
        return time >= 0 ? time / DAY : (time + 1) / DAY - 1;
    }

    /**
     * The date that the format reads from the text; null for null or unreadable text.
     */
    public static Date parseDate(SimpleDateFormat format, String text) {
        if (text == null) {
            return null;
        }
        try {
            // SimpleDateFormat keeps internal state while parsing, so calls that share one
            // instance, such as DATE_TIME_FORMAT, are serialized on it.
            synchronized (format) {
                return format.parse(text);
            }
        } catch (ParseException e) {
            return null;
        }
    }

    /**
     * As parseDate, in milliseconds; 0 for null or unreadable text.
     */
    public static long parseDateMillis(SimpleDateFormat format, String text) {
        Date date = parseDate(format, text);
        return date != null ? date.getTime() : 0;
    }
}
