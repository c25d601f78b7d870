package kd.fi.bcm.business.extdata.model;

import kd.fi.bcm.business.scheme.Dimension;
import kd.fi.bcm.business.template.model.DynaEntityObject;

/**
 * One column of an extension model: a dimension its rows carry (DimFieldEntry) or an extension
 * field (ExtFieldEntry), with whether the column is required and part of the row's unique key.
 */
public class FieldEntry extends DynaEntityObject {
    private static final long serialVersionUID = 1L;

    /**
     * A FieldTypeEnum type.
     */
    public int getFieldType() {
        return get("fieldtype");
    }

    /**
     * The extension field of an extension field column; null for a dimension.
     */
    public ExtField getExtField() {
        return get("extfield");
    }

    /**
     * The dimension of a dimension column; null for an extension field.
     */
    public Dimension getDimension() {
        return get("dimension");
    }

    /**
     * Whether the column must have a value. Boolean.FALSE is the fallback handed to get for an
     * entry that holds none.
     */
    public boolean getIsNecessary() {
        return get("isnecessary", Boolean.FALSE);
    }

    /**
     * Whether the column is part of the row's unique key, with the same false fallback.
     */
    public boolean getUniqueCheck() {
        return get("uniquecheck", Boolean.FALSE);
    }
}
