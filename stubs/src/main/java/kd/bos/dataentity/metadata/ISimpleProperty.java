// Stand-in for the host platform's simple (non-reference) property metadata.
package kd.bos.dataentity.metadata;

public interface ISimpleProperty extends IDataEntityProperty {

    /** Sets the property's value on the row. */
    void setValueFast(Object dataEntity, Object value);
}
