package kd.fi.bcm.business.extdata.model;

import kd.fi.bcm.business.template.model.DynaEntityObject;

/**
 * An extension field (a member of an extension group in bcm_structofextend).
 */
public class ExtField extends DynaEntityObject {

    private static final long serialVersionUID = 1L;

    public ExtField() {
        setDataEntityNumber("bcm_structofextend");
    }
}
