// Stand-in for the host platform's parameters a list (or list picker) is opened with.
package kd.bos.list;

import kd.bos.form.FormShowParameter;

public class ListShowParameter extends FormShowParameter {

    private ListFilterParameter listFilterParameter = new ListFilterParameter();
    private Object[] selectedRows;
    private boolean showUsed;

    /** Shows only the rows in use (enabled ones). */
    public void setShowUsed(boolean showUsed) {
        this.showUsed = showUsed;
    }

    /** The ids of the rows shown picked when the list opens. */
    public Object[] getSelectedRows() {
        return selectedRows;
    }

    public void setSelectedRows(Object[] selectedRows) {
        this.selectedRows = selectedRows;
    }

    private String billFormId;
    private boolean multiSelect;
    private boolean showTitle;
    private boolean lookUp;

    /** The form (entity) whose rows the list shows; the list opens as that form. */
    public String getBillFormId() {
        return billFormId;
    }

    public void setBillFormId(String billFormId) {
        this.billFormId = billFormId;
        setFormId(billFormId);
    }

    public boolean isMultiSelect() {
        return multiSelect;
    }

    public void setMultiSelect(boolean multiSelect) {
        this.multiSelect = multiSelect;
    }

    public boolean isShowTitle() {
        return showTitle;
    }

    public void setShowTitle(boolean showTitle) {
        this.showTitle = showTitle;
    }

    /** Whether the list opens to pick rows (look up) rather than to browse them. */
    public boolean isLookUp() {
        return lookUp;
    }

    public void setLookUp(boolean lookUp) {
        this.lookUp = lookUp;
    }

    public ListFilterParameter getListFilterParameter() {
        return listFilterParameter;
    }

    public void setListFilterParameter(ListFilterParameter listFilterParameter) {
        this.listFilterParameter = listFilterParameter;
    }
}
