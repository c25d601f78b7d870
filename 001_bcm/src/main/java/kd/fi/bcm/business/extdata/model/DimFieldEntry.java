package kd.fi.bcm.business.extdata.model;

import kd.fi.bcm.business.scheme.Dimension;
import kd.fi.bcm.business.template.model.DynaEntityObject;

/**
 * One dimension that the rows of an extension model carry.
 */
public class DimFieldEntry extends DynaEntityObject {

    private static final long serialVersionUID = 1L;

    public DimFieldEntry(Dimension dimension) {
        put("dimension", dimension);
    }

    public Dimension getDimension() {
        return get("dimension");
    }
}
