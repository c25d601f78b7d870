/*
 * Serializable value holder that pairs a flag, telling whether the range was defined by the user,
 * with the range items as tuples of a Long, a String and an Integer.
 */
package kd.fi.bcm.business.adjust.model.export;

import java.io.Serializable;
import java.util.List;

import kd.fi.bcm.common.Tuple;

public class QueryOrgRange implements Serializable {
    private static final long serialVersionUID = -6283249623288042220L;
    //是否为用户自定义
    private boolean isCustom;

    //实际集合组织范围
    private List<Tuple<Long, String, Integer>> rangeItems;

    /**
     * Keeps the given list reference as is, so later changes the caller makes to that list show up
     * here.
     */
    public QueryOrgRange(boolean isCustom, List<Tuple<Long, String, Integer>> rangeItems) {
        this.isCustom = isCustom;
        this.rangeItems = rangeItems;
    }

    public boolean isCustom() {
        return isCustom;
    }

    public void setCustom(boolean custom) {
        isCustom = custom;
    }

    public List<Tuple<Long, String, Integer>> getRangeItems() {
        return rangeItems;
    }

    public void setRangeItems(List<Tuple<Long, String, Integer>> rangeItems) {
        this.rangeItems = rangeItems;
    }
}
