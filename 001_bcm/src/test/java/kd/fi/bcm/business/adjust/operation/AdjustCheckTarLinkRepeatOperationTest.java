/*
 * Checks AdjustCheckTarLinkRepeatOperation, which warns when a manual adjustment posts to an entry
 * that an in-scope linkage configuration already targets. setUp builds model 1 with six system
 * dimensions, an entity tree in which A sits under Group and C stands alone, and two enabled
 * linkage configurations for scenario 2, effective from FY2025/M01. Each test then seeds
 * adjustments and their data rows, runs the operation for version 1/2/3/4 and reads the success
 * ids and error messages of the OperationResult.
 */
package kd.fi.bcm.business.adjust.operation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.fi.bcm.common.StandIn;

import static kd.fi.bcm.common.StandIn.row;

class AdjustCheckTarLinkRepeatOperationTest {

    /**
     * These members are kept as fields so the data rows can point at them; year and period also
     * fill the effective row of each configuration.
     */
    private DynamicObject model;
    private DynamicObject entityA;
    private DynamicObject entityC;
    private DynamicObject process;
    private DynamicObject cash;
    private DynamicObject loans;
    private DynamicObject changeType;
    private DynamicObject auditTrail;
    private DynamicObject icB;
    private DynamicObject scenario;
    private DynamicObject year;
    private DynamicObject period;

    @BeforeEach
    void setUp() {
        StandIn.reset();
        model = row("bcm_model", "id", 1L, "number", "M1");
        DynamicObject entityDim = dim(101L, "Entity", "entity", "bcm_entitymembertree");
        DynamicObject processDim = dim(102L, "Process", "process", "bcm_processmembertree");
        DynamicObject accountDim = dim(106L, "Account", "account", "bcm_accountmembertree");
        DynamicObject ctDim = dim(107L, "ChangeType", "changetype", "bcm_changetypemembertree");
        DynamicObject atDim = dim(108L, "AuditTrail", "audittrail", "bcm_audittrialmembertree");
        DynamicObject icDim = dim(109L, "InternalCompany", "internalcompany", "bcm_icmembertree");
        // Group has no parent and A's parent is Group, so A falls inside LM01's scope; C has no
        // parent and is covered only by LM02.
        DynamicObject group = member("bcm_entitymembertree", 10L, "Group", entityDim, null);
        entityA = member("bcm_entitymembertree", 11L, "A", entityDim, group);
        entityC = member("bcm_entitymembertree", 12L, "C", entityDim, null);
        process = member("bcm_processmembertree", 20L, "IRpt", processDim, null);
        cash = member("bcm_accountmembertree", 51L, "1001", accountDim, null);
        loans = member("bcm_accountmembertree", 52L, "2001", accountDim, null);
        changeType = member("bcm_changetypemembertree", 61L, "CT01", ctDim, null);
        auditTrail = member("bcm_audittrialmembertree", 65L, "EJE", atDim, null);
        icB = member("bcm_icmembertree", 71L, "B", icDim, null);
        scenario = row("bcm_scenemembertree", "id", 2L, "number", "Actual", "model", model);
        year = row("bcm_fymembertree", "id", 3L, "number", "FY2025", "model", model);
        period = row("bcm_periodmembertree", "id", 4L, "number", "M01", "dseq", 1, "model", model);
        // LM01: target 2001/CT01 for the whole group; LM02: target 2001/CT01 with B for C only
        linkage(1L, "LM01", group, 50, entry(201L, "1", "1", "1", cash, null), entry(202L, "2", "1", "2", loans, null));
        linkage(2L, "LM02", entityC, 10, entry(203L, "2", "3", "1", loans, icB));
    }

    /** A manual adjustment whose entry hits a linkage target in scope gets a warning; a linkage-made one is passed over. */
    @Test
    void warnsOnTargetEntryInScope() {
        // ADJ-001 has source type 0 and posts loans and cash at A. ADJ-002 has source type 2 and
        // is passed over, so only one message comes back even though both ids count as successes.
        DynamicObject manual = adjust(301L, "ADJ-001", 0);
        data(401L, manual, entityA, loans, true);
        data(402L, manual, entityA, cash, true);
        data(403L, adjust(302L, "ADJ-002", 2), entityA, loans, true);
        OperationResult result = new AdjustCheckTarLinkRepeatOperation(1L, 2L, 3L, 4L, Arrays.asList(301L, 302L)).excute();
        assertEquals(2, result.getSuccessPkIds().size());
        List<String> messages = messages(result);
        assertEquals(1, messages.size());
        assertTrue(messages.get(0).startsWith("ADJ-001 : "));
        // A lies under Group, LM01's scope. LM02's scope is C, so its number must not appear.
        assertTrue(messages.get(0).contains("LM01") && !messages.get(0).contains("LM02"), messages.get(0));
    }

