/*
 * Drives the exchange rate helper through formula calculation, import, filters and cube writes.
 * setUp builds model M1 with Entity, Scenario and Account dimensions, plus one member for each id
 * the rate rows point at. Those are scenario 2, year 3, period 4, entities 11 A and 12 B, process
 * CNY and USD, currencies CNY, USD and EUR, and the rate accounts. rate() stores bcm_exchagerate
 * rows referencing those members, and item() builds the model, scenario, year and period key the
 * helper takes. stored() and cell() then read the results back from the row store and from cube
 * M1.
 */
package kd.fi.bcm.business.exchangeRate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.olap.common.CellSet;
import kd.bos.olap.dataSources.OlapConnection;
import kd.bos.orm.impl.MemoryStore;
import kd.bos.orm.query.QFilter;
import kd.fi.bcm.business.model.FixedItem;
import kd.fi.bcm.business.model.SimpleItem;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.StandIn;
import kd.fi.bcm.common.enums.OlapSourceEnum;
import kd.fi.bcm.common.model.ResultBox;

class ExchageRateServiceHelperTest {

    private DynamicObject model;

    @BeforeEach
    void setUp() {
        StandIn.reset();
        model = StandIn.row("bcm_model", "id", 1L, "number", "M1");
        // Only these three dimensions are stored, and each one names the entity its members are
        // kept in.
        StandIn.row("bcm_dimension", "id", 5L, "number", "Entity", "membermodel", "bcm_entitymembertree", "model", model);
        StandIn.row("bcm_dimension", "id", 6L, "number", "Scenario", "membermodel", "bcm_scenemembertree", "model", model);
        StandIn.row("bcm_dimension", "id", 7L, "number", "Account", "membermodel", "bcm_accountmembertree", "model", model);
        member("bcm_scenemembertree", 2L, "Actual");
        member("bcm_fymembertree", 3L, "FY2024");
        member("bcm_periodmembertree", 4L, "M01");
        // Both entities are flagged for exchange rates at level 1, so both are candidates in the
        // formula runs.
        member("bcm_entitymembertree", 11L, "A", "isexchangerate", true, "level", 1);
        member("bcm_entitymembertree", 12L, "B", "isexchangerate", true, "level", 1);
        member("bcm_processmembertree", 21L, "CNY");
        member("bcm_processmembertree", 22L, "USD");
        member("bcm_currencymembertree", 31L, "CNY");
        member("bcm_currencymembertree", 32L, "USD");
        member("bcm_currencymembertree", 33L, "EUR");
        // Rates are numbers, not money, so the cube does not round them to a currency scale.
        member("bcm_accountmembertree", 41L, "AverageRate", "datatype", "2");
        member("bcm_accountmembertree", 42L, "ClosingRate", "datatype", "2");
    }

    /**
     * name and longnumber default to the number. Extra key-value pairs are appended after the
     * defaults, which the tests use to pass a flag, a parent or a longer longnumber.
     */
    private void member(String entity, long id, String number, Object... more) {
        List<Object> values = new ArrayList<>();
        Collections.addAll(values, "id", id, "number", number, "name", number, "longnumber", number, "model", model);
        Collections.addAll(values, more);
        StandIn.row(entity, values.toArray());
    }

    /**
     * Builds a rate row from a source process member to a target currency for scenario 2, FY2024
     * and M01. The closing rate goes in periodend and the average in average, and null leaves that
     * rate empty. eseq is id % 100, so rows 101 and 102 get 1 and 2. Extra pairs such as mutual,
     * fromid, triangle or scene follow the defaults.
     */
    private DynamicObject rate(long id, long entity, long source, long target, String closing, String average, Object... more) {
        List<Object> values = new ArrayList<>();
        Collections.addAll(values, "id", id, "model", model, "scene", ref("bcm_scenemembertree", 2L), "fy", ref("bcm_fymembertree", 3L),
                "period", ref("bcm_periodmembertree", 4L), "entity", ref("bcm_entitymembertree", entity),
                "source", ref("bcm_processmembertree", source), "target", ref("bcm_currencymembertree", target),
                "periodend", closing == null ? null : new BigDecimal(closing), "average", average == null ? null : new BigDecimal(average),
                "precision", 4, "mutual", false, "fromid", 0L, "triangle", "", "eseq", (int) id % 100);
        Collections.addAll(values, more);
        return StandIn.row("bcm_exchagerate", values.toArray());
    }

