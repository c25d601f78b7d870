package kd.fi.bcm.business.extdata.sql;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.fi.bcm.spread.domain.view.builder.PositionInfo;

import kd.fi.bcm.spread.domain.view.builder.extend.SortInfo;

/**
 * The sorting an extension data query asks for, field by field.
 */
public class EDSortInfo {

    /**
     * Empty by default, never null until a setter replaces it. The setter holds the caller's list.
     */
    private List<SortInfo> sortInfos = new ArrayList<>(4);
    /**
     * Empty by default. The map given to setShowType is held, not copied.
     */
    private Map<String, PositionInfo.FloatMemDisplayPattern> showType = new HashMap<>(4);
    private long cslschemeId;
    private String topField;
    /**
     * Read together with topField. The default is 0.
     */
    private int topCount;

    public List<SortInfo> getSortInfos() {
        return sortInfos;
    }

    public void setSortInfos(List<SortInfo> sortInfos) {
        this.sortInfos = sortInfos;
    }

    /**
     * Field number -> how its members are shown, which is what they sort by.
     */
    public Map<String, PositionInfo.FloatMemDisplayPattern> getShowType() {
        return showType;
    }

    public void setShowType(Map<String, PositionInfo.FloatMemDisplayPattern> showType) {
        this.showType = showType;
    }

    /**
     * The consolidation scheme whose member order org sorting uses; 0 for the model's order.
     */
    public long getCslschemeId() {
        return cslschemeId;
    }

    public void setCslschemeId(long cslschemeId) {
        this.cslschemeId = cslschemeId;
    }

    /**
     * Keep only the topCount rows with the largest topField; null for all rows.
     */
    public String getTopField() {
        return topField;
    }

    public void setTopField(String topField) {
        this.topField = topField;
    }

    public int getTopCount() {
        return topCount;
    }

    public void setTopCount(int topCount) {
        this.topCount = topCount;
    }
}
