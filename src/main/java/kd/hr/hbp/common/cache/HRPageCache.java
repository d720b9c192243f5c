/*
 * Stores objects in a page cache as JSON text and reads them back into the type the caller names.
 * It can be built from an IPageCache or from a form view's page cache.
 */
package kd.hr.hbp.common.cache;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;

/**
 * 页面缓存：对象以JSON文本存入页面缓存，按给定类型取回
 */
public class HRPageCache {

    private final IPageCache pageCache;

    public HRPageCache(IPageCache pageCache) {
        this.pageCache = pageCache;
    }

    public HRPageCache(IFormView view) {
        this(view.getPageCache());
    }

    /** 取回缓存对象，无缓存时为null */
    public <T> T get(String key, Class<T> type) {
        String json = pageCache.get(key);
        // The requested type must be compatible with the JSON that was stored under the key.
        return json == null ? null : SerializationUtils.fromJsonString(json, type);
    }

    /** 以 JSON 缓存对象，null 移除该键 */
    public void put(String key, Object value) {
        pageCache.put(key, value == null ? null : SerializationUtils.toJsonString(value));
    }

    public void remove(String key) {
        pageCache.remove(key);
    }
}
