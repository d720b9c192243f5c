/*
 * Builds formatters from the user date format in HRDateTimeUtils, appending a time part and,
 * optionally, a time zone. Each call returns a new formatter.
 */
package kd.hr.hbp.common.util;

import java.text.SimpleDateFormat;
import java.util.TimeZone;

/**
 * 按用户设置的日期格式展示日期、时间，时间可按指定时区展示
 */
public class ReportTimeZoneUtil {

    private static final String TIME_PATTERN = " HH:mm:ss";

    private ReportTimeZoneUtil() {
    }

    /** 用户的日期格式 */
    public static SimpleDateFormat getUserDateFormat() {
        return HRDateTimeUtils.getUserSettingFormat();
    }

    /** 用户的日期时间格式，按服务器时区 */
    public static SimpleDateFormat getUserDateTimeFormat() {
        // With the yyyy-MM-dd user pattern this yields "yyyy-MM-dd HH:mm:ss"; the leading space in
        // TIME_PATTERN separates the date from the time.
        return new SimpleDateFormat(getUserDateFormat().toPattern() + TIME_PATTERN);
    }

    /** 用户的日期时间格式，按给定时区 */
    public static SimpleDateFormat getUserDateTimeFormat(TimeZone timeZone) {
        SimpleDateFormat format = getUserDateTimeFormat();
        format.setTimeZone(timeZone);
        return format;
    }
}
