// Stand-in for the host platform's OLAP piecewise formula: in the cells of a data scope a member aggregates the
// given factors instead of its own; the highest priority wins.
package kd.bos.olap.dataSources;

import java.util.ArrayList;
import java.util.List;

public class PiecewisePairMetadataItem extends MetadataItem {

    private int priority;
    private String scopeName;
    private final List<AggFactorMetadataItem> factors = new ArrayList<AggFactorMetadataItem>();

    public PiecewisePairMetadataItem(String name) {
        super(name);
    }

    public static PiecewisePairMetadataItem create(String name, int priority, String scopeName) {
        PiecewisePairMetadataItem item = new PiecewisePairMetadataItem(name);
        item.priority = priority;
        item.scopeName = scopeName;
        return item;
    }

    public void addFactor(String number, AggOperators operator) {
        factors.add(new AggFactorMetadataItem(number, operator));
    }

    public int getPriority() {
        return priority;
    }

    public String getScopeName() {
        return scopeName;
    }

    public List<AggFactorMetadataItem> getFactors() {
        return factors;
    }
}
