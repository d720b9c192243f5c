/* Stand-in of the host platform (low-code business platform API): the members this project calls, plain and in memory. */
package kd.bos.algo;

/** How a data set is cached: its id and how long it lives (ms). */
public class CacheHint {
    private String cacheId;
    private long timeout;

    public String getCacheId() {
        return cacheId;
    }

    public void setCacheId(String cacheId) {
        this.cacheId = cacheId;
    }

    public long getTimeout() {
        return timeout;
    }

    public void setTimeout(long timeout) {
        this.timeout = timeout;
    }
}
