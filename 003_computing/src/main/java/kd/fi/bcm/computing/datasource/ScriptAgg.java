package kd.fi.bcm.computing.datasource;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.olap.common.CellSet;
import kd.bos.olap.dataSources.DimensionFilterItem;
import kd.bos.olap.dataSources.OlapConnection;
import kd.bos.olap.dataSources.SaveCommandInfo;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.computing.ScopeInfo;

/**
 * Aggregates the cube of a connection: every parent member of the named dimensions gets the sum
 * of its children, children whose aggregation operator is "-" counted negative, within the
 * scope's members of the other dimensions.
 */
public class ScriptAgg {

    /**
     * Only fmoney is read and written.
     */
    private static final String[] MEASURES = {"fmoney"};

    private final OlapConnection olapConnection;

    public ScriptAgg(OlapConnection olapConnection) {
        this.olapConnection = olapConnection;
    }

    public void agg(ScopeInfo scopeInfo, String... dimNumbers) {
        for (String dimNumber : dimNumbers) {
            // The aggregated dimension's own filter is dropped so that all of its leaves are read.
            // A null scope reads the whole cube.
            List<DimensionFilterItem> filters = scopeInfo == null ? new ArrayList<>() : scopeInfo.getFilters().stream()
                    .filter(f -> !dimNumber.equals(f.getName())).collect(Collectors.toList());
            CellSet cells = olapConnection.query(MEASURES, filters);
            // A dimension the cube does not have is skipped, and nothing is saved for it.
            int dimIndex = Arrays.asList(cells.getDimensions()).indexOf(dimNumber);
            if (dimIndex < 0) {
                continue;
            }
            // Only roots start the recursion below, so each subtree is visited once per group.
            Collection<IDNumberTreeNode> nodes = MemberReader.getAllNodeByDimNum(dimNumber, olapConnection.getCubeName());
            // Holds parent cells only; leaves are never rewritten.
            CellSet result = new CellSet(cells.getDimensions(), MEASURES);
            for (Map.Entry<List<String>, Map<String, BigDecimal>> group : byOtherMembers(cells, dimIndex).entrySet()) {
                String[] members = group.getKey().toArray(new String[0]);
                for (IDNumberTreeNode node : nodes) {
                    if (node.getParent() == null) {
                        sum(node, group.getValue(), members, dimIndex, result);
                    }
                }
            }
            // Each dimension's sums are saved before the next dimension is queried.
            olapConnection.save(new SaveCommandInfo(), result);
        }
    }

    /**
     * The values of the cells that share their members on every other dimension (the key, with
     * null for the aggregated dimension), by their member on the aggregated dimension.
     */
    private static Map<List<String>, Map<String, BigDecimal>> byOtherMembers(CellSet cells, int dimIndex) {
        Map<List<String>, Map<String, BigDecimal>> groups = new HashMap<>(16);
        for (String[] members : cells.getMembers()) {
            // Copied because members is also the cell key read just below.
            List<String> others = new ArrayList<>(Arrays.asList(members));
            // Cells that differ only on the aggregated dimension share a key: [A, Acc1, FY] and
            // [A, Acc2, FY] at index 1 both become [A, null, FY].
            others.set(dimIndex, null);
            Object value = cells.get(members, MEASURES[0]);
            groups.computeIfAbsent(others, k -> new HashMap<>(16))
                    .put(members[dimIndex], value instanceof BigDecimal ? (BigDecimal) value : new BigDecimal(value.toString()));
        }
        return groups;
    }

    /**
     * The value of the member in the group: a leaf's stored value, or a parent's sum of its
     * children, which is written to the result.
     */
    private static BigDecimal sum(IDNumberTreeNode node, Map<String, BigDecimal> values, String[] members, int dimIndex, CellSet result) {
        if (node.isLeaf()) {
            // A leaf missing from the group counts as 0. Stored parent values are never read,
            // since parents are recomputed from leaves.
            return values.getOrDefault(node.getNumber(), BigDecimal.ZERO);
        }
        BigDecimal total = BigDecimal.ZERO;
        for (IDNumberTreeNode child : node.getChildren()) {
            BigDecimal value = sum(child, values, members, dimIndex, result);
            // Children of 100 and 30, with the second marked "-", total 70. A "-" child that is
            // itself a parent subtracts its whole subtotal.
            total = "-".equals(child.getAggOprt()) ? total.subtract(value) : total.add(value);
        }
        // Cloned so the group's shared key array stays unchanged between cells.
        String[] cell = members.clone();
        cell[dimIndex] = node.getNumber();
        // Every parent is written, even one whose total is 0 because it has no leaves in the
        // group.
        result.set(cell, MEASURES[0], total);
        return total;
    }
}
