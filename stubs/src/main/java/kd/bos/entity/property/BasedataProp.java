// Stand-in for the host platform's base data (reference) property.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class BasedataProp implements IDataEntityProperty {

    private final String name;
    private final String baseEntityId;

    /** A property not yet named, referring to no entity yet. */
    public BasedataProp() {
        this(null, null);
    }

    public BasedataProp(String name, String baseEntityId) {
        this.name = name;
        this.baseEntityId = baseEntityId;
    }

    @Override
    public String getName() {
        return name;
    }

    /** The column, "f" + name + "id". */
    @Override
    public String getAlias() {
        return "f" + name + "id";
    }

    /** The property of the referenced row shown for it: its name. */
    public String getDisplayProp() {
        return "name";
    }

    /** The entity the property refers to. */
    public String getBaseEntityId() {
        return baseEntityId;
    }
}
