/*
 * Adapts the platform's per-app IAppCache to IHRAppCache. get converts text values into the
 * requested type with fastjson, while put and remove pass straight through, so put stores the
 * value as given without serializing it.
 */
package kd.hr.hbp.common.cache;

import com.alibaba.fastjson.JSON;

import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;

/**
 * HR应用级缓存：按应用区分的键值缓存，存于平台的应用缓存
 */
public class HRAppCache implements IHRAppCache {

    private final IAppCache appCache;

    private HRAppCache(IAppCache appCache) {
        this.appCache = appCache;
    }

    /** 取应用的缓存 */
    public static IHRAppCache get(String appId) {
        // Each call creates a new wrapper around the platform cache of the given app id.
        return new HRAppCache(AppCache.get(appId));
    }

    @Override
    public <T> T get(String key, Class<T> type) {
        // The value is read as Object so both stored text and stored objects can be handled. A
        // non-text value of another type makes type.cast throw ClassCastException.
        Object value = appCache.get(key, Object.class);
        // 文本形式缓存的值按 JSON 读成所要的类型
        return value instanceof String && type != String.class ? JSON.parseObject((String) value, type) : type.cast(value);
    }

    @Override
    public void put(String key, Object value) {
        appCache.put(key, value);
    }

    @Override
    public void remove(String key) {
        appCache.remove(key);
    }
}
