// Stand-in for the host platform's decimal property of an entity.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;

public class DecimalProp extends DynamicSimpleProperty {
}
