package kd.fi.bcm.business.extdata.model;

import kd.fi.bcm.business.template.model.DynaEntityObject;

/**
 * An extension field (a member of an extension group in bcm_structofextend).
 */
public class ExtField extends DynaEntityObject {

    private static final long serialVersionUID = 1L;

    /**
     * Binds the field to the bcm_structofextend entity.
     */
    public ExtField() {
        setDataEntityNumber("bcm_structofextend");
    }

    /**
     * The stored column of the field (numext1, textext2, dateext1, ...).
     */
    public String getMapped() {
        return get("fieldmapped");
    }

    /**
     * A DataTypeEnum oIndex.
     */
    public String getDataType() {
        return get("datatype");
    }

    /**
     * The id of the field's enum item; 0 when none.
     */
    public long getEnumItemId() {
        // Returns 0 when the key was never set.
        return get("enumitemid", 0L);
    }
}
