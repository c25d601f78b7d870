// Stand-in for the host platform's date-time property of an entity.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;

public class DateTimeProp extends DynamicSimpleProperty {
}
