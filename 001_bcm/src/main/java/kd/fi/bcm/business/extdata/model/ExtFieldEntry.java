package kd.fi.bcm.business.extdata.model;

import kd.fi.bcm.business.template.model.DynaEntityObject;

/**
 * One extension field of an extension model.
 */
public class ExtFieldEntry extends DynaEntityObject {

    private static final long serialVersionUID = 1L;

    public ExtFieldEntry(ExtField extField) {
        put("extfield", extField);
    }

    public ExtField getExtField() {
        return get("extfield");
    }
}
