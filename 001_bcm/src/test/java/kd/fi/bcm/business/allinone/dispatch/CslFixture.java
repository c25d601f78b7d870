/*
 * Shared setup for the consolidation dispatcher tests. setUp resets StandIn and stores model M1
 * with its dimensions, the Sales account, CNY and USD, four processes, the org tree and one rate;
 * the model row is kept in a static field that member and org read. cell and value write and read
 * Sales cells of FY2024 Actual through an OlapConnection on M1, with keys in DIMS order. ctx
 * builds the execute context for one org, and calcStatus reads the merge control rows the
 * dispatcher writes.
 */
package kd.fi.bcm.business.allinone.dispatch;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.olap.common.CellSet;
import kd.bos.olap.dataSources.OlapConnection;
import kd.bos.olap.dataSources.SaveCommandInfo;
import kd.bos.orm.impl.MemoryStore;
import kd.fi.bcm.business.allinone.model.ExecuteContext;
import kd.fi.bcm.business.model.SimpleItem;
import kd.fi.bcm.common.StandIn;

/**
 * Model M1 with a change-type dimension and the tree Entity > Group (CNY) > A (CNY), B (USD), open
 * periods for all three in Actual FY2024 M02, and a closing rate USD to CNY of 7 for B.
 */
public final class CslFixture {

    /**
     * Member order of every cell key written or read here; cell and value both build their keys in
     * this order.
     */
    public static final String[] DIMS = {"Entity", "Account", "Year", "Period", "Scenario", "Currency", "Process", "ChangeType"};

    /**
     * Assigned at the start of setUp and read by member and org, so those must not run before it.
     */
    public static DynamicObject model;

    private CslFixture() {
    }

    public static void setUp() {
        StandIn.reset();
        model = StandIn.row("bcm_model", "id", 1L, "number", "M1");
        StandIn.row("bcm_dimension", "id", 5L, "number", "Entity", "shortnumber", "E", "model", model);
        StandIn.row("bcm_dimension", "id", 8L, "number", "ChangeType", "shortnumber", "CT", "model", model);
        StandIn.row("bcm_dimension", "id", 7L, "number", "Account", "shortnumber", "A", "model", model);
        member("bcm_accountmembertree", 70L, "Sales");
        DynamicObject cny = member("bcm_currencymembertree", 41L, "CNY");
        DynamicObject usd = member("bcm_currencymembertree", 42L, "USD");
        // Processes take ids in list order: EIRpt 51, IRpt 52, ERAdj 53, RAdj 54.
        long id = 51L;
        for (String process : Arrays.asList("EIRpt", "IRpt", "ERAdj", "RAdj")) {
            member("bcm_processmembertree", id++, process);
        }
        // The root Entity (10) gets no currency and no period status row, unlike the orgs below
        // it.
        DynamicObject root = StandIn.row("bcm_entitymembertree", "id", 10L, "number", "Entity", "longnumber", "Entity", "storagetype", "1", "model", model);
        DynamicObject group = org(11L, "Group", root, cny);
        org(12L, "A", group, cny);
        DynamicObject b = org(13L, "B", group, usd);
        // The rate row belongs to org B with scene 30, fy 31 and period 32, the same ids ctx uses
        // for Actual, FY2024 and M02.
        StandIn.row("bcm_exchagerate", "model", model, "scene", 30L, "fy", 31L, "period", 32L, "entity", b, "source", usd, "target", cny,
                "periodend", new BigDecimal("7"));
    }

    private static DynamicObject member(String entity, long id, String number) {
        return StandIn.row(entity, "id", id, "number", number, "name", number, "longnumber", number, "storagetype", "1", "model", model);
    }

    /**
     * Each org also gets an open period status row, datastatus true, for scenario 30, year 31 and
     * period 32.
     */
    private static DynamicObject org(long id, String number, DynamicObject parent, DynamicObject currency) {
        DynamicObject org = StandIn.row("bcm_entitymembertree", "id", id, "number", number, "name", number + " Co", "longnumber", number,
                "storagetype", "1", "parent", parent, "model", model, "currency", currency);
        StandIn.row("bcm_orgperiodstatus", "model", 1L, "scenario", 30L, "year", 31L, "period", 32L, "entity", org, "datastatus", true);
        return org;
    }

    /** A cell of Sales in Actual FY2024. */
    public static void cell(String org, String period, String currency, String process, String changeType, String value) {
        CellSet cells = new CellSet(DIMS, new String[]{"fmoney"});
        cells.set(new String[]{org, "Sales", "FY2024", period, "Actual", currency, process, changeType}, "fmoney", new BigDecimal(value));
        new OlapConnection("M1").save(new SaveCommandInfo(), cells);
    }

    /** The value of the Sales cell in Actual FY2024 as plain text, null when there is none. */
    public static String value(String org, String period, String currency, String process, String changeType) {
        CellSet cells = new OlapConnection("M1").query(new String[]{"fmoney"}, Collections.emptyList());
        Object value = cells.get(new String[]{org, "Sales", "FY2024", period, "Actual", currency, process, changeType}, "fmoney");
        // Parsing toString and stripping trailing zeros makes 150.00 and 150 both read as 150, so
        // tests can compare text.
        return value == null ? null : new BigDecimal(value.toString()).stripTrailingZeros().toPlainString();
    }

    /** The consolidation context of the org in Actual FY2024 M02. */
    public static ExecuteContext ctx(long orgId, String org) {
        // The ids 30, 31 and 32 match the period status and rate rows stored in setUp.
        return new ExecuteContext(new SimpleItem(1L, "M1"), new SimpleItem(orgId, org), new SimpleItem(31L, "FY2024"),
                new SimpleItem(32L, "M02"), new SimpleItem(30L, "Actual"), false);
    }

    /** The calculate status of the org's row in the currency, null when it has none. */
    public static String calcStatus(String org, String currency) {
        // Returns the first matching row in store order, so any later row for the same org and
        // currency is ignored.
        for (DynamicObject row : MemoryStore.rows("bcm_mergecontrolstatus")) {
            if (org.equals(row.getString("orgnumber")) && currency.equals(row.getString("currencynumber"))) {
                return row.getString("calculatestatus");
            }
        }
        return null;
    }
}
