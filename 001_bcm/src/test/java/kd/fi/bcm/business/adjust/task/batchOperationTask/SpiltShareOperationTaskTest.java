/*
 * Runs the split-share batch task over adjustments held in MemoryStore and checks what it writes
 * back. For each accepted source it should write one shared copy whose rows move to the chosen
 * merge org, plus a relation row linking source to target. Refusals go into the record log per
 * adjustment, and a bad target org makes the run throw. Each test builds its data through
 * ShareFixture and then calls run. run wires a task with a new log, the operation type, a context,
 * the selected ids and the target merge org, then calls doJob.
 */
package kd.fi.bcm.business.adjust.task.batchOperationTask;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.exception.KDBizException;
import kd.bos.orm.impl.MemoryStore;
import kd.fi.bcm.business.adjust.operation.AdjRecordLog;
import kd.fi.bcm.business.adjust.operation.AdjustOperationContext;
import kd.fi.bcm.common.enums.adjust.AdjustOperTypeEnum;

class SpiltShareOperationTaskTest {

    /**
     * Created anew in setUp for each test; results are read back through MemoryStore rather than
     * through the fixture.
     */
    private ShareFixture fixture;

    @BeforeEach
    void setUp() {
        fixture = new ShareFixture();
    }

    /** The groups whose orgs sit under the chosen merge org are shared there; a single-process adjustment is refused. */
    @Test
    void sharesGroupsToTheirMergeOrg() {
        DynamicObject source = fixture.adjust(501L, "ADJ-101", "ERAdj");
        fixture.data(601L, source, "1", "A", "B", "100");
        fixture.data(602L, source, "1", "B", "A", "-100");
        fixture.data(603L, source, "2", "A", "C", "50");
        // ADJ-102 is built on process IRpt rather than ERAdj and is the adjustment the log must
        // reject, while ADJ-101's three rows are the ones shared.
        fixture.data(604L, fixture.adjust(502L, "ADJ-102", "IRpt"), "1", "A", "B", "10");

        // Merge org 13 is the target, and both ids go to one task, so the refusal of ADJ-102 does
        // not stop ADJ-101 from succeeding.
        AdjRecordLog log = run(13L, 501L, 502L);

        assertEquals(1, log.getSuccessConut().get());
        List<String> errors = messages(log);
        assertEquals(1, errors.size());
        assertTrue(errors.get(0).contains("ADJ-102") && errors.get(0).contains("单体过程分录不支持执行拆分共享操作"), errors.get(0));
        // Share copies are found by extendfrom, which holds the source's number; exactly one must
        // exist for ADJ-101.
        List<DynamicObject> shares = MemoryStore.rows("bcm_rptadjust").stream()
                .filter(adjust -> "ADJ-101".equals(adjust.getString("extendfrom"))).collect(Collectors.toList());
        assertEquals(1, shares.size());
        DynamicObject share = shares.get(0);
        assertEquals("Sub1", share.getDynamicObject("entity").getString("number"));
        List<DynamicObject> shareEntries = MemoryStore.rows("bcm_rptadjustdata").stream()
                .filter(entry -> entry.getDynamicObject("adjust").getLong("id") == share.getLong("id")).collect(Collectors.toList());
        // All three source rows, two in group 1 and one in group 2, land on the single share, each
        // with merge set to Sub1.
        assertEquals(3, shareEntries.size());
        assertTrue(shareEntries.stream().allMatch(entry -> "Sub1".equals(entry.getDynamicObject("merge").getString("number"))));
        // Reading index 0 relies on this test creating the only relation row.
        DynamicObject rela = MemoryStore.rows("bcm_adjustsharerela").get(0);
        assertEquals(501L, rela.getLong("srcadjust"));
        assertEquals("Sub1", rela.getString("mergeorg"));
    }

    /** The chosen merge org must have children, and must not hold the source's own merge org. */
    @Test
    void refusesLeafOrOwnMergeOrg() {
        DynamicObject source = fixture.adjust(501L, "ADJ-101", "ERAdj");
        fixture.data(601L, source, "1", "A", "B", "100");
        // With org 11 the task throws instead of logging a per-adjustment error, so nothing is
        // counted.
        KDBizException leaf = assertThrows(KDBizException.class, () -> run(11L, 501L));
        assertTrue(leaf.getMessage().contains("非合并节点"));

        // Org 10 passes the children check but holds the source's merge org, so the adjustment is
        // logged as failed and the success count stays 0.
        AdjRecordLog own = run(10L, 501L);
        assertEquals(0, own.getSuccessConut().get());
        assertTrue(messages(own).get(0).contains("源合并组织在目标组织架构中存在"), messages(own).get(0));
    }

    /**
     * mergeOrg is boxed to Long under the key mergeorg and copied into a HashMap, which, unlike
     * the singleton map, allows later puts.
     */
    private AdjRecordLog run(long mergeOrg, Long... adjustIds) {
        AdjRecordLog log = new AdjRecordLog();
        SpiltShareOperationTask task = new SpiltShareOperationTask();
        task.setLog(log);
        task.setAdjustOperTypeEnum(AdjustOperTypeEnum.SPILTSHAREOPERATION);
        task.set_ctx(new AdjustOperationContext(1L, 2L, 3L, 4L));
        task.setPkIds(Arrays.asList(adjustIds));
        task.setUserDefineParam(new HashMap<>(Collections.singletonMap("mergeorg", mergeOrg)));
        task.doJob();
        return log;
    }

    /**
     * Flattens every error in the log's operation result to its message text, in the order the
     * result returns them.
     */
    private static List<String> messages(AdjRecordLog log) {
        return log.toOperationResult().getAllErrorInfo().stream().map(OperateErrorInfo::getMessage).collect(Collectors.toList());
    }
}
