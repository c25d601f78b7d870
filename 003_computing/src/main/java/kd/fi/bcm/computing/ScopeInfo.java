package kd.fi.bcm.computing;

import java.util.ArrayList;
import java.util.List;

import kd.bos.olap.dataSources.DimensionFilterItem;
import kd.bos.script.annotations.KSObject;

/**
 * The cells a rule works on: for each dimension named, the members it keeps.
 */
@KSObject
public class ScopeInfo {

    private final List<DimensionFilterItem> filters;

    public ScopeInfo(List<DimensionFilterItem> filters) {
        // Null becomes an empty list, so getFilters never returns null. A given list is kept as
        // is, and changes to it show here.
        this.filters = filters == null ? new ArrayList<>() : filters;
    }

    public List<DimensionFilterItem> getFilters() {
        return filters;
    }
}
