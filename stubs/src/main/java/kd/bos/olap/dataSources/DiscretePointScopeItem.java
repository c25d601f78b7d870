// Stand-in for the host platform's OLAP discrete point scope: single points, each a comma-separated member per dimension.
package kd.bos.olap.dataSources;

import java.util.ArrayList;
import java.util.List;

public class DiscretePointScopeItem extends MetadataItem {

    private final String[] dimensions;
    private final List<String> points = new ArrayList<String>();

    private DiscretePointScopeItem(String name, String[] dimensions) {
        super(name);
        this.dimensions = dimensions;
    }

    public static DiscretePointScopeItem create(String name, String[] dimensions) {
        return new DiscretePointScopeItem(name, dimensions);
    }

    /** Points to add to an existing item. */
    public static DiscretePointScopeItem create(String[] dimensions) {
        return new DiscretePointScopeItem(null, dimensions);
    }

    public void add(String point) {
        points.add(point);
    }

    public String[] getDimensions() {
        return dimensions;
    }

    public List<String> getPoints() {
        return points;
    }
}
