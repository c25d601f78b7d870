// Stand-in for the host platform's helper that builds the parameters of forms to show.
package kd.bos.form;

import kd.bos.list.ListShowParameter;

public class ShowFormHelper {

    /** The parameters of a list picker over the entity's rows, in lookup mode. */
    public static ListShowParameter createShowListForm(String entityNumber, boolean isMultiSelect) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId(entityNumber);
        parameter.setMultiSelect(isMultiSelect);
        parameter.setLookUp(true);
        return parameter;
    }
}
