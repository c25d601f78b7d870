package kd.fi.bcm.business.olap;

import kd.fi.bcm.common.enums.DimTypesEnum;

/**
 * The organisation of a report: fixes the Entity dimension to it.
 */
public class OrgRelaMembSupplier implements IRelaMembSupplier<String, String> {

    private final String orgNum;

    /** The organisation by its id and number in the model; the number is what the cube keys by. */
    public OrgRelaMembSupplier(long orgId, String orgNum, Long modelId) {
        this.orgNum = orgNum;
    }

    @Override
    public String getRelaMemb(String dimNumber) {
        // The Entity number is compared from its side, so a null dimNumber gives null rather than
        // throwing.
        return DimTypesEnum.ENTITY.getNumber().equals(dimNumber) ? orgNum : null;
    }
}
