package kd.hr.hbp.common.util;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * HR日期时间工具类
 */
public class HRDateTimeUtils {

    private HRDateTimeUtils() {
    }

    /** 按格式输出日期，日期为空时返回null */
    public static String format(Date date, String pattern) {
        return date == null ? null : new SimpleDateFormat(pattern).format(date);
    }
}
