/* Stand-in of the host platform (low-code business platform API): the members this project calls, plain and in memory. */
package kd.bos.dataentity.serialization;

import java.util.List;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.ObjectSerializer;
import com.alibaba.fastjson.serializer.SerializeConfig;

/** JSON text of objects and back, as the page cache keeps them. */
public class SerializationUtils {
    private static final SerializeConfig MILLIS_DATES = new SerializeConfig();

    static {
        MILLIS_DATES.put(java.sql.Date.class, (ObjectSerializer) (serializer, date, name, type, features) -> serializer.write(((java.util.Date) date).getTime()));
    }

    /** Dates, java.sql.Date too, are written as their milliseconds. */
    public static String toJsonString(Object value) {
        return JSON.toJSONString(value, MILLIS_DATES);
    }

    public static <T> T fromJsonString(String json, Class<T> type) {
        return JSON.parseObject(json, type);
    }

    public static <T> List<T> fromJsonStringToList(String json, Class<T> type) {
        return JSON.parseArray(json, type);
    }
}
