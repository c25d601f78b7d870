/*
 * Tests ExtConvertUtil's conversion status rows in bcm_extconvertstatus, kept in memory. Before
 * each test, model M1 is set up with an entity dimension whose members A and B sit under G. The
 * tests check that status is written per data model and read back by isFinish. They also check
 * that updating without a currency touches the org's existing rows, that batch updates change rows
 * in place and add missing ones, and that among duplicate rows the newest decides.
 */
package kd.fi.bcm.business.convert.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.impl.MemoryStore;
import kd.fi.bcm.common.StandIn;
import kd.fi.bcm.common.enums.ConvertStatusEnum;

class ExtConvertUtilTest {

    @BeforeEach
    void setUp() {
        // Clears stored rows before each test, so counts such as 2 and 3 below start from zero.
        StandIn.reset();
        DynamicObject model = StandIn.row("bcm_model", "id", 1L, "number", "M1");
        StandIn.row("bcm_dimension", "id", 5L, "number", "Entity", "membermodel", "bcm_entitymembertree", "model", model);
        StandIn.row("bcm_entitymembertree", "id", 10L, "number", "G", "name", "G", "longnumber", "G", "model", model, "parent", 0L);
        StandIn.row("bcm_entitymembertree", "id", 11L, "number", "A", "name", "A", "longnumber", "G!A", "model", model, "parent", 10L);
        StandIn.row("bcm_entitymembertree", "id", 12L, "number", "B", "name", "B", "longnumber", "G!B", "model", model, "parent", 10L);
    }

    private static List<DynamicObject> statusRows() {
        return MemoryStore.rows("bcm_extconvertstatus");
    }

    @Test
    void statusWrittenPerDataModelIsReadBack() {
        // No data models and no rows yet: nothing to write.
        ExtConvertUtil.updateConvertStatus("M1", "Actual", "FY2024", "M01", "A", "USD", "IRpt", null, ConvertStatusEnum.FINISH);
        assertTrue(statusRows().isEmpty());
        ExtConvertUtil.updateConvertStatus("M1", "Actual", "FY2024", "M01", "A", "USD", "IRpt",
                Arrays.asList("XM1", "XM2"), ConvertStatusEnum.FINISH);
        // Two data models give two rows, one each.
        assertEquals(2, statusRows().size());
        // The entity is stored as G_A for member A, whose long number is G!A, not as the bare
        // number A.
        assertEquals("G_A", statusRows().get(0).getString("entity"));
        assertTrue(ExtConvertUtil.isFinish("M1", "Actual", "FY2024", "M01", "A", "USD", "IRpt", "XM1"));
        // XM3 has no row, so isFinish returns false instead of failing.
        assertFalse(ExtConvertUtil.isFinish("M1", "Actual", "FY2024", "M01", "A", "USD", "IRpt", "XM3"));

        // A null currency updates every existing row of the org.
        ExtConvertUtil.updateConvertStatus("M1", "Actual", "FY2024", "M01", "A", null, "IRpt",
                Collections.emptyList(), ConvertStatusEnum.UNFINISH);
        // Clears the thread cache before the read-back below, so the check sees the rows as now
        // stored.
        ThreadCache.clear();
        // An update with no data models and no currency adds no row: there are still two.
        assertEquals(2, statusRows().size());
        assertFalse(ExtConvertUtil.isFinish("M1", "Actual", "FY2024", "M01", "A", "USD", "IRpt", "XM1"));
    }

    @Test
    void batchUpdatesExistingRowsOfSeveralOrgsAndAddsMissingOnes() {
        Map<String, List<String>> orgModels = new HashMap<>();
        orgModels.put("A", Collections.singletonList("XM1"));
        orgModels.put("B", Collections.singletonList("XM1"));
        ExtConvertUtil.updateConvertStatusBatch("M1", "Actual", "FY2024", "M01", "USD", "IRpt", orgModels, ConvertStatusEnum.UNFINISH);
        // First batch: one XM1 row each for A and B.
        assertEquals(2, statusRows().size());
        orgModels.put("B", Arrays.asList("XM1", "XM2"));
        ExtConvertUtil.updateConvertStatusBatch("M1", "Actual", "FY2024", "M01", "USD", "IRpt", orgModels, ConvertStatusEnum.FINISH);
        // The rows of A and B are updated in place; only B's XM2 is new.
        assertEquals(3, statusRows().size());
        assertTrue(ExtConvertUtil.isFinish("M1", "Actual", "FY2024", "M01", "B", "USD", "IRpt", "XM1"));
        assertTrue(ExtConvertUtil.isFinish("M1", "Actual", "FY2024", "M01", "A", "USD", "IRpt", "XM1"));
    }

    @Test
    void duplicateStatusRowsKeepTheNewest() {
        ExtConvertUtil.updateConvertStatus("M1", "Actual", "FY2024", "M01", "A", "USD", "IRpt",
                Collections.singletonList("XM1"), ConvertStatusEnum.UNFINISH);
        // A copy of the row, given id 0, status FINISH and a modify time a minute later, makes a
        // second row with the same key.
        DynamicObject dup = MemoryStore.copy(statusRows().get(0));
        dup.set("id", 0L);
        dup.set("status", ConvertStatusEnum.FINISH.getIndex());
        dup.set("modifytime", new java.util.Date(System.currentTimeMillis() + 60000));
        MemoryStore.put("bcm_extconvertstatus", dup);
        // The newer FINISH row decides, and only one status row remains afterwards.
        assertTrue(ExtConvertUtil.isFinish("M1", "Actual", "FY2024", "M01", "A", "USD", "IRpt", "XM1"));
        assertEquals(1, statusRows().size());
    }
}
