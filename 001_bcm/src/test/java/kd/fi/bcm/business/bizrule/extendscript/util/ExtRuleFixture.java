/*
 * Builds the scene that extension rule tests share and runs rule scripts against it. setUp clears
 * the store, then adds the model, seven dimensions, members whose long numbers follow their
 * parents, two extension models with their fields, and two XM1 data rows. param creates a rule
 * parameter for one entity over that scope. run executes a script as rule 1 and returns its error.
 * log and rows then read what the run left in the thread cache and the store. setUp must come
 * before any other call, because every row points at the model it sets.
 */
package kd.fi.bcm.business.bizrule.extendscript.util;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.impl.MemoryStore;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.StandIn;
import kd.fi.bcm.common.enums.rule.BizRuleExecuteTypeEnum;
import kd.fi.bcm.common.log.BizRuleDebugLogInfo;
import kd.fi.bcm.computing.bizrule.BizRuleExecParam;

/**
 * Model M1 (show number M1S) with the scope S1 / FY2024 / M01 / IRpt / CNY, entities Group > (A, B),
 * audit trails ATTotal > (EntityInput, Adj); extension model XM1 (group EG1: Amount, Remark) with
 * two rows of entity A, and equity model XQ1 (group EQ1: Ratio, Cost). Rule scripts run on it as
 * the rule run does.
 */
public final class ExtRuleFixture {

    /**
     * Reassigned by each setUp call. member and extModel read it, so it must be set before either
     * of them runs.
     */
    public static DynamicObject model;
    /**
     * Maps each member entity name to its dimension row so that member() can attach it. The map is
     * static and never cleared; each setUp overwrites the same seven keys.
     */
    private static final Map<String, DynamicObject> DIMENSIONS = new HashMap<>(8);

    private ExtRuleFixture() {
    }

    public static void setUp() {
        StandIn.reset();
        model = StandIn.row("bcm_model", "id", 1L, "number", "M1", "shownumber", "M1S");
        // Each entry holds the dimension id, number, short number, mapped field and member entity.
        String[][] dims = {{"5", "Entity", "E", "org", "bcm_entitymembertree"}, {"6", "Process", "BP", "process", "bcm_processmembertree"},
                {"7", "AuditTrail", "AT", "audittrail", "bcm_audittrialmembertree"}, {"8", "Scenario", "S", "scenario", "bcm_scenemembertree"},
                {"9", "Year", "FY", "year", "bcm_fymembertree"}, {"10", "Period", "P", "period", "bcm_periodmembertree"},
                {"11", "Currency", "C", "currency", "bcm_currencymembertree"}};
        for (String[] dim : dims) {
            DIMENSIONS.put(dim[4], StandIn.row("bcm_dimension", "id", Long.valueOf(dim[0]), "number", dim[1], "shortnumber", dim[2],
                    "fieldmapped", dim[3], "model", model));
        }
        // Parents are created before their children, because member() builds a child's long number
        // from its parent's.
        DynamicObject group = member("bcm_entitymembertree", 10L, "Group", null);
        member("bcm_entitymembertree", 11L, "A", group);
        member("bcm_entitymembertree", 12L, "B", group);
        // The inner call stores PRPT first, and IRpt is then placed under it.
        member("bcm_processmembertree", 21L, "IRpt", member("bcm_processmembertree", 20L, "PRPT", null));
        DynamicObject total = member("bcm_audittrialmembertree", 30L, "ATTotal", null);
        member("bcm_audittrialmembertree", 31L, "EntityInput", total);
        member("bcm_audittrialmembertree", 32L, "Adj", total);
        member("bcm_scenemembertree", 40L, "S1", null);
        member("bcm_fymembertree", 41L, "FY2024", null);
        member("bcm_periodmembertree", 42L, "M01", null);
        member("bcm_currencymembertree", 43L, "CNY", null);
        // XM1 uses group EG1 of type "1", with Amount in numext1 (data type "1") and Remark in
        // textext1 (data type "3").
        extModel(60L, "XM1", 50L, "EG1", "1", new String[][]{{"51", "Amount", "numext1", "1"}, {"52", "Remark", "textext1", "3"}});
        extModel(70L, "XQ1", 53L, "EQ1", "3", new String[][]{{"54", "Ratio", "numext1", "5"}, {"55", "Cost", "numext2", "1"}});
        // Two rows of A under EntityInput, with amounts 10 and 5.
        extRow(1L, "EntityInput", 10, "loan a");
        extRow(2L, "EntityInput", 5, "loan b");
    }

