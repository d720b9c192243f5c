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

    /** 字符串为 null 或空串 */
    public static boolean isEmpty(String str) {
        return str == null || str.isEmpty();
    }

    public static boolean isNotEmpty(String str) {
        return !isEmpty(str);
    }
}
