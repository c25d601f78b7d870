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
public class DynamicObjectType implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String name;
    private final Set<String> propertyNames = new LinkedHashSet<String>();

    public DynamicObjectType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /** The properties set so far on rows of this type. */
    public synchronized DataEntityPropertyCollection getProperties() {
        DataEntityPropertyCollection properties = new DataEntityPropertyCollection();
        for (String propertyName : propertyNames) {
            DynamicSimpleProperty property = new DynamicSimpleProperty();
            property.setName(propertyName);
            properties.add(property);
        }
        return properties;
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
