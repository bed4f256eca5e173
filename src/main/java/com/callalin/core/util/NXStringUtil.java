package com.callalin.core.util;

public class NXStringUtil {

    /**
     * True for null and for the empty string.
     */
    public static boolean isNull(String value) {
        return value == null || value.length() == 0;
    }

    /**
     * False for null and for the empty string. A blank " " counts as set.
     */
    public static boolean isNotNull(String value) {
        return !isNull(value);
    }
}
