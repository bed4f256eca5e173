package com.callalin.core.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class NXDateUtil {

    /**
     * The current time in the given SimpleDateFormat pattern, with Western digits so stored dates
     * compare the same in every locale.
     */
    public static String getCurrentTimeFormat(String pattern) {
        // A new formatter on every call, because SimpleDateFormat is not thread-safe.
        return new SimpleDateFormat(pattern, Locale.US).format(new Date());
    }
}
