package kd.fi.bcm.formplugin.model.transfer.core;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityType;
import kd.bos.entity.property.BasedataProp;

/**
 * Reads what the transfer needs from an entity's metadata.
 */
public class EntityPropertyParseHelper {

    /**
     * The reference properties of the entity, keyed as exported rows hold them: "<property>_id",
     * the referenced row's id.
     */
    public static Map<String, IDataEntityProperty> getReferComplexPropMap(EntityType entityType) {
        Map<String, IDataEntityProperty> props = new LinkedHashMap<>(16);
        for (IDataEntityProperty property : entityType.getProperties()) {
            // Only base-data reference properties are taken.
            if (property instanceof BasedataProp) {
                // For example, property "model" is looked up as "model_id". The LinkedHashMap
                // keeps metadata order.
                props.put(property.getName() + "_id", property);
            }
        }
        return props;
    }
}
