// Stand-in for the host platform's entity type of a data row: its name and the properties its rows hold.
package kd.bos.dataentity.metadata.dynamicobject;

import java.io.Serializable;
import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

/**
 * There is no metadata here: the type learns its property names from the values set on the rows
 * that share it (in the order first set).
 */
public class DynamicObjectType implements kd.bos.dataentity.metadata.IDataEntityType, Serializable {

    private static final long serialVersionUID = 1L;

    private final String name;
    private final Set<String> propertyNames = new LinkedHashSet<String>();
    private kd.bos.dataentity.entity.LocaleString displayName;

    public DynamicObjectType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /** The entity's display name, or null when the metadata names none. */
    public kd.bos.dataentity.entity.LocaleString getDisplayName() {
        return displayName;
    }

    public void setDisplayName(kd.bos.dataentity.entity.LocaleString displayName) {
        this.displayName = displayName;
    }

    /** The properties set so far on rows of this type. */
    @Override
    public synchronized DataEntityPropertyCollection getProperties() {
        DataEntityPropertyCollection properties = new DataEntityPropertyCollection();
        for (String propertyName : propertyNames) {
            DynamicSimpleProperty property = new DynamicSimpleProperty();
            property.setName(propertyName);
            properties.add(property);
        }
        return properties;
    }

    /** The primary key property: "id", a long. */
    public kd.bos.dataentity.metadata.ISimpleProperty getPrimaryKey() {
        DynamicSimpleProperty pk = new kd.bos.entity.property.LongProp();
        pk.setName("id");
        return pk;
    }

    /**
     * The property of that name. The type learns its properties from its rows, so a name no row holds yet
     * is a plain property too (rows are maps).
     */
    public DynamicProperty getProperty(String propertyName) {
        kd.bos.dataentity.metadata.IDataEntityProperty property = getProperties().get(propertyName);
        if (property instanceof DynamicProperty) {
            return (DynamicProperty) property;
        }
        // An unknown name still gives a property here, unlike the host, which returns null for a
        // name its metadata lacks.
        DynamicSimpleProperty plain = new DynamicSimpleProperty();
        plain.setName(propertyName);
        return plain;
    }

    /** Called when a row of this type gets a value. */
    public synchronized void registerProperty(String propertyName) {
        propertyNames.add(propertyName);
    }

    @Override
    public String toString() {
        return "DynamicObjectType(" + name + ")";
    }
}
