package org.selnolin.poultrymgr.utils;

/**
 * Null-safe string helpers. None of them throws for a null argument.
 */
public class StringUtils {

    private StringUtils() {
    }

    /**
     * True for null, "" and text made only of whitespace, so a blank form field counts as empty.
     */
    public static boolean isEmpty(String str) {
        return str == null || str.trim().isEmpty();
    }

    /**
     * Opposite of isEmpty: true only when the text has at least one non-whitespace character.
     */
    public static boolean notIsEmpty(String str) {
        return !isEmpty(str);
    }

    /**
     * Case-sensitive comparison. Two nulls are equal; null never equals a non-null string.
     */
    public static boolean equals(String str1, String str2) {
        if (str1 == null) {
            return str2 == null;
        }
        return str1.equals(str2);
    }

    public static boolean notEquals(String str1, String str2) {
        return !equals(str1, str2);
    }

    /**
     * Comparison ignoring case. Two nulls are equal; null never equals a non-null string.
     */
    public static boolean equalsIgnoreCase(String str1, String str2) {
        if (str1 == null) {
            return str2 == null;
        }
        return str1.equalsIgnoreCase(str2);
    }

    public static boolean notEqualsIgnoreCase(String str1, String str2) {
        return !equalsIgnoreCase(str1, str2);
    }

    /**
     * The first len characters, e.g. left("20240131", 4) gives "2024". A shorter string is
     * returned whole, a negative len gives "" and null stays null.
     */
    public static String left(String str, int len) {
        if (str == null) {
            return null;
        }
        if (len < 0) {
            return "";
        }
        if (str.length() <= len) {
            return str;
        }
        return str.substring(0, len);
    }

    /**
     * The last len characters, e.g. right("20240131", 2) gives "31". A shorter string is returned
     * whole, a negative len gives "" and null stays null.
     */
    public static String right(String str, int len) {
        if (str == null) {
            return null;
        }
        if (len < 0) {
            return "";
        }
        if (str.length() <= len) {
            return str;
        }
        return str.substring(str.length() - len);
    }

    /**
     * len characters starting at the zero-based index pos, e.g. mid("20240131", 4, 2) gives
     * "01". The result is cut short at the end of the string; a negative pos counts as 0, a pos
     * past the end or a negative len gives "", and null stays null.
     */
    public static String mid(String str, int pos, int len) {
        if (str == null) {
            return null;
        }
        if (pos < 0) {
            pos = 0;
        }
        if (len < 0 || pos > str.length()) {
            return "";
        }
        if (len >= str.length() - pos) {
            return str.substring(pos);
        }
        return str.substring(pos, pos + len);
    }
}
