// Stand-in for the host platform's entity metadata (a main entity or one of its entries).
package kd.bos.entity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.entity.property.BasedataProp;

/**
 * There are no metadata files: the fields are those of the given rows (for a main entity the rows
 * stored for it), in the order first met. A field holding a row is a base data property of that
 * row's entity, a field holding rows is an entry. The table is "t_" + the entity name, an entry's
 * table "t_" + entity + "_" + entry name.
 */
public class EntityType extends DynamicObjectType {

    private final String alias;
    private final Map<String, IDataEntityProperty> fields = new LinkedHashMap<String, IDataEntityProperty>();
    private final Map<String, EntityType> entries = new LinkedHashMap<String, EntityType>();

    public EntityType(String name, String alias, Collection<DynamicObject> rows) {
        super(name);
        this.alias = alias;
        Map<String, List<DynamicObject>> entryRows = new LinkedHashMap<String, List<DynamicObject>>();
        for (DynamicObject row : rows) {
            for (Map.Entry<String, Object> value : row.getValues().entrySet()) {
                String field = value.getKey();
                Object v = value.getValue();
                if (v instanceof DynamicObjectCollection) {
                    List<DynamicObject> list = entryRows.get(field);
                    if (list == null) {
                        list = new ArrayList<DynamicObject>();
                        entryRows.put(field, list);
                    }
                    list.addAll((DynamicObjectCollection) v);
                } else if (v instanceof DynamicObject) {
                    fields.put(field, new BasedataProp(field, ((DynamicObject) v).getDataEntityType().getName()));
                } else if (v instanceof java.util.Date && !(fields.get(field) instanceof kd.bos.entity.property.DateTimeProp)) {
                    kd.bos.entity.property.DateTimeProp property = new kd.bos.entity.property.DateTimeProp();
                    property.setName(field);
                    fields.put(field, property);
                } else if (v instanceof java.math.BigDecimal && !(fields.get(field) instanceof kd.bos.entity.property.DecimalProp)) {
                    kd.bos.entity.property.DecimalProp property = new kd.bos.entity.property.DecimalProp();
                    property.setName(field);
                    fields.put(field, property);
                } else if (v instanceof java.math.BigInteger && !(fields.get(field) instanceof kd.bos.entity.property.BigIntProp)) {
                    kd.bos.entity.property.BigIntProp property = new kd.bos.entity.property.BigIntProp();
                    property.setName(field);
                    fields.put(field, property);
                } else if (!fields.containsKey(field)) {
                    DynamicSimpleProperty property = new DynamicSimpleProperty();
                    property.setName(field);
                    fields.put(field, property);
                }
            }
        }
        for (Map.Entry<String, List<DynamicObject>> entry : entryRows.entrySet()) {
            entries.put(entry.getKey(), new EntryType(entry.getKey(), alias + "_" + entry.getKey(), entry.getValue()));
        }
    }

    /** The table of the entity. */
    public String getAlias() {
        return alias;
    }

    /** The fields of the entity (entries not included), by name. */
    public Map<String, IDataEntityProperty> getAllFields() {
        return fields;
    }

    /** Adds a property to the type at runtime (a field the rows did not hold). */
    public void addProperty(IDataEntityProperty property) {
        fields.put(property.getName(), property);
    }

    /** The entries of the entity, by name. */
    public Map<String, EntityType> getAllEntities() {
        return entries;
    }

    @Override
    public DataEntityPropertyCollection getProperties() {
        DataEntityPropertyCollection properties = new DataEntityPropertyCollection();
        properties.addAll(fields.values());
        return properties;
    }
}
