/*
 * Indexes calculation lines both by line id and by template id, in insertion order. A line added
 * under an id already present replaces the earlier one in the id index but is still appended to
 * its template's list.
 */
package kd.fi.bcm.business.adjust.model;

import com.google.common.collect.Lists;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

public class CalcLinePool {
    private final Map<String, CalcLine> calcLine = new LinkedHashMap<>(16);
    private final Map<Long, List<CalcLine>> groupCalcLineMap = new LinkedHashMap<>(16);

    public void add(Long tmpId, CalcLine line) {
        calcLine.put(line.getLineStringId(), line);
        groupCalcLineMap.computeIfAbsent(tmpId, k -> Lists.newArrayList()).add(line);
    }

    public CalcLine searchById(String lineId) {
        return calcLine.get(lineId);
    }

    public List<CalcLine> searchByTmpId(Long tmpId) {
        // Returns null for a template id that was never added.
        return groupCalcLineMap.get(tmpId);
    }

    public void clear() {
        calcLine.clear();
    }

    public void forEach(Consumer<CalcLine> lineFunc) {
        calcLine.values().forEach(lineFunc);
    }

    public boolean isEmpty() {
        return calcLine.isEmpty();
    }
}
