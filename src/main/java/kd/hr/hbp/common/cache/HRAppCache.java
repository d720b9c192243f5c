package kd.hr.hbp.common.cache;

import com.alibaba.fastjson.JSON;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * HR应用级缓存：按应用区分的键值缓存
 */
public class HRAppCache implements IHRAppCache {

    private static final Map<String, HRAppCache> APP_CACHES = new ConcurrentHashMap<>();

    private final Map<String, Object> values = new ConcurrentHashMap<>();

    /** 取应用的缓存，首次使用时创建 */
    public static IHRAppCache get(String appId) {
        return APP_CACHES.computeIfAbsent(appId, key -> new HRAppCache());
    }

    @Override
    public <T> T get(String key, Class<T> type) {
        Object value = values.get(key);
        // 文本形式缓存的值按 JSON 读成所要的类型
        return value instanceof String && type != String.class ? JSON.parseObject((String) value, type) : type.cast(value);
    }

    @Override
    public void put(String key, Object value) {
        values.put(key, value);
    }

    @Override
    public void remove(String key) {
        values.remove(key);
    }
}
