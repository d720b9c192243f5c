/*
 * Thin wrappers over HRDateTimeUtils: formatting passes straight through, while parsing turns null
 * input or a ParseException into a null result, so callers never handle the checked exception.
 */
package kd.hr.hbp.common.util;

import java.text.ParseException;
import java.util.Date;

/**
 * 日期与文本的转换
 */
public class DateUtils {

    private DateUtils() {
    }

    /** 按格式输出日期，null 为 null */
    public static String dateToString(Date date, String pattern) {
        return HRDateTimeUtils.format(date, pattern);
    }

    /** 按常用格式解析日期，解析不了为 null */
    public static Date stringToDate(String text) {
        try {
            return text == null ? null : HRDateTimeUtils.parseDate(text);
        } catch (ParseException e) {
            return null;
        }
    }
}
