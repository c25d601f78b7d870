// Stand-in for the host platform's local cache settings (entry timeout and item limit).
package kd.bos.cache;

public class CacheConfigInfo {

    /** Seconds an entry lives; 0 or less keeps entries until removed. */
    private int timeout;
    /** Most entries kept; 0 or less means no limit. */
    private int maxItemSize;

    public int getTimeout() {
        return timeout;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public int getMaxItemSize() {
        return maxItemSize;
    }

    public void setMaxItemSize(int maxItemSize) {
        this.maxItemSize = maxItemSize;
    }
}
