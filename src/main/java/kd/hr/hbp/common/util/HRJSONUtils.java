package kd.hr.hbp.common.util;

import java.io.IOException;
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

    /** JSON对象字符串转为Map */
    public static <T> Map<String, T> convertJSONObjectToMap(String json) throws IOException {
        try {
            return JSON.parseObject(json, new TypeReference<Map<String, T>>() {
            });
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }
}
