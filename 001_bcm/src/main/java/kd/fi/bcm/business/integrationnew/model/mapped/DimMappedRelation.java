package kd.fi.bcm.business.integrationnew.model.mapped;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * How the combined mappings of a scheme relate source fields to target dimensions: every source
 * field they name (the multi-dimension pair) and, for a source that takes the target member of a
 * row, the target dimension it fills (a single pair).
 */
public class DimMappedRelation {

    private final MultiDimRelationPair multiDimRelationPair = new MultiDimRelationPair();
    private final Map<Long, SingleDimRelationPair> singlePairs = new HashMap<>(8);

    public void addSource(MappedDimItem source) {
        // Keyed by id: a second source with the same id replaces the value but keeps the first
        // one's place in iteration order.
        multiDimRelationPair.sourceDimMap.put(source.getId(), source);
    }

    public void addSinglePair(MappedDimItem source, MappedDimItem target) {
        addSource(source);
        // The target gets no default members. A later pair for the same source id replaces the
        // earlier one.
        singlePairs.put(source.getId(), new SingleDimRelationPair(new MappedDimDefault(target)));
    }

    /**
     * The target the source fills, null when it fills none.
     */
    public SingleDimRelationPair getSingeDimRelationByDimId(long srcDimId) {
        return singlePairs.get(srcDimId);
    }

    public MultiDimRelationPair getMultiDimRelaionPair() {
        return multiDimRelationPair;
    }

    public static class SingleDimRelationPair {
        private final MappedDimDefault targetDimItem;

        SingleDimRelationPair(MappedDimDefault targetDimItem) {
            this.targetDimItem = targetDimItem;
        }

        public MappedDimDefault getTargetDimItem() {
            return targetDimItem;
        }
    }

    public static class MultiDimRelationPair {
        private final Map<Long, MappedDimItem> sourceDimMap = new LinkedHashMap<>(8);

        public Map<Long, MappedDimItem> getSourceDimMap() {
            // This is the live map, so changes made through it change the relation.
            return sourceDimMap;
        }
    }
}
