/*
 * Wraps fastjson calls and turns its unchecked JSONException into a checked IOException that keeps
 * the original as its cause, so every conversion failure surfaces as one exception type.
 */
package kd.hr.hbp.common.util;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.TypeReference;

/**
 * HR JSON工具类
 */
public class HRJSONUtils {

    private HRJSONUtils() {
    }

    /** 对象转为JSON字符串 */
    public static String toString(Object obj) throws IOException {
        try {
            return JSON.toJSONString(obj);
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    /** JSON字符串转为对象 */
    public static <T> T cast(String json, Class<T> clazz) throws IOException {
        try {
            return JSON.parseObject(json, clazz);
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    /** JSON数组字符串转为元素类型的集合 */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static <T> T cast(String json, Class<T> collectionClass, Class<?> elementClass) throws IOException {
        // Only the element class drives parsing. The result is the List from parseArray, cast
        // unchecked to T, so T has to be a type that a List can be assigned to.
        try {
            return (T) (List) JSON.parseArray(json, elementClass);
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    /** JSON对象字符串转为Map */
    public static <T> Map<String, T> convertJSONObjectToMap(String json) throws IOException {
        try {
            // The anonymous TypeReference subclass passes the full generic Map type to fastjson,
            // rather than a raw class.
            return JSON.parseObject(json, new TypeReference<Map<String, T>>() {
            });
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }
}
