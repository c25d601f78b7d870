/*
 * Tests how InvRelationLogService turns changes of static shareholding relations under one merge
 * org into rows of bcm_invrelationlog. A service is built for a context of model, scenario, year,
 * period and merge org 10, changes and deletes are collected, and saveLogs writes them with an
 * operation code. The setup provides holder A as an intercompany member (21), invested company B
 * as an entity (12) and relation type 1 named Direct.
 */
package kd.fi.bcm.business.invest.relation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.impl.MemoryStore;
import kd.fi.bcm.common.StandIn;

class InvRelationLogServiceTest {

    private InvRelationLogContext ctx;

    @BeforeEach
    void setUp() {
        StandIn.reset();
        DynamicObject model = StandIn.row("bcm_model", "id", 1L, "number", "M1");
        StandIn.row("bcm_entitymembertree", "id", 10L, "number", "H", "model", model);
        StandIn.row("bcm_entitymembertree", "id", 12L, "number", "B", "model", model);
        StandIn.row("bcm_icmembertree", "id", 21L, "number", "A", "model", model);
        StandIn.row("bcm_invrelationtype", "id", 31L, "number", "1", "name", "Direct", "catalog", "1", "model", 1L);
        ctx = new InvRelationLogContext(1L, 2L, 3L, 4L, 10L);
    }

    /**
     * Builds a relation of A over B under org 10 with type 1. The log shows the scale with
     * trailing zeros dropped and a % sign, so 60.500 appears as 60.5%.
     */
    private static DynamicObject relation(String scale) {
        DynamicObject row = new DynamicObject("bcm_invrelation");
        row.set("orgunit", 10L);
        row.set("shareholder", 21L);
        row.set("investeecompany", 12L);
        row.set("invrelatype", "1");
        row.set("confirmscale", new BigDecimal(scale));
        return row;
    }

    @Test
    void changesOfAMergeOrgAreSavedAsOneLogRow() {
        InvRelationLogService log = InvRelationLogService.logWithStaticChange(ctx);
        // An empty list of old rows makes this relation new, so it is logged as an add.
        log.collectStaticChange(relation("60.500"), Collections.emptyList());
        log.collectStaticDelete(relation("30"));
        // The same delete collected twice still gives one line in the content.
        log.collectStaticDelete(relation("30"));
        log.saveLogs(InvRelationLogService.OperationEnum.IMPORT_STATIC);
        List<DynamicObject> rows = MemoryStore.rows("bcm_invrelationlog");
        assertEquals(1, rows.size());
        // IMPORT_STATIC is stored as operation 2, and every change of the merge org lands in this
        // single row.
        assertEquals(2, rows.get(0).getInt("operation"));
        String content = rows.get(0).get("opcontent").toString();
        // deletes come before adds; the repeated delete is written once
        assertEquals("删除 静态股比 1-Direct A->B 确认直接持股比例 为30%\n新增 静态股比 1-Direct A->B 确认直接持股比例 为60.5%", content);
    }

    @Test
    void unchangedRatiosAndEmptyServicesWriteNothing() {
        InvRelationLogService log = InvRelationLogService.logWithoutStaticChange(ctx);
        DynamicObject old = relation("60");
        // The old row carries the holder and invested numbers as dotted fields. 60 and 60.00 then
        // differ only in scale, and the test expects no log for that.
        old.set("shareholder.number", "A");
        old.set("investeecompany.number", "B");
        log.collectStaticChange(relation("60.00"), Collections.singletonList(old));
        log.saveLogs(InvRelationLogService.OperationEnum.PAGE_SAVE);
        assertTrue(MemoryStore.rows("bcm_invrelationlog").isEmpty());
    }
}
