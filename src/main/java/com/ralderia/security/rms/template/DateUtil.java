package com.ralderia.security.rms.template;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** Dates and times of policies and watermarks, in the device's time zone. */
public class DateUtil {
    private DateUtil() {
    }

    private static String format(String pattern, Date date) {
        return new SimpleDateFormat(pattern, Locale.US).format(date);
    }

    /** "yyyy-MM-dd HH:mm" to a date; null when it does not read as one. */
    public static Date parseDateTime(String text) {
        try {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).parse(text);
        } catch (ParseException e) {
            return null;
        }
    }

    public static String formatDate(Date date) {
        return format("yyyy-MM-dd", date);
    }

    public static String formatTime(Date date) {
        return format("HH:mm", date);
    }

    public static String formatYear(Date date) {
        return format("yyyy", date);
    }

    public static String formatMonth(Date date) {
        return format("MM", date);
    }

    public static String formatDay(Date date) {
        return format("dd", date);
    }

    public static String formatHour(Date date) {
        return format("HH", date);
    }

    public static String formatMinute(Date date) {
        return format("mm", date);
    }

    public static String formatSecond(Date date) {
        return format("ss", date);
    }
}
