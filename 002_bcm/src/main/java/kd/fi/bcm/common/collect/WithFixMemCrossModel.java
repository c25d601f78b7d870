package kd.fi.bcm.common.collect;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

/**
 * Member combinations of a query: fixed members (dimension -> member) shared by every combination,
 * and rows of cross members, one member per cross dimension in the order of the cross dimensions.
 */
public class WithFixMemCrossModel implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Map<String, String> fixDims = new LinkedHashMap<>(16);

    /**
     * Not final: setCrossDims keeps the caller's list itself. Every cross row needs at least as
     * many members as this list, in the same order.
     */
    private List<String> crossDims = new ArrayList<>(8);

    private final List<List<String>> crosses = new ArrayList<>(16);

    public void addFixDimension(String dim, String member) {
        fixDims.put(dim, member);
    }

    public Map<String, String> getFixDims() {
        return fixDims;
    }

    public void setCrossDims(List<String> crossDims) {
        this.crossDims = crossDims;
    }

    public List<String> getCrossDims() {
        return crossDims;
    }

    public void addCross(List<String> cross) {
        crosses.add(cross);
    }

    /**
     * The number of cross rows.
     */
    public int size() {
        return crosses.size();
    }

    /**
     * The combination of one cross row: the fixed members plus that row's cross members.
     */
    public Map<String, String> get(int index) {
        // A fresh map on each call, so changes to it leave the fixed members alone. A cross
        // dimension that is also fixed is overwritten by the row's member.
        Map<String, String> comb = new HashMap<>(fixDims);
        List<String> cross = crosses.get(index);
        for (int i = 0; i < crossDims.size(); i++) {
            // A row shorter than crossDims throws IndexOutOfBoundsException here.
            comb.put(crossDims.get(i), cross.get(i));
        }
        return comb;
    }

    public void iterateCrossDims(Consumer<Map<String, String>> consumer) {
        for (int i = 0; i < crosses.size(); i++) {
            consumer.accept(get(i));
        }
    }

    /**
     * The members of a dimension: its fixed member, or its member in each cross row.
     */
    public List<String> getDimMembers(String dim) {
        List<String> members = new ArrayList<>(16);
        // A fixed dimension gives one member however many rows there are; a dimension that is
        // neither fixed nor crossed gives an empty list.
        if (fixDims.containsKey(dim)) {
            members.add(fixDims.get(dim));
            return members;
        }
        int index = crossDims.indexOf(dim);
        if (index >= 0) {
            for (List<String> cross : crosses) {
                members.add(cross.get(index));
            }
        }
        return members;
    }
}
