// Stand-in for the host platform's combo (drop-down) property of an entity: stored values and their names.
package kd.bos.entity.property;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.entity.ValueMapItem;

public class ComboProp extends DynamicSimpleProperty {

    private final List<ValueMapItem> comboItems = new ArrayList<ValueMapItem>();

    public List<ValueMapItem> getComboItems() {
        return comboItems;
    }
}
