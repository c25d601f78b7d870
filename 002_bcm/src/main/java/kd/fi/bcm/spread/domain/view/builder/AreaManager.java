package kd.fi.bcm.spread.domain.view.builder;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import kd.fi.bcm.spread.domain.ColumnDimDomain;
import kd.fi.bcm.spread.domain.RowDimDomain;

/**
 * The data areas of a sheet in order, each with its row and column dimensions and, for an extension
 * data area, the columns (0-based) that show dimension members, by dimension number.
 */
public class AreaManager implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * PositionInfo does not override equals or hashCode, so every lookup here needs the very
     * instance that was added. The set keeps the order the areas were added in.
     */
    private final Set<PositionInfo> positionInfos = new LinkedHashSet<>(4);
    private final Map<PositionInfo, RowDimDomain> rowDomains = new HashMap<>(4);
    private final Map<PositionInfo, ColumnDimDomain> colDomains = new HashMap<>(4);
    private final Map<PositionInfo, Map<Integer, String>> extFloatDims = new HashMap<>(4);

    public Set<PositionInfo> getPostionInfoSet() {
        return positionInfos;
    }

    /**
     * Adds the area with its row and column dimensions (either may be null).
     */
    public void addPositionInfo(PositionInfo positionInfo, RowDimDomain rowDomain, ColumnDimDomain colDomain) {
        // Adding an area again keeps its first place in the order but replaces both of its
        // domains.
        positionInfos.add(positionInfo);
        rowDomains.put(positionInfo, rowDomain);
        colDomains.put(positionInfo, colDomain);
    }

    /**
     * The row dimensions of the area; null when it has none.
     */
    public RowDimDomain getRowDimDoman(PositionInfo positionInfo) {
        return rowDomains.get(positionInfo);
    }

    /**
     * The column dimensions of the area; null when it has none.
     */
    public ColumnDimDomain getColDimDomain(PositionInfo positionInfo) {
        return colDomains.get(positionInfo);
    }

    /**
     * The columns of an extension data area that show dimension members: column index -> dimension
     * number; empty for other areas.
     */
    public Map<Integer, String> getExtFloatDimInfo(PositionInfo positionInfo) {
        // The empty default is unmodifiable; add columns only through putExtFloatDim.
        return extFloatDims.getOrDefault(positionInfo, Collections.emptyMap());
    }

    public void putExtFloatDim(PositionInfo positionInfo, int col, String dimNumber) {
        // A second dimension for the same column replaces the first.
        extFloatDims.computeIfAbsent(positionInfo, p -> new HashMap<>(4)).put(col, dimNumber);
    }
}
