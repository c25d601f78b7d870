/*
 * Checks how OlapUtils turns aggregation codes and symbols into AggOperators values, both when
 * building an AggFactorMetadataItem with or without an id and when looking up a bare symbol,
 * including what unknown input falls back to.
 */
package kd.fi.bcm.business.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import kd.bos.olap.dataSources.AggFactorMetadataItem;
import kd.bos.olap.dataSources.AggOperators;

class OlapUtilsTest {

    @Test
    void aggregationCodesAndSymbolsMapToOperators() {
        // Code 2 gives SUBTRACT, and the long id 7 comes back as the string "7".
        AggFactorMetadataItem item = OlapUtils.createAggFactorMetadataItem(7L, "E1", 2);
        assertEquals("7", item.getId());
        assertEquals("E1", item.getName());
        assertEquals(AggOperators.SUBTRACT, item.getOperator());
        assertEquals(AggOperators.NoConsolidationInCurrentDimension, OlapUtils.getAggOperators("~"));
        assertEquals(AggOperators.DIVIDE, OlapUtils.createAggFactorMetadataItem("E1", "/").getOperator());
    }

    @Test
    void unknownCodesGiveErrorWithAnIdAndNoConsolidationOtherwise() {
        // With an id, the unknown code 9 gives ERROR. Without an id, the same code gives
        // NoConsolidationInAnyDimension, and so does the unknown symbol "x".
        assertEquals(AggOperators.ERROR, OlapUtils.createAggFactorMetadataItem(7L, "E1", 9).getOperator());
        assertEquals(AggOperators.NoConsolidationInAnyDimension, OlapUtils.createAggFactorMetadataItem("E1", 9).getOperator());
        assertEquals(AggOperators.NoConsolidationInAnyDimension, OlapUtils.getAggOperators("x"));
    }
}
