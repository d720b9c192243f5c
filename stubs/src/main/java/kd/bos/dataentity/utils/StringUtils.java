/* Stand-in of the host platform (low-code business platform API): the members this project calls, plain and in memory. */
package kd.bos.dataentity.utils;

/** String checks on any value (its text). */
public class StringUtils {
    public static boolean isBlank(Object value) {
        return value == null || value.toString().trim().isEmpty();
    }

    public static boolean isNotBlank(Object value) {
        return !isBlank(value);
    }

    public static String substring(String text, int start) {
        return text == null ? null : text.substring(Math.max(0, start < 0 ? text.length() + start : start));
    }

    public static boolean isEmpty(CharSequence text) {
        return text == null || text.length() == 0;
    }

    public static boolean isNotEmpty(String text) {
        return !isEmpty(text);
    }

    /** The text after the first separator; empty where there is none. */
    public static String substringAfter(String text, String separator) {
        int index = text == null ? -1 : text.indexOf(separator);
        return index < 0 ? "" : text.substring(index + separator.length());
    }

    public static boolean equals(String str1, String str2) {
        return str1 == null ? str2 == null : str1.equals(str2);
    }

    public static boolean equalsIgnoreCase(String str1, String str2) {
        return str1 == null ? str2 == null : str1.equalsIgnoreCase(str2);
    }
}