    /** Parameter CM012 on: only entities with an open period are calculated. */
    private void periodCheckOn() {
        // The parameter value is JSON with params set to true, stored for model id 1.
        StandIn.row("epbs_paramsetting", "model", 1L, "number", "CM012", "value", "{\"params\": true}");
    }

    /**
     * Looks up a stored member row by entity and id, so the member must be stored before a rate
     * refers to it.
     */
    private static DynamicObject ref(String entity, long id) {
        return MemoryStore.get(entity, id);
    }

    /**
     * Only the first org argument is used. With none, the key stops at the period.
     */
    private static FixedItem item(SimpleItem... org) {
        SimpleItem m = SimpleItem.newOne(1L, "M1");
        SimpleItem s = SimpleItem.newOne(2L, "Actual");
        SimpleItem fy = SimpleItem.newOne(3L, "FY2024");
        SimpleItem p = SimpleItem.newOne(4L, "M01");
        return org.length == 0 ? FixedItem.newOne(m, s, fy, p) : FixedItem.newOne(m, s, fy, p, org[0]);
    }

    /**
     * Reads a field of a stored rate row after the helper has written it.
     */
    private static BigDecimal stored(long id, String field) {
        return MemoryStore.get("bcm_exchagerate", id).getBigDecimal(field);
    }

    /** The money of the rate cell, or null. */
    private static Object cell(String entity, String account, String source, String target) {
        // Reads every fmoney cell of cube M1 and returns the first whose Entity, Account, Process
        // and Currency members all match. Each dimension's position is looked up by name because
        // the order comes from the cube's CellSet.
        CellSet cells = new OlapConnection("M1").query(new String[]{"fmoney"}, new ArrayList<>());
        List<String> dims = Arrays.asList(cells.getDimensions());
        for (String[] members : cells.getMembers()) {
            if (entity.equals(members[dims.indexOf("Entity")]) && account.equals(members[dims.indexOf("Account")])
                    && source.equals(members[dims.indexOf("Process")]) && target.equals(members[dims.indexOf("Currency")])) {
                return cells.get(members, "fmoney");
            }
        }
        return null;
    }

    @Test
    void rateFormulaCalculatesRowsFollowsReverseAndTriangleRowsAndWritesTheCube() {
        // The rows are 101 for A from CNY to USD and 102 for its reverse, USD to CNY, marked
        // mutual from 101. Then come 104 for A from USD to EUR, 105 for A from CNY to EUR with no
        // rates and a triangle through USD, and 103 for B from CNY to USD.
        rate(101L, 11L, 21L, 32L, "0.1400", "0.1350");
        rate(102L, 11L, 22L, 31L, "7.1429", "7.4074", "mutual", true, "fromid", 101L);
        rate(104L, 11L, 22L, 33L, "0.9000", "0.9100");
        rate(105L, 11L, 21L, 33L, null, null, "triangle", "USD");
        rate(103L, 12L, 21L, 32L, "0.1390", "0.1300");
        // Formula 201 names no entity, so it applies to both A and B, setting AverageRate to
        // ClosingRate*0.98.
        StandIn.row("bcm_rateformula", "id", 201L, "model", model, "status", "1", "account", ref("bcm_accountmembertree", 41L),
                "formula", "ClosingRate*0.98", "executionorder", 1);
        // A user-defined rate account under ExchangeRate: its field is the lowercased number.
        member("bcm_accountmembertree", 40L, "ExchangeRate");
        member("bcm_accountmembertree", 43L, "UserdefinedRate1", "datatype", "2", "parent", ref("bcm_accountmembertree", 40L),
                "longnumber", "ExchangeRate!UserdefinedRate1");
        // Formula 203 runs second and only for A, so it sees the new average: (0.1400 + 0.1372) /
        // 2 = 0.1386.
        StandIn.row("bcm_rateformula", "id", 203L, "model", model, "status", "1", "entity", ref("bcm_entitymembertree", 11L),
                "account", ref("bcm_accountmembertree", 43L), "formula", "(ClosingRate + AverageRate) / 2", "executionorder", 2);

        ResultBox box = ExchageRateServiceHelper.calcaluateRateFormula(item());

        // No entity has a closed period, so no closed-period message is given.
        assertTrue(box.getMessageList().isEmpty());
        // 0.1400*0.98 gives 0.1372, and the reverse row gets 1/0.1372 = 7.2886. For B, 0.1390*0.98
        // = 0.13622, stored to 4 places as 0.1362.
        assertEquals(new BigDecimal("0.1372"), stored(101L, "average"));
        assertEquals(new BigDecimal("7.2886"), stored(102L, "average"));
        assertEquals(new BigDecimal("0.1362"), stored(103L, "average"));
        // Triangle row 105 goes through USD, using row 104's new average of 0.9000*0.98 = 0.882.
        // Its average is 0.1372*0.882 = 0.1210, and its closing rate is 0.1400*0.9000 = 0.1260.
        assertEquals(new BigDecimal("0.1210"), stored(105L, "average"));
        assertEquals(new BigDecimal("0.1260"), stored(105L, "periodend"));
        // Cube values are compared with compareTo, so a different scale does not fail the check.
        assertEquals(0, new BigDecimal("0.1372").compareTo((BigDecimal) cell("A", "AverageRate", "CNY", "USD")));
        assertEquals(0, new BigDecimal("0.1362").compareTo((BigDecimal) cell("B", "AverageRate", "CNY", "USD")));
        assertEquals(0, new BigDecimal("0.1210").compareTo((BigDecimal) cell("A", "AverageRate", "CNY", "EUR")));
        assertEquals(new BigDecimal("0.1386"), stored(101L, "userdefinedrate1"));
        assertEquals(0, new BigDecimal("0.1386").compareTo((BigDecimal) cell("A", "UserdefinedRate1", "CNY", "USD")));
        // The data lists the calculated entity numbers joined by commas. Sorting them through a
        // TreeSet makes the check independent of their order.
        assertEquals("A,B", String.join(",", new TreeSet<>(Arrays.asList(((String) box.getData()).split(",")))));
    }

