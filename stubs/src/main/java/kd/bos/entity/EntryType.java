// Stand-in for the host platform's metadata of an entry (the type of the rows an entity's entry holds).
package kd.bos.entity;

import java.util.Collection;

import kd.bos.dataentity.entity.DynamicObject;

/** An entry's fields are those of its rows, as for any entity type. */
public class EntryType extends EntityType {

    public EntryType(String name, String alias, Collection<DynamicObject> rows) {
        super(name, alias, rows);
    }
}
