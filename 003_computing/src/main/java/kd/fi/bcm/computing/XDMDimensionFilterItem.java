package kd.fi.bcm.computing;

import java.util.ArrayList;
import java.util.List;

/**
 * A condition on one field or dimension of extension data: the name, how it compares ("in",
 * "like", ">", "<", "is null", "is not null") and the values it compares with.
 */
public class XDMDimensionFilterItem {

    private String name;
    private String condition;
    private final List<Object> values = new ArrayList<>(4);

    public XDMDimensionFilterItem() {
    }

    /**
     * The values are copied, so later changes to the caller's list do not reach this item.
     */
    public XDMDimensionFilterItem(String name, String condition, List<?> values) {
        this.name = name;
        this.condition = condition;
        this.values.addAll(values);
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCondition() {
        return condition;
    }

    public void setCondition(String condition) {
        this.condition = condition;
    }

    /**
     * A live list; create() adds to it directly.
     */
    public List<Object> getValues() {
        return values;
    }

    /**
     * Replaces the contents with a copy of the given values.
     */
    public void setValues(List<?> values) {
        this.values.clear();
        this.values.addAll(values);
    }

    @Override
    public String toString() {
        // e.g. "Account in [A1, A2]".
        return name + " " + condition + " " + values;
    }
}
