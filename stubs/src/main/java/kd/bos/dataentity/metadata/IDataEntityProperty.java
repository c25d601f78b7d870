// Stand-in for the host platform's property metadata of an entity type.
package kd.bos.dataentity.metadata;

public interface IDataEntityProperty {

    String getName();

    /** The column the property is stored in. */
    String getAlias();
}
