/*
 * Stand-in for the host platform's string helpers.
 */
package kd.bos.dataentity.utils;

public class StringUtils {
    public static boolean isBlank(CharSequence value) {
        return value == null || value.toString().trim().isEmpty();
    }

    public static boolean isNotBlank(CharSequence value) {
        return !isBlank(value);
    }

    public static boolean isEmpty(CharSequence value) {
        return value == null || value.length() == 0;
    }

    public static boolean isNotEmpty(CharSequence value) {
        return !isEmpty(value);
    }

    public static boolean equals(CharSequence a, CharSequence b) {
        return a == null ? b == null : b != null && a.toString().equals(b.toString());
    }

    public static boolean isBlank(Object value) {
        return value == null || isBlank(value.toString());
    }

    public static boolean isNotBlank(Object value) {
        return !isBlank(value);
    }

    /** The text before the first occurrence of the separator, or all of it when there is none. */
    public static String substringBefore(String text, String separator) {
        int index = text == null || separator == null ? -1 : text.indexOf(separator);
        return index < 0 ? text : text.substring(0, index);
    }
}
