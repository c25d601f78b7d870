package kd.fi.bcm.business.olap;

import kd.fi.bcm.common.enums.DimTypesEnum;

/**
 * The year, period and scenario of a report: fixes those dimensions to them.
 */
public class PeriodRelaMembSupplier implements IRelaMembSupplier<String, String> {

    private final String fyNum;
    private final String periodNum;
    private final String sceneNum;

    /** The members by number in the model's cube (modelNum). */
    public PeriodRelaMembSupplier(String modelNum, String fyNum, String periodNum, String sceneNum) {
        this.fyNum = fyNum;
        this.periodNum = periodNum;
        this.sceneNum = sceneNum;
    }

    @Override
    public String getRelaMemb(String dimNumber) {
        // Each check compares from the enum's number, so a null dimNumber falls through every
        // branch instead of throwing.
        if (DimTypesEnum.YEAR.getNumber().equals(dimNumber)) {
            return fyNum;
        }
        if (DimTypesEnum.PERIOD.getNumber().equals(dimNumber)) {
            return periodNum;
        }
        // Dimensions other than year, period and scenario are not fixed here and give null.
        return DimTypesEnum.SCENARIO.getNumber().equals(dimNumber) ? sceneNum : null;
    }
}
