/*
 * Contract for an app-level key-value cache with typed reads, implemented by HRAppCache.
 */
package kd.hr.hbp.common.cache;

/**
 * HR应用级缓存
 */
public interface IHRAppCache {

    <T> T get(String key, Class<T> type);

    void put(String key, Object value);

    void remove(String key);
}
