/*
 * Checks saving, overwriting, deleting and querying extension data through ExtDataServiceHelper
 * and ExtDataSaveService, with the outcome read straight from MemoryStore. setUp builds model M1
 * with its dimension mappings, scenario S1 whose scale entries give CNY 2 decimals and JPY 0, and
 * group EG1 with Amount and Remark, then stores row 101. command() builds a SaveCommand with all
 * seven fixed dimensions and the columns Amount then Remark, so every value array gives the amount
 * first. stored() lists every bcm_extenddata row as a sorted "remark=amount currency process"
 * string.
 */
package kd.fi.bcm.business.extdata;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.impl.MemoryStore;
import kd.fi.bcm.business.bizrule.extendscript.SaveCommand;
import kd.fi.bcm.business.extdata.sql.EDRow;
import kd.fi.bcm.business.extdata.sql.EdQueryComInfo;
import kd.fi.bcm.business.extdata.sql.exception.EDSaveException;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.StandIn;

/**
 * Model M1 (show number M1S), scenario S1 with CNY at 2 decimals and JPY at 0; extension group EG1
 * (common) with Amount (numext1, currency) and Remark (textext1); stored row 101: A IRpt CNY 100.
 */
class ExtDataSaveServiceTest {

    @BeforeEach
    void setUp() {
        StandIn.reset();
        DynamicObject model = StandIn.row("bcm_model", "id", 1L, "number", "M1", "shownumber", "M1S");
        String[][] dims = {{"Entity", "org"}, {"Process", "process"}, {"AuditTrail", "audittrail"}, {"Scenario", "scenario"},
                {"Year", "year"}, {"Period", "period"}, {"Currency", "currency"}};
        for (int i = 0; i < dims.length; i++) {
            StandIn.row("bcm_dimension", "id", 10L + i, "number", dims[i][0], "fieldmapped", dims[i][1], "model", model);
        }
        // Each scale entry pairs a currency row with its number of decimals, and the entries
        // become S1's scaleentry collection.
        DynamicObjectCollection scales = new DynamicObjectCollection();
        scales.add(scale(StandIn.row("bcm_currencymembertree", "id", 43L, "number", "CNY", "model", model), 2));
        scales.add(scale(StandIn.row("bcm_currencymembertree", "id", 44L, "number", "JPY", "model", model), 0));
        StandIn.row("bcm_scenemembertree", "id", 40L, "number", "S1", "model", model, "scaleentry", scales);
        // The group row has parent 0L; both fields take the group row itself as parent.
        DynamicObject group = StandIn.row("bcm_structofextend", "id", 50L, "number", "EG1", "grouptype", "1", "model", 1L, "parent", 0L);
        StandIn.row("bcm_structofextend", "id", 51L, "number", "Amount", "fieldmapped", "numext1", "datatype", "1", "model", 1L, "parent", group);
        StandIn.row("bcm_structofextend", "id", 52L, "number", "Remark", "fieldmapped", "textext1", "datatype", "4", "model", 1L, "parent", group);
        stored(101L, "CNY", "IRpt", 100, "old loan");
    }

    private static DynamicObject scale(DynamicObject currency, int scale) {
        DynamicObject entry = new DynamicObject("scaleentry");
        entry.set("currency", currency);
        entry.set("scale", scale);
        return entry;
    }

    private static void stored(long id, String currency, String process, int amount, String remark) {
        // Stored rows get sid "EXT_" plus their id, while rows added by a save are checked below
        // for "RLE_" plus their id.
        StandIn.row("bcm_extenddata", "id", id, "sid", "EXT_" + id, "modelnumber", "M1S", "extendsgroup", "EG1", "datamodel", "XM1",
                "org", "A", "entity", "A", "scenario", "S1", "year", "FY2024", "period", "M01", "currency", currency,
                "process", process, "audittrail", "EntityInput", "numext1", amount, "textext1", remark);
    }

    private static SaveCommand command(String entity, String currency, String process) {
        SaveCommand command = new SaveCommand("M1S", "EG1", "XM1");
        Map<String, String> fixed = new HashMap<>(16);
        fixed.put("Entity", entity);
        fixed.put("Scenario", "S1");
        fixed.put("Year", "FY2024");
        fixed.put("Period", "M01");
        fixed.put("Currency", currency);
        fixed.put("Process", process);
        fixed.put("AuditTrail", "EntityInput");
        command.setFixDim(fixed);
        // The column order fixes the position of each value, so index 0 is Amount and index 1 is
        // Remark.
        command.setCols(new String[]{"Amount", "Remark"});
        return command;
    }

    private static List<String> stored() {
        return MemoryStore.rows("bcm_extenddata").stream()
                .map(row -> row.getString("textext1") + "=" + row.get("numext1") + " " + row.getString("currency") + " " + row.getString("process"))
                .sorted().collect(Collectors.toList());
    }

