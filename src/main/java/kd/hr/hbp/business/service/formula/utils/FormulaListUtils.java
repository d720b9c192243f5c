/*
 * Joins strings in sorted order, so collections with the same elements give the same text whatever
 * their iteration order; a null collection gives an empty string.
 */
package kd.hr.hbp.business.service.formula.utils;

import java.util.Collection;
import java.util.stream.Collectors;

/**
 * 集合工具
 */
public class FormulaListUtils {

    private FormulaListUtils() {
    }

    /** 按分隔符拼接，按值排序使结果稳定；空集合为空串 */
    public static String join(Collection<String> values, String separator) {
        return values == null ? "" : values.stream().sorted().collect(Collectors.joining(separator));
    }
}
