package kd.fi.bcm.business.extdata.model;

import kd.fi.bcm.business.scheme.Dimension;
import kd.fi.bcm.common.enums.dimension.FieldTypeEnum;

/**
 * One dimension that the rows of an extension model carry.
 */
public class DimFieldEntry extends FieldEntry {
    private static final long serialVersionUID = 1L;

    /**
     * The number is taken from the dimension; fieldtype marks the entry as a dimension column.
     */
    public DimFieldEntry(Dimension dimension) {
        put("fieldtype", FieldTypeEnum.DIM_FIELD.getType());
        put("dimension", dimension);
        setNumber(dimension.getNumber());
    }
}
