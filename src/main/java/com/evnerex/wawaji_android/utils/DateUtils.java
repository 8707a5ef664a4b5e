/*
 * Formats and validates dates with per-thread SimpleDateFormat instances, because one
 * SimpleDateFormat must not be used by several threads at once. CrashHandler uses getDateAfterDays
 * for its log cutoff and isValidDate to check log names.
 */
package com.evnerex.wawaji_android.utils;

import android.annotation.SuppressLint;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

@SuppressLint("SimpleDateFormat")
public final class DateUtils {

    /**
     * Each ThreadLocal builds its format on a thread's first get(); createFormat is only a helper
     * for initialValue.
     */
    public static final ThreadLocal<SimpleDateFormat> DATE_TIME_FORMAT = new ThreadLocal<SimpleDateFormat>() {
        @Override
        protected SimpleDateFormat initialValue() {
            return createFormat();
        }

        protected SimpleDateFormat createFormat() {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        }
    };

    public static final ThreadLocal<SimpleDateFormat> DATE_FORMAT = new ThreadLocal<SimpleDateFormat>() {
        @Override
        protected SimpleDateFormat initialValue() {
            return createFormat();
        }

        protected SimpleDateFormat createFormat() {
            return new SimpleDateFormat("yyyy-MM-dd");
        }
    };

    public static final ThreadLocal<SimpleDateFormat> TIME_FORMAT = new ThreadLocal<SimpleDateFormat>() {
        @Override
        protected SimpleDateFormat initialValue() {
            return createFormat();
        }

        protected SimpleDateFormat createFormat() {
            return new SimpleDateFormat("HH:mm:ss");
        }
    };

    public static String formatDate(Date date) {
        SimpleDateFormat format = DATE_FORMAT.get();
        return formatDateWith(date, format);
    }

    /**
     * A null format falls back to the date-time pattern, and a null date gives an empty string
     * instead of throwing.
     */
    public static String formatDateWith(Date date, SimpleDateFormat format) {
        SimpleDateFormat useFormat = format;
        if (useFormat == null) {
            useFormat = DATE_TIME_FORMAT.get();
        }
        return date == null ? "" : useFormat.format(date);
    }

    /**
     * Calendar carries over month and year boundaries, so a negative count steps back across the
     * end of a month. The result is in yyyy-MM-dd form.
     */
    public static String getDateAfterDays(int days) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, days);
        return formatDate(c.getTime());
    }

    public static boolean isValidDate(String text, SimpleDateFormat format) {
        boolean isValid = false;
        try {
            // This changes the caller's format for all its later use, not just for this call.
            format.setLenient(false);
            // parse(String) need not consume the whole text, so any text that begins with a valid
            // date passes.
            format.parse(text);
            isValid = true;
        } catch (ParseException e) {
        }
        return isValid;
    }
}