    /** A configuration's entity scope holds for its target entries, so an org outside it gets no warning. */
    @Test
    void entityScopeLimitsTargetEntries() {
        DynamicObject manual = adjust(301L, "ADJ-001", 0);
        data(401L, manual, entityC, loans, true);
        // Two rows for the same org and account, one of them not in the default currency, still
        // give a single message for the adjustment.
        data(402L, manual, entityC, loans, false);
        OperationResult result = new AdjustCheckTarLinkRepeatOperation(1L, 2L, 3L, 4L, Arrays.asList(301L)).excute();
        List<String> messages = messages(result);
        // C is outside LM01's group scope; LM02 covers C and matches B
        assertEquals(1, messages.size());
        assertTrue(messages.get(0).contains("LM02") && !messages.get(0).contains("LM01"), messages.get(0));
    }

    /** Without an effective linkage configuration of the scenario the check stops with an error. */
    @Test
    void noLinkageStopsTheCheck() {
        // No configuration is seeded for scenario 99, so none is effective, no id succeeds and the
        // first message is the expected error text.
        data(401L, adjust(301L, "ADJ-001", 0), entityA, loans, true);
        OperationResult result = new AdjustCheckTarLinkRepeatOperation(1L, 99L, 3L, 4L, Arrays.asList(301L)).excute();
        assertEquals(0, result.getSuccessPkIds().size());
        assertTrue(messages(result).get(0).contains("无可用联动配置信息"));
    }

    /**
     * Flattens every error info of the result into its message, keeping the order the result lists
     * them in.
     */
    private static List<String> messages(OperationResult result) {
        return result.getAllErrorInfo().stream().map(OperateErrorInfo::getMessage).collect(Collectors.toList());
    }

    /**
     * dseq is the id minus 100, so for example id 106 gives 6 and the dimension order follows the
     * ids.
     */
    private DynamicObject dim(long id, String number, String field, String memberModel) {
        return row("bcm_dimension", "id", id, "number", number, "shortnumber", number, "fieldmapped", field,
                "issysdimension", true, "membermodel", memberModel, "dseq", (int) (id - 100), "model", model);
    }

    /**
     * The number doubles as the name, and every member has storagetype "1"; a null parent makes
     * the member a root.
     */
    private DynamicObject member(String entity, long id, String number, DynamicObject dim, DynamicObject parent) {
        return row(entity, "id", id, "number", number, "name", number, "storagetype", "1", "dimension", dim, "parent", parent, "model", model);
    }

    /**
     * Entries are built as bare objects, not seeded rows, because they live inside a
     * configuration's entryentity collection; linkage later sets their change type.
     */
    private static DynamicObject entry(long id, String type, String group, String seq, DynamicObject account, DynamicObject ic) {
        DynamicObject entry = new DynamicObject("bcm_linkagemapping_entry");
        entry.set("id", id);
        entry.set("linkagetype", type);
        entry.set("groupnum", group);
        entry.set("seq", seq);
        entry.set("account", account);
        entry.set("intercompany", ic);
        return entry;
    }

    /**
     * Builds one configuration with status "1" for scenario Actual: a single effective row from
     * the fixture's year and period with applytype "2", the given entries, and one scope row that
     * is not an exclusion, on scopeMember with the given range.
     */
    private void linkage(long id, String number, DynamicObject scopeMember, int range, DynamicObject... entries) {
        DynamicObjectCollection effective = new DynamicObjectCollection();
        DynamicObject eff = new DynamicObject("bcm_linkagemapping_effective");
        eff.set("effectiveyear", year);
        eff.set("effectiveperiod", period);
        eff.set("applytype", "2");
        effective.add(eff);
        DynamicObjectCollection entryRows = new DynamicObjectCollection();
        for (DynamicObject entry : entries) {
            // Every entry gets CT01, the same change type that every data row carries, so entries
            // and data always agree on change type.
            entry.set("changetype", changeType);
            entryRows.add(entry);
        }
        DynamicObjectCollection scope = new DynamicObjectCollection();
        DynamicObject apply = new DynamicObject("bcm_linkagemapping_applyentity");
        apply.set("entitymeb", scopeMember);
        apply.set("entityrange", range);
        apply.set("entityisexcept", false);
        scope.add(apply);
        row("bcm_linkagemapping", "id", id, "number", number, "status", "1", "model", model,
                "scenario", scenario,
                "effective", effective, "entryentity", entryRows, "applyentity", scope);
    }

    /**
     * dseq is the id minus 400 as text, so 401 gives "1". All rows share group "1", entry source
     * 1, process IRpt, change type CT01, audit trail EJE and IC B, so only entity, account and the
     * currency flag vary.
     */
    private void data(long id, DynamicObject adjust, DynamicObject entity, DynamicObject account, boolean defaultCurrency) {
        row("bcm_rptadjustdata", "id", id, "adjust", adjust, "groupnum", "1", "dseq", String.valueOf(id - 400),
                "isdefaultcurrency", defaultCurrency, "entrysource", 1, "entity", entity, "process", process, "account", account,
                "changetype", changeType, "audittrail", auditTrail, "internalcompany", icB);
    }

    /**
     * The tests pass sourcetype 0 for a manual adjustment and 2 for one made by linkage;
     * linkcreatetype is always "0".
     */
    private DynamicObject adjust(long id, String number, int sourceType) {
        return row("bcm_rptadjust", "id", id, "number", number, "sourcetype", sourceType, "linkcreatetype", "0", "model", model);
    }
}
