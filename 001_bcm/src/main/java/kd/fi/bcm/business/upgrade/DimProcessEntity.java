package kd.fi.bcm.business.upgrade;

import java.util.ArrayList;
import java.util.List;

import kd.bos.olap.dataSources.AggFactorMetadataItem;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.business.util.OlapUtils;
import kd.fi.bcm.common.enums.DimTypesEnum;

/**
 * Process members of the entity report in the cube.
 */
public class DimProcessEntity {

    private DimProcessEntity() {
    }

    /**
     * The entity report ERpt adds up its input EIRpt and its adjustments EAdj in the cube.
     */
    public static void aggEIRptAndEAdj(String cube) {
        List<AggFactorMetadataItem> factors = new ArrayList<>(2);
        // ERpt is the sum of EIRpt and EAdj; for example, 100 and -20 give 80.
        factors.add(OlapUtils.createAggFactorMetadataItem("EIRpt", 1));
        factors.add(OlapUtils.createAggFactorMetadataItem("EAdj", 1));
        // The aggregation is registered on the named cube's process dimension, with members given
        // by number.
        OlapServiceHelper.createAggFactor(cube, DimTypesEnum.PROCESS.getNumber(), "ERpt", factors);
    }
}
