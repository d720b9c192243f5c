/* Stand-in of the host platform (low-code business platform API): the members this project calls, plain and in memory. */
package kd.bos.dataentity.serialization;

import com.alibaba.fastjson.JSON;

/** Writes an object as text (JSON here). */
public class DataEntitySerializer {
    public static String serializerToString(Object value, boolean serializeComplexProperty, boolean isLocaleValueFull) {
        return JSON.toJSONString(value);
    }
}
