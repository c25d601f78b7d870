// Stand-in for the host platform's OLAP filter on one dimension: the dimension and the members it keeps.
package kd.bos.olap.dataSources;

import java.util.ArrayList;
import java.util.List;

public class DimensionFilterItem {

    private String name;
    private final List<String> values = new ArrayList<String>();

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<String> getValues() {
        return values;
    }

    /** True when the filter keeps that member; a filter without values keeps none. */
    public boolean accepts(String member) {
        return values.contains(member);
    }
}
