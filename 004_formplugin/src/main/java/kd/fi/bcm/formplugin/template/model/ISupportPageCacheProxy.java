package kd.fi.bcm.formplugin.template.model;

/**
 * A page that may keep its large cached values through a page cache proxy.
 */
public interface ISupportPageCacheProxy {

    /**
     * True when this page keeps its cached values through the proxy.
     */
    boolean isOpenPageCacheProxy();
}
