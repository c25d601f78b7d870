/*
 * Checks CollectCalculateService: a collect expression is batch-calculated once through
 * calculateCollect and then evaluated for each PackKey through a result handle that scales the
 * batch value. Both V_DM terms spell out every dimension, and reset() comes before each re-add so
 * the expression is evaluated from the stored batch results.
 */
package kd.fi.bcm.business.formula.calculate;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.Collections;

import org.junit.jupiter.api.Test;

import kd.fi.bcm.business.formula.calculate.ctx.CalContext;
import kd.fi.bcm.business.formula.calculate.ctx.ICalContext;
import kd.fi.bcm.business.formula.model.IFormula;
import kd.fi.bcm.business.formula.model.key.IPackKey;
import kd.fi.bcm.business.formula.model.key.PackKey;
import kd.fi.bcm.business.formula.model.value.ICollectResultHandle;

class CollectCalculateServiceTest {

    /**
     * REST closes each V_DM string after the entity and account members, so both terms share year,
     * period, scenario, currency, process, audit trail and change type.
     */
    private static final String REST = ",FY.FY2024,P.M02,S.Actual,C.CNY,BP.IRpt,AT.EntityInput,CT.YTD\")";

    /**
     * Batch results are found again by formula text, so the formulas give all their dimensions.
     */
    private static final String EXPRESS = "V_DM(\"M1\",\"E.A,A.Sales" + REST + "+V_DM(\"M1\",\"E.B,A.Sales" + REST;

    @Test
    void batchResultsAreCalculatedOnceAndTakenPerPackKey() {
        VDmCalculateTest.model();
        CollectCalculateService service = new CollectCalculateService(new CalContext("M1", "A", "FY2024", "M02", "Actual", "CNY"));
        service.addCollectCalculateExpress(EXPRESS);
        service.calculateCollect();
        // The batch yields one result per V_DM term, so there are two.
        assertEquals(2, service.getCollectResultSet().size());
        // each float row takes the batch value scaled by its own factor
        ICollectResultHandle handle = new ICollectResultHandle() {
            @Override
            public void handle(Object collects, IPackKey dynaKey, IFormula formula,
                    ICalContext ctx) {
                // The handle multiplies each term's batch value by the key's first member parsed
                // as a number, for example 0.5.
                formula.setValue(new BigDecimal(collects.toString()).multiply(new BigDecimal(((PackKey) dynaKey).getBcmMems().get(0))));
            }

            @Override
            public void handle(IFormula formula, ICalContext ctx) {
            }
        };
        IPackKey half = new PackKey(Collections.singletonList("0.5"), Collections.singletonList("Factor"));
        IPackKey twice = new PackKey(Collections.singletonList("2"), Collections.singletonList("Factor"));
        service.reset();
        // With factor 0.5 the two terms give 625.0, so their sum is 1250; the scale of 0.5 leaves
        // one decimal, and BigDecimal equals compares that scale.
        assertEquals(new BigDecimal("625.0"), service.<Object>evalExpress(service.addCollectCalculateExpress(EXPRESS), half, handle));
        service.reset();
        // The same sum of 1250 times 2 gives 2500.
        assertEquals(new BigDecimal("2500"), service.<Object>evalExpress(service.addCollectCalculateExpress(EXPRESS), twice, handle));
    }
}
