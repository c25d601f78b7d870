package kd.fi.bcm.computing.model;

import java.util.ArrayList;
import java.util.List;

/**
 * One condition of a when(...) filter on a source column: "s.col = value" (condition "=", one
 * value) or "s.col.in(a,b)" (condition "in", a value list).
 */
public class NormalFilterItem {

    private final String col;
    private final String condition;
    /**
     * Nothing here ties value or values to the condition. The caller fills value for "=" and
     * values for "in", and the other stays null or empty.
     */
    private String value;
    private final List<String> values = new ArrayList<>(4);

    public NormalFilterItem(String col, String condition) {
        this.col = col;
        this.condition = condition;
    }

    public String getCol() {
        return col;
    }

    public String getCondition() {
        return condition;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public List<String> getValues() {
        return values;
    }

    /**
     * Order and duplicates are kept as added.
     */
    public void addValue(String value) {
        values.add(value);
    }
}
