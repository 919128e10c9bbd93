package com.dalverex.nebesht.util;

import android.icu.text.SimpleDateFormat;
import android.icu.util.Calendar;
import android.icu.util.ULocale;

import java.util.Date;

/**
 * Today's date as text, handed on to the ICU that Android carries.
 */
public class DateFormatter {

    /**
     * @param calendar 1: Persian solar calendar with Persian names, 2: Gregorian with English names
     * @param longForm true: day name, day, month name and year; false: yyyy/mm/dd
     * @param digits   1: Persian digits, 2: Latin digits
     */
    public static String formatDate(byte calendar, boolean longForm, byte digits) {
        // Any value but 1 gives Latin digits.
        String numbers = digits == 1 ? "numbers=arabext" : "numbers=latn";
        // Any value but 1 gives the Gregorian calendar with English names.
        ULocale locale = new ULocale(calendar == 1
                ? "fa_IR@calendar=persian;" + numbers
                : "en_US@calendar=gregorian;" + numbers);
        // "y" prints the year unpadded; "yyyy" pads it to four digits.
        SimpleDateFormat format = new SimpleDateFormat(longForm ? "EEEE d MMMM y" : "yyyy/MM/dd", locale);
        // Built from the same locale, so its calendar keyword picks the Persian or Gregorian
        // fields.
        format.setCalendar(Calendar.getInstance(locale));
        // The time is taken from java.util.Date, which reads the system clock directly.
        return format.format(new Date());
    }

    /**
     * Same as formatDate.
     */
    public static String formatToday(byte calendar, boolean longForm, byte digits) {
        return formatDate(calendar, longForm, digits);
    }
}
