package kd.hr.hbp.common.cache;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;

/**
 * HR页面缓存：在页面缓存中按 JSON 存取对象
 */
public class HRPageCache {

    private final IPageCache pageCache;

    public HRPageCache(IPageCache pageCache) {
        this.pageCache = pageCache;
    }

    public HRPageCache(IFormView view) {
        this(view.getPageCache());
    }

    /** 取缓存的对象，未缓存时返回 null */
    public <T> T get(String key, Class<T> type) {
        String json = pageCache.get(key);
        return json == null ? null : SerializationUtils.fromJsonString(json, type);
    }

    /** 以 JSON 缓存对象，null 移除该键 */
    public void put(String key, Object value) {
        pageCache.put(key, value == null ? null : SerializationUtils.toJsonString(value));
    }
}
