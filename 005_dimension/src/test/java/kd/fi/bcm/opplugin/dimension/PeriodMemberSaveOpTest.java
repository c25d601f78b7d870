/*
 * Saves period members through PeriodMemberSaveOp and checks where a new member lands among its
 * siblings. setUp stores the root Period (id 50) with children M_M01 to M_M03 at dseq 1 to 3.
 * order() reads those children back sorted by dseq.
 */
package kd.fi.bcm.opplugin.dimension;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.olap.common.PropertyBag;
import kd.bos.olap.dataSources.OlapConnection;
import kd.bos.orm.impl.MemoryStore;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.fi.bcm.common.StandIn;

class PeriodMemberSaveOpTest {

    private DynamicObject model;

    @BeforeEach
    void setUp() {
        StandIn.reset();
        model = StandIn.row("bcm_model", "id", 1L, "number", "M1");
        StandIn.row("bcm_periodmembertree", "id", 50L, "number", "Period", "longnumber", "Period", "model", model);
        for (int m = 1; m <= 3; m++) {
            // These are ids 51 to 53, each with an empty related number, so none is tied to a
            // sibling.
            StandIn.row("bcm_periodmembertree", "id", 50L + m, "number", "M_M0" + m, "relatednumber", "", "dseq", m,
                "parent", 50L, "model", model);
        }
    }

    private DynamicObject period(String number, String related) {
        DynamicObject period = new DynamicObject("bcm_periodmembertree");
        period.set("number", number);
        period.set("relatednumber", related);
        period.set("model", model);
        period.set("parent", MemoryStore.get("bcm_periodmembertree", 50L));
        return period;
    }

    private static List<String> order() {
        // Subtracting dseq values is enough for the small positions used here.
        return MemoryStore.rows("bcm_periodmembertree").stream().filter(r -> r.getLong("parent.id") == 50L)
            .sorted((a, b) -> a.getInt("dseq") - b.getInt("dseq")).map(r -> r.getString("number")).collect(Collectors.toList());
    }

    @Test
    void aNewPeriodTakesThePlaceAfterItsRelatedSiblingAndWithCm060TheIcVersionIsRebuilt() {
        // CM060 switched on and an ICTotal > ICEntity tree let the save's intercompany work be
        // seen in the cube.
        StandIn.row("epbs_paramsetting", "model", 1L, "number", "CM060", "value", "true");
        StandIn.row("bcm_icmembertree", "id", 400L, "number", "ICTotal", "aggoprt", "+", "storagetype", "1", "model", model);
        StandIn.row("bcm_icmembertree", "id", 401L, "number", "ICEntity", "aggoprt", "+", "storagetype", "1", "parent", 400L, "model", model);

        // M_AJ01 names M_M01 as related, so it is expected right after M_M01, with M_M02 and M_M03
        // moving back one place each.
        assertEquals(Collections.emptyList(), OperationServiceHelper.executeSave(new PeriodMemberSaveOp(), "bcm_periodmembertree", "save", period("M_AJ01", "M_M01")));

        // Waits for the work handed to the thread pools, so the cube is read only after that work
        // is done.
        ThreadPools.awaitAll();
        assertEquals(Arrays.asList("M_M01", "M_AJ01", "M_M02", "M_M03"), order());
        PropertyBag path = new PropertyBag();
        path.set("path", "InternalCompany@ICEntity");
        String factors = new OlapConnection("M1").executeFunction("getFactorsV2", path).get("result");
        // The factors text is passed as the message, so a failing check prints it.
        assertTrue(factors.contains("IC_FUN_ICEntity"), factors);
    }

    @Test
    void aPeriodWithoutParentIsRejected() {
        DynamicObject orphan = period("M_AJ09", "M_M03");
        orphan.set("parent", null);
        // Only PeriodMemberSaveValidator_0 comes back, because the shared parent check passes when
        // there is no parent.
        assertEquals(Collections.singletonList("请选择上级期间。"),
            OperationServiceHelper.executeSave(new PeriodMemberSaveOp(), "bcm_periodmembertree", "save", orphan));
        // The siblings keep their order.
        assertEquals(Arrays.asList("M_M01", "M_M02", "M_M03"), order());
    }
}
