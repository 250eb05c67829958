package com.selrovel.protocol.util;

/** Null-safe string tests. */
public class StringUtils {

    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    public static boolean isNotEmpty(String s) {
        return !isEmpty(s);
    }

    /** Same test as isEmpty, under the name some callers use. */
    public static boolean isNullEmpty(String s) {
        return isEmpty(s);
    }
}