    private static DynamicObject member(String entity, long id, String number, DynamicObject parent) {
        // For example, A under Group gets "Group!A", while a root keeps its plain number.
        String longNumber = parent == null ? number : parent.getString("longnumber") + "!" + number;
        return StandIn.row(entity, "id", id, "number", number, "name", number, "longnumber", longNumber, "storagetype", "1",
                "aggoprt", "+", "parent", parent, "model", model, "dimension", DIMENSIONS.get(entity));
    }

    private static void extModel(long id, String number, long groupId, String groupNumber, String groupType, String[][] fields) {
        // The group row has parent 0L; each field row below points at groupId as its parent.
        DynamicObject group = StandIn.row("bcm_structofextend", "id", groupId, "number", groupNumber, "grouptype", groupType,
                "isparticipmerge", true, "model", model, "parent", 0L);
        StandIn.row("bcm_extendsmodel", "id", id, "number", number, "name", number, "enable", true, "model", model, "extendsgroup", group);
        // Field link ids are the model id plus the sequence, so XM1 gets 61 and 62 and XQ1 gets 71
        // and 72.
        int sequence = 1;
        for (String[] field : fields) {
            DynamicObject extField = StandIn.row("bcm_structofextend", "id", Long.valueOf(field[0]), "number", field[1], "name", field[1],
                    "fieldmapped", field[2], "datatype", field[3], "model", model, "parent", groupId);
            StandIn.row("bcm_extmodelfield", "id", id + sequence, "extmodelid", id, "extfield", extField, "sequence", sequence,
                    "isnecessary", false, "uniquecheck", false);
            sequence++;
        }
    }

    public static void extRow(long id, String auditTrail, int amount, String remark) {
        // The row is filed under the show number M1S, not M1. A BigDecimal made from an int has
        // scale 0, so a stored 10 reads back as "10".
        StandIn.row("bcm_extenddata", "id", id, "sid", "s" + id, "modelnumber", "M1S", "extendsgroup", "EG1", "datamodel", "XM1",
                "org", "A", "process", "IRpt", "audittrail", auditTrail, "scenario", "S1", "year", "FY2024", "period", "M01",
                "currency", "CNY", "numext1", new BigDecimal(amount), "textext1", remark);
    }

    /**
     * The rule run's parameter for the entity, with the execute type (null for a plain rule).
     */
    public static BizRuleExecParam param(long entityId, String entity, BizRuleExecuteTypeEnum executeType) {
        // The scope pairs reuse the member ids created in setUp: 40, 41, 42, 21 and 43.
        BizRuleExecParam param = new BizRuleExecParam("M1");
        param.getCommonParam().addCommonParamPair("Scenario", 40L, "S1").addCommonParamPair("Year", 41L, "FY2024")
                .addCommonParamPair("Period", 42L, "M01").addCommonParamPair("Process", 21L, "IRpt")
                .addCommonParamPair("Currency", 43L, "CNY").addCommonParamPair("Entity", entityId, entity);
        param.setExecuteType(executeType);
        return param;
    }

    /**
     * Runs the script as rule 1 of the parameter; its error, null when it ran.
     */
    public static String run(BizRuleExecParam param, String script) {
        // The cache is cleared so that log() sees only the lines from this run.
        ThreadCache.clear();
        param.setBizRuleList(Collections.singletonList(Pair.onePair(1L, script)));
        // The result map is keyed by rule id; the entry for 1 is this script's error.
        return OlapServiceHelper.excuteScript4ReportParams("M1", Collections.singletonList(param), null).get(1L);
    }

    @SuppressWarnings("unchecked")
    public static String log() {
        // Reads the debug lines cached under key "1". When nothing was logged, the result is an
        // empty string.
        List<BizRuleDebugLogInfo> lines = (List<BizRuleDebugLogInfo>) ThreadCache.get("1");
        return lines == null ? "" : lines.stream().map(BizRuleDebugLogInfo::getInfo).collect(Collectors.joining("\n"));
    }

    /**
     * Field -> value of each stored row of the entity, by id.
     */
    public static Map<Object, DynamicObject> rows(String entity) {
        // Keyed by primary key; toMap would throw if two rows shared one.
        return MemoryStore.rows(entity).stream().collect(Collectors.toMap(DynamicObject::getPkValue, row -> row));
    }
}
