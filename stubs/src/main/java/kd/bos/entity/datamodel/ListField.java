// Stand-in for the host platform's list field description.
package kd.bos.entity.datamodel;

import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;

public class ListField {

    private final String key;
    private String listFieldKey;
    private String fieldName;
    private DynamicSimpleProperty fieldProp;

    public ListField(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    public String getListFieldKey() {
        return listFieldKey;
    }

    public void setListFieldKey(String listFieldKey) {
        this.listFieldKey = listFieldKey;
    }

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public DynamicSimpleProperty getFieldProp() {
        return fieldProp;
    }

    public void setFieldProp(DynamicSimpleProperty fieldProp) {
        this.fieldProp = fieldProp;
    }
}