    @Test
    void aFailingFormulaIsReportedAndKeepsTheRate() {
        // Formula 202 divides B's ClosingRate by zero.
        rate(103L, 12L, 21L, 32L, "0.1390", "0.1300");
        StandIn.row("bcm_rateformula", "id", 202L, "model", model, "status", "1", "entity", ref("bcm_entitymembertree", 12L),
                "account", ref("bcm_accountmembertree", 42L), "formula", "ClosingRate/0", "executionorder", 1);

        ResultBox box = ExchageRateServiceHelper.calcaluateRateFormula(item());

        assertTrue(box.isError());
        // The message names the stored value, not the exception, as the value before the formula.
        assertTrue(box.getMessageText().startsWith("计算公式ClosingRate/0,科目ClosingRate,原值为0.1390时"), box.getMessageText());
        // After the failure, row 103 still holds the closing rate it had before the run.
        assertEquals(new BigDecimal("0.1390"), stored(103L, "periodend"));
    }

    @Test
    void entitiesWithAClosedPeriodAreLeftOutWhenCheckedByParameter() {
        // Only A has a period status row, with datastatus true. B has none, so with CM012 on, B is
        // left out and named in a message.
        periodCheckOn();
        StandIn.row("bcm_orgperiodstatus", "model", 1L, "scenario", 2L, "year", 3L, "period", 4L,
                "entity", ref("bcm_entitymembertree", 11L), "datastatus", true);
        rate(101L, 11L, 21L, 32L, "0.1400", "0.1350");
        rate(103L, 12L, 21L, 32L, "0.1390", "0.1300");
        StandIn.row("bcm_rateformula", "id", 201L, "model", model, "status", "1", "account", ref("bcm_accountmembertree", 41L),
                "formula", "ClosingRate*0.98", "executionorder", 1);
        StandIn.row("bcm_rateformula", "id", 202L, "model", model, "status", "1", "entity", ref("bcm_entitymembertree", 12L),
                "account", ref("bcm_accountmembertree", 42L), "formula", "ClosingRate*2", "executionorder", 2);

        ResultBox box = ExchageRateServiceHelper.calcaluateRateFormula(item());

        assertTrue(box.getMessageList().stream().anyMatch(m -> m.getMessage().contains("B")));
        // A still gets 0.1400*0.98 = 0.1372. Neither formula touches B's row, and the data lists
        // only A.
        assertEquals(new BigDecimal("0.1372"), stored(101L, "average"));
        assertEquals(new BigDecimal("0.1300"), stored(103L, "average"));
        assertEquals(new BigDecimal("0.1390"), stored(103L, "periodend"));
        assertEquals("A", box.getData());
    }

