/*
 * Keeps one cell's dimension-to-member map and renders it as a key that does not depend on the
 * order the entries were put in, by walking a sorted TreeMap copy of the map.
 */
package kd.fi.bcm.business.chkcheck.model;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * 单元格的维度组合：维度编码 -> 成员编码。
 */
public class DimensionCombination extends LinkedHashMap<String, String> {

    private static final long serialVersionUID = 1L;

    /**
     * 组合串：按维度编码排序的“维度:成员”，以“|”连接，同一组合无论放入顺序都得到同一串。
     */
    public String getDimensionCombineStr() {
        StringBuilder str = new StringBuilder();
        // Example: putting Entity=A and then Account=B gives "Account:B|Entity:A", the same as
        // putting them in the other order; an empty map gives an empty string.
        for (Map.Entry<String, String> e : new TreeMap<>(this).entrySet()) {
            if (str.length() > 0) {
                str.append('|');
            }
            str.append(e.getKey()).append(':').append(e.getValue());
        }
        return str.toString();
    }
}
