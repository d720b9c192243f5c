package kd.hr.hbp.common.cache;

import com.alibaba.fastjson.JSON;

import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;

/**
 * 页面缓存：对象以JSON文本存入页面缓存，按给定类型取回
 */
public class HRPageCache {

    private final IPageCache pageCache;

    public HRPageCache(IFormView view) {
        this.pageCache = view.getPageCache();
    }

    public HRPageCache(IPageCache pageCache) {
        this.pageCache = pageCache;
    }

    /** 取回缓存对象，无缓存时为null */
    public <T> T get(String key, Class<T> type) {
        String value = pageCache.get(key);
        return value == null ? null : JSON.parseObject(value, type);
    }

    public void put(String key, Object value) {
        pageCache.put(key, JSON.toJSONString(value));
    }

    public void remove(String key) {
        pageCache.remove(key);
    }
}
