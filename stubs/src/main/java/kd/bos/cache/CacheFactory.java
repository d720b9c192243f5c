/* Stand-in of the host platform (low-code business platform API): the members this project calls, plain and in memory. */
package kd.bos.cache;

/** The host's caches. */
public class CacheFactory {
    private static final CacheFactory COMMON = new CacheFactory();

    public static CacheFactory getCommonCacheFactory() {
        return COMMON;
    }

    private final java.util.Map<String, DistributeSessionlessCache> sessionless = new java.util.concurrent.ConcurrentHashMap<>();

    public DistributeSessionlessCache getDistributeSessionlessCache(String name) {
        return sessionless.computeIfAbsent(name, key -> new DistributeSessionlessCache());
    }

    public TempFileCache getTempFileCache() {
        return new TempFileCache();
    }
}
