// Stand-in for the host platform's OLAP data scope: the cells its white items take in.
package kd.bos.olap.dataSources;

import java.util.ArrayList;
import java.util.List;

public class BlackWhiteScopeItem extends MetadataItem {

    private final List<DiscretePointScopeItem> whiteList = new ArrayList<DiscretePointScopeItem>();

    public BlackWhiteScopeItem(String name) {
        super(name);
    }

    public List<DiscretePointScopeItem> getWhiteList() {
        return whiteList;
    }
}
