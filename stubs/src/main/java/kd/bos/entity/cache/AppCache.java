/* Stand-in of the host platform (low-code business platform API): the members this project calls, plain and in memory. */
package kd.bos.entity.cache;

import java.util.HashMap;
import java.util.Map;

/** The caches of the applications by app id (a map each). */
public class AppCache implements IAppCache {
    private static final Map<String, AppCache> CACHES = new HashMap<>();
    private final Map<String, Object> values = new HashMap<>();

    public static synchronized IAppCache get(String appId) {
        return CACHES.computeIfAbsent(String.valueOf(appId), key -> new AppCache());
    }

    @Override
    public synchronized void put(String key, Object value) {
        values.put(key, value);
    }

    @Override
    public synchronized <T> T get(String key, Class<T> type) {
        return type.cast(values.get(key));
    }

    @Override
    public synchronized void remove(String key) {
        values.remove(key);
    }
}