    @Test
    void sharedEntitiesAreCalculatedFromTheSharedRowsOnly() {
        // Every entity shares its rates: the rows of scenario 0 are calculated, those of the
        // scenario itself are not read (no unshared entity is left, so that query is skipped).
        rate(101L, 11L, 21L, 32L, "0.1400", "0.1350", "scene", 0L);
        rate(103L, 12L, 21L, 32L, "0.1390", "0.1300", "scene", 0L);
        rate(106L, 11L, 21L, 32L, "0.5000", "0.5000");
        StandIn.row("bcm_ratesharescene", "entity", ref("bcm_entitymembertree", 11L), "scene", ref("bcm_scenemembertree", 2L));
        StandIn.row("bcm_ratesharescene", "entity", ref("bcm_entitymembertree", 12L), "scene", ref("bcm_scenemembertree", 2L));
        StandIn.row("bcm_rateformula", "id", 201L, "model", model, "status", "1", "account", ref("bcm_accountmembertree", 41L),
                "formula", "ClosingRate*0.98", "executionorder", 1);

        ExchageRateServiceHelper.calcaluateRateFormula(item());

        // The shared row 101 gets 0.1372 and that value is written to A's cube cell, while row 106
        // is not read.
        assertEquals(new BigDecimal("0.1372"), stored(101L, "average"));
        assertEquals(new BigDecimal("0.5000"), stored(106L, "average"));
        assertEquals(0, new BigDecimal("0.1372").compareTo((BigDecimal) cell("A", "AverageRate", "CNY", "USD")));
    }

    @Test
    void importUpdatesAndAddsRowsAndReleasesReverseRows() {
        // Rows 101 and 102 form a mutual pair, with 102 the reverse of 101.
        rate(101L, 11L, 21L, 32L, "0.1400", "0.1350", "mutual", true);
        rate(102L, 11L, 22L, 31L, "7.1429", "7.4074", "mutual", true, "fromid", 101L);
        // The import maps the source field closerate to the account ClosingRate.
        StandIn.row("bcm_ratefieldsetting", "model", model, "sourcefield", "closerate", "rateaccount", ref("bcm_accountmembertree", 42L));
        // Table rows are source currencies and columns are targets. USD to CNY updates the
        // existing row 102, while USD to EUR has no row yet and is added.
        Table<String, String, Map<String, BigDecimal>> table = HashBasedTable.create();
        table.put("USD", "CNY", Collections.singletonMap("ClosingRate", new BigDecimal("7.0")));
        table.put("USD", "EUR", Collections.singletonMap("ClosingRate", new BigDecimal("0.9")));

        ResultBox box = ExchageRateServiceHelper.sysImportRate(item(SimpleItem.newOne(11L, "A")), table);

        assertFalse(box.isError(), box.getMessageText());
        // The imported 7.0 is stored at scale 15, so equals is checked against exactly that scale.
        assertEquals(new BigDecimal("7.000000000000000"), stored(102L, "periodend"));
        // Overwriting the reverse row breaks the pair, so both 102 and 101 lose mutual.
        DynamicObject released = MemoryStore.get("bcm_exchagerate", 102L);
        assertFalse(released.getBoolean("mutual"));
        assertFalse(MemoryStore.get("bcm_exchagerate", 101L).getBoolean("mutual"));
        DynamicObject added = MemoryStore.rows("bcm_exchagerate").stream()
                .filter(r -> "EUR".equals(r.getString("target.number"))).findFirst().get();
        // The existing eseq values are 1 and 2, so the added row gets 3.
        assertEquals(3, added.getInt("eseq"));
        assertEquals(0, new BigDecimal("0.9").compareTo((BigDecimal) cell("A", "ClosingRate", "USD", "EUR")));
    }

