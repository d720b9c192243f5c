/*
 * Parses and formats dates with SimpleDateFormat, creating a new formatter on every call, so no
 * formatter instance is shared between threads. Parsing tries a fixed list of patterns strictly
 * and in order. Day truncation and the maximum date both go through localDate2Date, which uses the
 * JVM default time zone. The user-format helpers use yyyy-MM-dd.
 */
package kd.hr.hbp.common.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * HR日期工具类
 */
public class HRDateTimeUtils {

    private static final String[] PATTERNS = {"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd", "yyyy/MM/dd HH:mm:ss", "yyyy/MM/dd"};

    private static final String USER_DATE_FORMAT = "yyyy-MM-dd";

    private HRDateTimeUtils() {
    }

    /** 按常用格式（yyyy-MM-dd、yyyy/MM/dd，可带时分秒）解析日期，整串都须匹配 */
    public static Date parseDate(String text) throws ParseException {
        if (text == null) {
            throw new ParseException("Unparseable date: null", 0);
        }
        // Each pattern must consume the whole text, so "2024-01-02 10:00:00" matches only the
        // first pattern and "2024/01/02" only the last.
        for (String pattern : PATTERNS) {
            SimpleDateFormat format = new SimpleDateFormat(pattern);
            // Non-lenient parsing rejects impossible dates such as 2025-02-30 instead of rolling
            // them into March.
            format.setLenient(false);
            java.text.ParsePosition position = new java.text.ParsePosition(0);
            Date date = format.parse(text, position);
            // Checking the end position rejects trailing text: "2024-01-02abc" stops at index 10
            // of 13, so no pattern accepts it.
            if (date != null && position.getIndex() == text.length()) {
                return date;
            }
        }
        throw new ParseException("Unparseable date: " + text, 0);
    }

    /** 截去时分秒，取当天零点；null 仍为 null */
    public static Date truncateDate(Date date) {
        // Midnight here is midnight in the server's default zone, because both the conversion to a
        // LocalDate and the conversion back use that zone.
        return date == null ? null : localDate2Date(java.time.Instant.ofEpochMilli(date.getTime()).atZone(java.time.ZoneId.systemDefault()).toLocalDate());
    }

    public static Date localDate2Date(java.time.LocalDate localDate) {
        return Date.from(localDate.atStartOfDay(java.time.ZoneId.systemDefault()).toInstant());
    }

    /** 系统最大日期 2999-12-31 */
    public static Date getSysMaxDate() {
        return localDate2Date(java.time.LocalDate.of(2999, 12, 31));
    }

    /** 当前用户设置的日期格式 */
    public static SimpleDateFormat getUserSettingFormat() {
        return new SimpleDateFormat(USER_DATE_FORMAT);
    }

    /** 把 yyyy-MM-dd 的日期文本转为用户设置的日期格式，无法解析时原样返回 */
    public static String formatUserSettingFromString(String text) {
        try {
            return getUserSettingFormat().format(parseDate(text));
        } catch (ParseException e) {
            return text;
        }
    }

    /** 按 yyyy-MM-dd 格式化日期 */
    public static String formatDate(Date date) {
        return format(date, USER_DATE_FORMAT);
    }

    /** 按格式输出日期，日期为 null 时返回 null */
    public static String format(Date date, String pattern) {
        return date == null ? null : new SimpleDateFormat(pattern).format(date);
    }
}
