/*
 * Checks that extension-data queries give stored rows one by one when every queried member is an
 * editable leaf, sum them by the other fields when a parent member is queried, and read several
 * orgs at once. setUp resets StandIn and builds model M1 through model(), which adds dimensions,
 * member trees, the extension group and five data rows. info() builds the dimension filters and
 * selected fields for one query, and rows() turns the returned DataSet into sorted "remark=amount"
 * strings, so row order in the result does not matter.
 */
package kd.fi.bcm.business.extdata;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.bcm.business.extdata.special.ExtMultiOrgQueryService;
import kd.fi.bcm.business.extdata.sql.EdQueryComInfo;
import kd.fi.bcm.common.StandIn;

/**
 * Model M1 (show number M1S), entity Group > (A, B); Process PRPT > IRpt; AuditTrail ATTotal >
 * EntityInput; extension group EG1 (in merge) with Amount (numext1) and Remark (textext1);
 * rows of EntityInput: A IRpt x=10, A IRpt x=5, A IRpt y=7, A ERpt x=100, B IRpt z=3.
 */
class ExtDataQueryServiceTest {

    @BeforeEach
    void setUp() {
        StandIn.reset();
        model(1L, "M1");
    }

    private void model(long id, String number) {
        // All ids of a model are offset by id*100, so a second model does not collide with the
        // first: M1's Group gets 110, M2's gets 210, and their data rows are 101..105 and
        // 201..205.
        long o = id * 100;
        DynamicObject model = StandIn.row("bcm_model", "id", id, "number", number, "shownumber", number + "S");
        String[][] dims = {{"Entity", "org"}, {"Process", "process"}, {"AuditTrail", "audittrail"}, {"Scenario", "scenario"},
                {"Year", "year"}, {"Period", "period"}, {"Currency", "currency"}};
        // Each dimension is mapped to the column of bcm_extenddata named second, for example
        // Entity to org, which is the field data() fills.
        for (int i = 0; i < dims.length; i++) {
            StandIn.row("bcm_dimension", "id", o + i, "number", dims[i][0], "fieldmapped", dims[i][1], "model", model);
        }
        DynamicObject group = member(model, "bcm_entitymembertree", o + 10, "Group", null);
        member(model, "bcm_entitymembertree", o + 11, "A", group);
        member(model, "bcm_entitymembertree", o + 12, "B", group);
        DynamicObject prpt = member(model, "bcm_processmembertree", o + 20, "PRPT", null);
        member(model, "bcm_processmembertree", o + 21, "IRpt", prpt);
        DynamicObject at = member(model, "bcm_audittrialmembertree", o + 30, "ATTotal", null);
        member(model, "bcm_audittrialmembertree", o + 31, "EntityInput", at);
        member(model, "bcm_scenemembertree", o + 40, "S1", null);
        member(model, "bcm_fymembertree", o + 41, "FY2024", null);
        member(model, "bcm_periodmembertree", o + 42, "M01", null);
        member(model, "bcm_currencymembertree", o + 43, "CNY", null);
        // The group row has parent 0L, and its two fields hang under it through parent o+50, so
        // Amount and Remark both belong to EG1.
        StandIn.row("bcm_structofextend", "id", o + 50, "number", "EG1", "grouptype", "1", "isparticipmerge", true, "model", id, "parent", 0L);
        StandIn.row("bcm_structofextend", "id", o + 51, "number", "Amount", "fieldmapped", "numext1", "model", id, "parent", o + 50);
        StandIn.row("bcm_structofextend", "id", o + 52, "number", "Remark", "fieldmapped", "textext1", "model", id, "parent", o + 50);
        StandIn.row("bcm_extendsmodel", "id", o + 60, "number", "XM1", "name", "Loans", "enable", true, "model", model);
        // Querying PRPT for org A sums by remark: x gives 10+5=15 and y gives 7. The ERpt row with
        // 100 is left out because ERpt is not a process member, and B's row is left out by the
        // Entity filter.
        data(o + 1, number, "A", "IRpt", 10, "x");
        data(o + 2, number, "A", "IRpt", 5, "x");
        data(o + 3, number, "A", "IRpt", 7, "y");
        data(o + 4, number, "A", "ERpt", 100, "x");
        data(o + 5, number, "B", "IRpt", 3, "z");
    }