    @Test
    void filterMatchesNothingWithoutAPeriodReadsSharedRowsFromScenarioZeroAndTheLastPeriod() {
        SimpleItem m = SimpleItem.newOne(1L, "M1");
        FixedItem noPeriod = FixedItem.newOne(m, SimpleItem.newOne(2L, "Actual"), SimpleItem.newOne(3L, "FY2024"),
                SimpleItem.newOne(0L, ""), SimpleItem.newOne(11L, "A"));
        // A key with period id 0 and an empty period number gives a filter whose property is "1"
        // rather than a filter on the rate fields.
        assertEquals("1", ExchageRateServiceHelper.getFilter(noPeriod, false).getProperty());

        // A shares scenario 2, so the filter for A reads the scene 0 row 101 and not A's own row
        // 106.
        rate(101L, 11L, 21L, 32L, "0.1400", "0.1350", "scene", 0L);
        rate(106L, 11L, 21L, 32L, "0.5000", "0.5000");
        StandIn.row("bcm_ratesharescene", "entity", ref("bcm_entitymembertree", 11L), "scene", ref("bcm_scenemembertree", 2L));
        QFilter filter = ExchageRateServiceHelper.getFilter(item(SimpleItem.newOne(11L, "A")), false);
        assertTrue(filter.matches(MemoryStore.get("bcm_exchagerate", 101L)));
        assertFalse(filter.matches(MemoryStore.get("bcm_exchagerate", 106L)));

        // The last period before M01 of FY2024 is M12 of FY2023.
        member("bcm_fymembertree", 5L, "FY2023");
        member("bcm_periodmembertree", 6L, "M12");
        rate(107L, 11L, 21L, 32L, "0.1500", "0.1500", "scene", 0L, "fy", ref("bcm_fymembertree", 5L),
                "period", ref("bcm_periodmembertree", 6L));
        // With the last-period flag set, the filter moves back to FY2023 M12, so it matches row
        // 107 and no longer matches row 101.
        QFilter last = ExchageRateServiceHelper.getFilter(item(SimpleItem.newOne(11L, "A")), true);
        assertTrue(last.matches(MemoryStore.get("bcm_exchagerate", 107L)));
        assertFalse(last.matches(MemoryStore.get("bcm_exchagerate", 101L)));
    }

    @Test
    void rowsAreWrittenPerSceneClearedOnDeleteAndSingleRatesWritten() {
        DynamicObject row = rate(101L, 11L, 21L, 32L, "0.1400", "0.1350");
        List<Pair<String, String>> pairs = Arrays.asList(
                new Pair<>("Entity", "A"), new Pair<>("Year", "FY2024"),
                new Pair<>("Period", "M01"));
        // Writes each row's periodend to its ClosingRate cell for every scene in the set, taking
        // the Entity, Year and Period members from the pairs.
        ExchageRateServiceHelper.saveExchangeRate4Rows(pairs, Collections.singletonList(row), "periodend", "M1", false,
                Collections.singleton("Actual"), OlapSourceEnum.M1);
        assertEquals(0, new BigDecimal("0.14").compareTo((BigDecimal) cell("A", "ClosingRate", "CNY", "USD")));

        // The same call with the delete flag set to true clears that cell, so it reads back as
        // null.
        ExchageRateServiceHelper.saveExchangeRate4Rows(pairs, Collections.singletonList(row), "periodend", "M1", true,
                Collections.singleton("Actual"), OlapSourceEnum.M1);
        assertNull(cell("A", "ClosingRate", "CNY", "USD"));

        List<Pair<String, String>> withScene = new ArrayList<>(pairs);
        withScene.add(new Pair<>("Scenario", "Actual"));
        // saveExchangeRate takes the scenario from the pairs and writes one given value, here to
        // the AverageRate cell.
        ExchageRateServiceHelper.saveExchangeRate(withScene, row, "average", new BigDecimal("0.1350"), "M1");
        assertEquals(0, new BigDecimal("0.1350").compareTo((BigDecimal) cell("A", "AverageRate", "CNY", "USD")));
    }

    @Test
    void importMappingIsKeyedByRateAccount() {
        StandIn.row("bcm_ratefieldsetting", "model", model, "sourcefield", "closerate", "rateaccount", ref("bcm_accountmembertree", 42L));
        StandIn.row("bcm_ratefieldsetting", "model", model, "sourcefield", "avgrate", "rateaccount", ref("bcm_accountmembertree", 41L));
        Map<String, String> expected = new HashMap<>();
        expected.put("ClosingRate", "closerate");
        expected.put("AverageRate", "avgrate");
        // The map is keyed by rate account number, and each value is the import source field.
        assertEquals(expected, ExchageRateServiceHelper.getRateImportFieldMapping(1L));
    }
}
