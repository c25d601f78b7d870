package kd.fi.bcm.business.adjust.model;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * What a linkage run found or made: the linkage adjustment of each source adjustment (0 when it
 * has none).
 */
public class LinkageDataCollector {

    /**
     * Keeps the sources in the order added. Adding a source again replaces its linkage id but
     * keeps its place.
     */
    private final Map<Long, Long> sourceId2LinkageIdMap = new LinkedHashMap<>(16);

    public void addLinkage(long sourceId, long linkageId) {
        sourceId2LinkageIdMap.put(sourceId, linkageId);
    }

    public Map<Long, Long> getSourceId2LinkageIdMap() {
        return sourceId2LinkageIdMap;
    }
}
