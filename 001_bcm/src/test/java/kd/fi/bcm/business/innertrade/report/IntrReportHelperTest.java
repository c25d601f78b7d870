/*
 * Drives IntrReportHelper and QueryIntrDataHelper over template 601. The tests save a report of
 * one trade row, read its header and data back, submit it, resave an unchanged row, pick unique
 * fields by template usage, and check single rows. report and param build the same group,
 * scenario, year, period and currency context, so data saved through one is found through the
 * other.
 */
package kd.fi.bcm.business.innertrade.report;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.impl.MemoryStore;
import kd.fi.bcm.business.innertrade.model.IntrField;
import kd.fi.bcm.business.innertrade.model.IntrMergeParam;
import kd.fi.bcm.business.innertrade.model.IntrReportData;
import kd.fi.bcm.business.innertrade.model.IntrRow;
import kd.fi.bcm.business.innertrade.model.IntrTable;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.Tuple;
import kd.fi.bcm.common.enums.innertrade.IntrReportStatusEnum;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class IntrReportHelperTest {

    @BeforeEach
    void setUp() {
        IntrFixture.load();
    }

    /**
     * Builds a report whose table header is the template's merge fields. Its single row, at sheet
     * row 3, keys its values by field number: A trades with B on D1 for the given amount.
     */
    private static IntrReportData report(String amount) {
        List<IntrField> head = QueryIntrDataHelper.queryMergeFieldsForMerge(IntrFixture.TMPL);
        IntrRow row = new IntrRow();
        Map<String, Object> data = new HashMap<>();
        data.put("Entity", "A");
        data.put("InternalCompany", "B");
        data.put("DOC", "D1");
        data.put("AMT", new BigDecimal(amount));
        row.setData(data);
        row.setRowNumber(3);
        List<IntrRow> rows = new ArrayList<>();
        rows.add(row);
        // 7L is the id passed again to updateStatus, and the table holds the head and the one row.
        return new IntrReportData(7L, IntrFixture.TMPL, Pair.onePair(IntrFixture.MODEL, "M1"),
                Tuple.create(IntrFixture.G, "G", "G"), Pair.onePair(IntrFixture.SCENE, "Actual"),
                Pair.onePair(IntrFixture.YEAR, "FY2025"), Pair.onePair(IntrFixture.PERIOD, "M01"),
                Pair.onePair(IntrFixture.CNY, "CNY"), "{}", "sm", new IntrTable(head, rows));
    }

    /**
     * Same context as report, used to query the saved data back.
     */
    private static IntrMergeParam param() {
        return new IntrMergeParam(Pair.onePair(IntrFixture.MODEL, "M1"), IntrFixture.TMPL, Tuple.create(IntrFixture.G, "G", "G"),
                Pair.onePair(IntrFixture.SCENE, "Actual"), Pair.onePair(IntrFixture.YEAR, "FY2025"),
                Pair.onePair(IntrFixture.PERIOD, "M01"), Pair.onePair(IntrFixture.CNY, "CNY"));
    }

    @Test
    void savesReadsAndSubmitsAReport() {
        // saveReport returns the header id, which getReportInfo must then find by the context ids
        // alone.
        Long rptId = IntrReportHelper.saveReport(report("100"));

        DynamicObject rpt = IntrReportHelper.getReportInfo(IntrFixture.MODEL, IntrFixture.TMPL, IntrFixture.G,
                IntrFixture.SCENE, IntrFixture.YEAR, IntrFixture.PERIOD, IntrFixture.CNY);
        assertEquals(rptId, rpt.getLong("id"));
        // A freshly saved report is in EDITING status.
        assertEquals(IntrReportStatusEnum.EDITING.value, rpt.getString("reportstatus"));
        IntrTable table = QueryIntrDataHelper.queryIntrDataByParam(param());
        assertEquals(1, table.getRows().size());
        assertEquals(0, new BigDecimal("100").compareTo((BigDecimal) table.getRows().get(0).getData().get("AMT")));
        // The row number given at save time, 3, comes back with the data.
        assertEquals(Integer.valueOf(3), table.getRows().get(0).getRowNumber());

        // Submitting moves the status to REPORTED and counts the submission, so committimes goes
        // to 1.
        IntrReportHelper.updateStatus(7L, rptId, IntrReportStatusEnum.REPORTED.value, "0");
        DynamicObject submitted = MemoryStore.get("bcm_intrreportentity", rptId);
        assertEquals(IntrReportStatusEnum.REPORTED.value, submitted.getString("reportstatus"));
        assertEquals(1, submitted.getInt("committimes"));
    }

    @Test
    void aResubmittedRowWithTheSameNumericKeyKeepsItsId() {
        IntrReportHelper.saveReport(report("12.50"));
        // Id of the one stored data row after the first save.
        Long firstId = MemoryStore.rows("bcm_extenddata_bus").get(0).getLong("id");

        // Same key and the same amount again, 12.50 with its scale in both saves.
        IntrReportHelper.saveReport(report("12.50"));

        // The second save updates in place: there is still one row, with the same id.
        assertEquals(1, MemoryStore.rows("bcm_extenddata_bus").size());
        assertEquals(firstId, MemoryStore.rows("bcm_extenddata_bus").get(0).getLong("id"));
    }

    @Test
    void uniqueFieldsDependOnTheTemplateUsage() {
        List<IntrField> fields = QueryIntrDataHelper.queryMergeFieldsForMerge(IntrFixture.TMPL);
        // With usage "0" the key is Entity, InternalCompany and DOC. Usage "1" adds AMT, the only
        // other template field marked unique.
        assertEquals("[Entity, InternalCompany, DOC]", names(IntrReportHelper.getUniqueFields(fields, "0")));
        assertEquals("[Entity, InternalCompany, DOC, AMT]", names(IntrReportHelper.getUniqueFields(fields, "1")));
    }

    @Test
    void checkRejectsAMissingRequiredValueAndAPairOutsideTheGroup() {
        // checkIntrData looks fields up by number and checks only those marked required, which
        // here is DOC.
        Map<String, IntrField> fieldMap = new HashMap<>();
        List<IntrField> fields = QueryIntrDataHelper.queryMergeFieldsForMerge(IntrFixture.TMPL);
        fields.forEach(f -> fieldMap.put(f.getNumber(), f));
        List<IntrField> required = new ArrayList<>();
        fields.stream().filter(IntrField::isRequired).forEach(required::add);
        // Seller and buyer orgs under group G for the period; the last argument is null.
        Map<String, kd.fi.bcm.common.cache.IDNumberTreeNode> orgs = IntrReportHelper.getSellerBuyerEntity(IntrFixture.MODEL,
                Tuple.create(IntrFixture.G, "G", "G"), kd.fi.bcm.business.model.SimpleItem.newOne(IntrFixture.SCENE, "Actual"),
                kd.fi.bcm.business.model.SimpleItem.newOne(IntrFixture.YEAR, "FY2025"),
                kd.fi.bcm.business.model.SimpleItem.newOne(IntrFixture.PERIOD, "M01"), null);
        DynamicObject ok = IntrFixture.tradeRow("S1", "A", "B", "D1", "5");
        DynamicObject noDoc = IntrFixture.tradeRow("S1", "A", "B", null, "5");
        // Internal company X is not among the orgs under G.
        DynamicObject outside = IntrFixture.tradeRow("S1", "A", "X", "D1", "5");

        // A complete row within the group gives null. An error comes back as a message naming the
        // offending value: DOC for the missing document, X for the outside counterparty.
        assertNull(IntrReportHelper.checkIntrData("M1", orgs, "G", fieldMap, required, ok, new HashMap<>()));
        assertTrue(IntrReportHelper.checkIntrData("M1", orgs, "G", fieldMap, required, noDoc, new HashMap<>()).contains("DOC"));
        assertTrue(IntrReportHelper.checkIntrData("M1", orgs, "G", fieldMap, required, outside, new HashMap<>()).contains("X"));
    }

    /**
     * Joins field numbers in List.toString form, e.g. "[Entity, DOC]".
     */
    private static String names(List<IntrField> fields) {
        List<String> names = new ArrayList<>();
        fields.forEach(f -> names.add(f.getNumber()));
        return names.toString();
    }
}
