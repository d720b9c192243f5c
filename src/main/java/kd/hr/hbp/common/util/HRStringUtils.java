package kd.hr.hbp.common.util;

import org.apache.commons.lang3.StringUtils;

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

    /** null或空串 */
    public static boolean isEmpty(String str) {
        return StringUtils.isEmpty(str);
    }

    public static boolean isNotEmpty(String str) {
        return StringUtils.isNotEmpty(str);
    }

    /** 替换全部出现的子串 */
    public static String replace(String text, String searchString, String replacement) {
        return StringUtils.replace(text, searchString, replacement);
    }

    /** 按分隔符拆分，不保留空串 */
    public static String[] split(String str, String separatorChars) {
        return StringUtils.split(str, separatorChars);
    }
}
