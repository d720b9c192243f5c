/*
 * Null-aware string helpers. The comparisons and tests handle null themselves, while replace and
 * split hand off to Apache Commons Lang StringUtils.
 */
package kd.hr.hbp.common.util;

/**
 * HR字符串工具类
 */
public class HRStringUtils {

    private HRStringUtils() {
    }

    /** 比较两个字符串是否相等，两者都为 null 时相等 */
    public static boolean equals(String str1, String str2) {
        return str1 == null ? str2 == null : str1.equals(str2);
    }

    /** 忽略大小写比较，两者都为 null 时相等 */
    public static boolean equalsIgnoreCase(String str1, String str2) {
        return str1 == null ? str2 == null : str1.equalsIgnoreCase(str2);
    }

    /** 字符串为 null 或空串 */
    public static boolean isEmpty(String str) {
        return str == null || str.isEmpty();
    }

    public static boolean isNotEmpty(String str) {
        return !isEmpty(str);
    }

    /** 最后一个分隔符之前的部分；无分隔符时返回原串 */
    public static String substringBeforeLast(String str, String separator) {
        // A null string or an empty separator yields index -1, so the input comes back unchanged.
        // For "a.b.c" with ".", the last dot is at 3 and the result is "a.b".
        int index = str == null || isEmpty(separator) ? -1 : str.lastIndexOf(separator);
        return index < 0 ? str : str.substring(0, index);
    }

    /** 忽略大小写的前缀判断，任一为 null 时仅两者都为 null 才成立 */
    public static boolean startsWithIgnoreCase(String str, String prefix) {
        if (str == null || prefix == null) {
            return str == prefix;
        }
        // regionMatches returns false when the prefix is longer than the string, so no bounds
        // check is needed; an empty prefix always matches.
        return str.regionMatches(true, 0, prefix, 0, prefix.length());
    }

    /** 替换全部出现的子串 */
    public static String replace(String text, String searchString, String replacement) {
        return org.apache.commons.lang3.StringUtils.replace(text, searchString, replacement);
    }

    /** 按分隔符拆分，不保留空串 */
    public static String[] split(String str, String separatorChars) {
        return org.apache.commons.lang3.StringUtils.split(str, separatorChars);
    }
}
