package kd.fi.bcm.business.integration.di.model;

import java.util.ArrayList;
import java.util.List;

/**
 * The source conditions of one mapping onto a target member; a source row meets it when it meets
 * any of its cells.
 */
public class DimMappingFilter {

    /**
     * Starts empty and is filled by callers through the getter.
     */
    private final List<CellFilterInfo> cellInfo = new ArrayList<>();

    public List<CellFilterInfo> getCellInfo() {
        return cellInfo;
    }
}
