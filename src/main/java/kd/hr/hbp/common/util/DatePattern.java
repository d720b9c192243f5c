/*
 * Constant-only class; the private constructor keeps it from being instantiated.
 */
package kd.hr.hbp.common.util;

/**
 * 日期格式
 */
public class DatePattern {

    public static final String YYYY_MM_DD = "yyyy-MM-dd";

    public static final String YYYY_MM_DD_HH_MM_SS = "yyyy-MM-dd HH:mm:ss";

    private DatePattern() {
    }
}
