/* Stand-in of the host platform (low-code business platform API): the members this project calls, plain and in memory. */
package kd.bos.mvc.cache;

import java.util.HashMap;
import java.util.Map;

import kd.bos.form.IPageCache;

/** The page cache of a page id; every instance for the same page id sees the same entries; null removes a key. */
public class PageCache implements IPageCache {
    private static final Map<String, Map<String, String>> PAGES = new HashMap<>();
    private final Map<String, String> entries;

    public PageCache(String pageId) {
        entries = PAGES.computeIfAbsent(pageId, k -> new HashMap<>());
    }

    @Override
    public String get(String key) {
        return entries.get(key);
    }

    @Override
    public void put(String key, String value) {
        if (value == null) {
            entries.remove(key);
        } else {
            entries.put(key, value);
        }
    }

    @Override
    public void remove(String key) {
        entries.remove(key);
    }
}
