package com.app.slh.helpers;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Dates are stored as UTC text, "yyyy-MM-dd HH:mm:ss", so that comparing two of them as text
 * compares them in time.
 */
public class DateConverter {

    public static String getCurrentUTCDate() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date());
    }
}
