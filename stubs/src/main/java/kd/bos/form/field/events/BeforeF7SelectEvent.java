// Stand-in for the host platform's event raised before a base data field opens its picker (F7).
package kd.bos.form.field.events;

import java.util.EventObject;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.form.FormShowParameter;

public class BeforeF7SelectEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    private final DynamicSimpleProperty property = new DynamicSimpleProperty();
    private final int row;
    private final FormShowParameter formShowParameter;
    private boolean cancel;
    private final java.util.List<kd.bos.orm.query.QFilter> customQFilters = new java.util.ArrayList<kd.bos.orm.query.QFilter>();

    /** The field with the key (the source is its control) is about to open the picker form. */
    public BeforeF7SelectEvent(Object source, String fieldKey, int row, FormShowParameter formShowParameter) {
        super(source);
        this.property.setName(fieldKey);
        this.row = row;
        this.formShowParameter = formShowParameter;
    }

    public IDataEntityProperty getProperty() {
        return property;
    }

    /** The entry row of the field, -1 for a field of the form's data row. */
    public int getRow() {
        return row;
    }

    /** The picker form's parameter; the host opens the picker with it unless cancelled. */
    public FormShowParameter getFormShowParameter() {
        return formShowParameter;
    }

    /** Adds a filter the host applies to the picker's list. */
    public void addCustomQFilter(kd.bos.orm.query.QFilter filter) {
        customQFilters.add(filter);
    }

    /** Filters the plug-in adds; the host applies them to the picker's list. */
    public java.util.List<kd.bos.orm.query.QFilter> getCustomQFilters() {
        return customQFilters;
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
