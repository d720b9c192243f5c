/*
 * Converts id values read from maps or lists into Long through one shared parser that accepts
 * numbers and numeric text and treats null or blank values as absent. Callers reach a single eager
 * instance through getInstance, and the class keeps no mutable state.
 */
package kd.hr.hbp.business.application.impl.common;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** 把参数中各种形式的 id（Long、Integer、数字字符串）解析为 Long */
public class HRLongValueParseService {
    private static final HRLongValueParseService SERVICE = new HRLongValueParseService();

    private HRLongValueParseService() {
    }

    public static HRLongValueParseService getInstance() {
        return SERVICE;
    }

    /** 取 map 中 key 的值转为 Long；没有值或为空串时返回 null */
    public Long getLongValueFromMap(Map<String, Object> map, String key) {
        return map == null ? null : parseLong(map.get(key));
    }

    /** 逐个转为 Long，空值跳过 */
    public List<Long> parseLongForList(List<Object> values) {
        List<Long> result = new ArrayList<>();
        if (values != null) {
            for (Object value : values) {
                Long id = parseLong(value);
                if (id != null) {
                    result.add(id);
                }
            }
        }
        return result;
    }

    private static Long parseLong(Object value) {
        if (value == null || value.toString().trim().isEmpty()) {
            return null;
        }
        // Numbers are narrowed with longValue, so a Double 3.9 gives 3. Other values are parsed
        // from their trimmed text, so " 42 " gives 42. Text such as "abc" or "1.5" makes
        // Long.valueOf throw NumberFormatException, and that exception ends parseLongForList as
        // well.
        return value instanceof Number ? ((Number) value).longValue() : Long.valueOf(value.toString().trim());
    }
}