    private DynamicObject member(DynamicObject model, String entity, long id, String number, DynamicObject parent) {
        // A child's longnumber joins its parent's longnumber and its own number with "!", so A
        // under Group becomes "Group!A".
        String longNumber = parent == null ? number : parent.getString("longnumber") + "!" + number;
        return StandIn.row(entity, "id", id, "number", number, "name", number, "longnumber", longNumber,
                "storagetype", "1", "aggoprt", "+", "parent", parent, "model", model);
    }

    private void data(long id, String model, String org, String process, int amount, String remark) {
        StandIn.row("bcm_extenddata", "id", id, "sid", "s" + id, "modelnumber", model + "S", "datamodel", "XM1", "org", org,
                "process", process, "audittrail", "EntityInput", "scenario", "S1", "year", "FY2024", "period", "M01",
                "currency", "CNY", "numext1", amount, "textext1", remark);
    }

    private static EdQueryComInfo info(String model, String process, String... orgs) {
        // The query names the model by its show number, which matches the modelnumber that data()
        // stores, for example "M1S".
        EdQueryComInfo info = new EdQueryComInfo(model + "S", "EG1", "XM1");
        info.addDimFilter("Entity", orgs);
        info.addDimFilter("Process", process);
        info.addDimFilter("AuditTrail", "EntityInput");
        info.addDimFilter("Scenario", "S1");
        info.addDimFilter("Year", "FY2024");
        info.addDimFilter("Period", "M01");
        info.addDimFilter("Currency", "CNY");
        // The fields are selected by name; rows() reads them back by their mapped columns textext1
        // and numext1.
        info.setExtselects(new String[]{"Remark", "Amount"});
        return info;
    }

    private List<String> query(String model, String process) {
        // Only org A is queried here; B's row is reached only through the multi-org test.
        return rows(new ExtDataQueryService().queryDataset(info(model, process, "A")));
    }

    private static List<String> rows(DataSet data) {
        List<String> rows = new ArrayList<>();
        // try-with-resources closes the DataSet once every row has been read.
        try (DataSet ds = data) {
            for (Row row : ds) {
                // intValue drops any fraction, so a summed amount prints as a whole number, for
                // example 15.
                rows.add(row.getString("textext1") + "=" + row.getBigDecimal("numext1").intValue());
            }
        }
        // The sort is by natural string order, so "x=10" comes before "x=5"; that is why the
        // expected lists read [x=10, x=5, y=7].
        rows.sort(null);
        return rows;
    }

    @Test
    void editableLeafMembersGiveTheStoredRowsOneByOne() {
        assertEquals("[x=10, x=5, y=7]", query("M1", "IRpt").toString());
    }

    @Test
    void aParentProcessIsNotEditableSoItsRowsAreSummedByTheOtherFields() {
        assertEquals("[x=15, y=7]", query("M1", "PRPT").toString());
    }

    @Test
    void editabilityIsJudgedForTheQueriedMembersAndEnumFieldsForTheQueriedModel() {
        // The IRpt query runs first so the PRPT query must still sum, showing that editability
        // found for one query's members does not carry over into the next.
        query("M1", "IRpt");
        assertEquals("[x=15, y=7]", query("M1", "PRPT").toString());
        model(2L, "M2");
        // With this datatype "6" row named Amount added for model 2 only, M2's PRPT query returns
        // the three rows unsummed while M1's stays summed.
        StandIn.row("bcm_userdefinedmembertree", "id", 299L, "number", "Amount", "datatype", "6", "model", 2L);
        assertEquals("[x=10, x=5, y=7]", query("M2", "PRPT").toString());
    }

    @Test
    void severalOrgsAreQueriedTogetherByTheMultiOrgService() {
        EdQueryComInfo info = info("M1", "IRpt", "A", "B");
        // Querying A and B together adds B's z=3 to A's three IRpt rows.
        assertEquals("[x=10, x=5, y=7, z=3]", rows(new ExtMultiOrgQueryService().queryNewDataSet(info)).toString());
    }
}
