/*
 * Wraps an extension field as a model column, marking it with the extension field type and taking
 * the field's number as its own.
 */
package kd.fi.bcm.business.extdata.model;

import kd.fi.bcm.common.enums.dimension.FieldTypeEnum;

/**
 * One extension field of an extension model.
 */
public class ExtFieldEntry extends FieldEntry {
    private static final long serialVersionUID = 1L;

    public ExtFieldEntry(ExtField extField) {
        put("fieldtype", FieldTypeEnum.EXT_FIELD.getType());
        put("extfield", extField);
        setNumber(extField.getNumber());
    }
}