    @Test
    void savingUpdatesTheStoredRowAndAddsTheNewOneEachRoundedToItsCurrency() {
        SaveCommand command = command("A", "CNY", "IRpt");
        // Row 101 is updated to 150.456, which CNY's 2 decimals round to 150.46.
        command.putUpdateValues(101L, new Object[]{new BigDecimal("150.456"), "raised"}, new String[0]);
        // 2500.005 rounds to 2500.01 at CNY's 2 decimals.
        command.addValue(new Object[]{new BigDecimal("2500.005"), "new loan"}, new String[0]);
        // An all-empty row: it gets a place in the returned ids but no stored row, as the
        // assertNull on ids[1] checks.
        command.addValue(new Object[]{null, ""}, new String[0]);

        long[] ids = ExtDataServiceHelper.saveData(command);

        // Two ids come back: ids[0] is the stored new-loan row and ids[1] has no stored row.
        assertEquals(2, ids.length);
        assertEquals(Arrays.asList("new loan=2500.01 CNY IRpt", "raised=150.46 CNY IRpt"), stored());
        assertEquals("RLE_" + ids[0], MemoryStore.get("bcm_extenddata", ids[0]).getString("sid"));
        assertNull(MemoryStore.get("bcm_extenddata", ids[1]));
    }

    @Test
    void newRowsAloneGetTheirCurrencyConversionToo() {
        SaveCommand command = command("A", "JPY", "IRpt");
        // JPY has 0 decimals, so 980.6 is saved as 981, and the CNY row 101 stays at 100.
        command.addValue(new Object[]{new BigDecimal("980.6"), "yen loan"}, new String[0]);

        ExtDataServiceHelper.saveData(command);

        assertEquals(Arrays.asList("old loan=100 CNY IRpt", "yen loan=981 JPY IRpt"), stored());
    }

    @Test
    void theRootEntityIsNotAnOwningOrg() {
        // The entity is set to the Entity dimension's own number, which is not an org, so the save
        // throws and stored() shows that nothing was written.
        SaveCommand command = command("Entity", "CNY", "IRpt");
        command.addValue(new Object[]{BigDecimal.ONE, "root"}, new String[0]);

        assertThrows(EDSaveException.class, () -> ExtDataServiceHelper.saveData(command));
        assertEquals(Collections.singletonList("old loan=100 CNY IRpt"), stored());
    }

    @Test
    void overwriteDeletesTheGivenRowsAndSavesTheNewOnes() {
        stored(102L, "JPY", "IRpt", 700, "yen loan");
        SaveCommand command = command("A", "JPY", "IRpt");
        command.addValue(new Object[]{new BigDecimal("980.6"), "renewed"}, new String[0]);

        // The pair's list names row 102 to delete, and the command's values are saved after it;
        // 980.6 again becomes 981 in JPY.
        ExtDataServiceHelper.overwrite(null, new Pair<>(Collections.singletonList(102L), command), command);

        assertEquals(Arrays.asList("old loan=100 CNY IRpt", "renewed=981 JPY IRpt"), stored());
    }

    @Test
    void deletingBySaveInfoMatchesTheSwitchedProcessOfTheOrg() {
        stored(103L, "CNY", "Rpt", 40, "reported");
        stored(104L, "JPY", "Rpt", 50, "other currency");

        // The command asks for process ERpt, yet the CNY row stored as Rpt (103) is deleted, while
        // the JPY Rpt row (104) and the IRpt row (101) remain, so the count is 1.
        int deleted = new ExtDataSaveService().deleteDataBySaveInfo(command("A", "CNY", "ERpt"));

        assertEquals(1, deleted);
        assertEquals(Arrays.asList("old loan=100 CNY IRpt", "other currency=50 JPY Rpt"), stored());
    }

    @Test
    void queriedRowsCarryTheirStoredIds() {
        stored(102L, "CNY", "IRpt", 7, "second");
        EdQueryComInfo info = new EdQueryComInfo("M1S", "EG1", "XM1");
        info.addDimFilter("Entity", "A");
        info.addDimFilter("Process", "IRpt");
        info.addDimFilter("AuditTrail", "EntityInput");
        info.addDimFilter("Scenario", "S1");
        info.addDimFilter("Year", "FY2024");
        info.addDimFilter("Period", "M01");
        info.addDimFilter("Currency", "CNY");
        // Entity is selected as a dimension and Remark as a field, so each EDRow prints as
        // [entity, remark] and getPkId gives its stored id, 101 or 102.
        info.setDimselects(new String[]{"Entity"});
        info.setExtselects(new String[]{"Remark"});

        EDRow[] rows = ExtDataServiceHelper.queryData(info).getRows();

        assertEquals("[101 [A, old loan], 102 [A, second]]", Arrays.stream(rows).map(row -> row.getPkId() + " " + row)
                .sorted().collect(Collectors.toList()).toString());
    }
}
