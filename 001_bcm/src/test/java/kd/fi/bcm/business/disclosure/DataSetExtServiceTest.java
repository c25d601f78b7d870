/*
 * Checks the extended-data dataset services in three areas. The first is typing a dataset's
 * columns by the extend structure and splitting them into calculable and uncalculable ones. The
 * second is the dimension filter rules of a query, and the third is the member name lookup keyed
 * by dimension and number. Each test starts from a reset StandIn store holding one model, M1 with
 * id 1.
 */
package kd.fi.bcm.business.disclosure;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.google.common.collect.HashMultimap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.fi.bcm.business.extdata.sql.EdQueryComInfo;
import kd.fi.bcm.common.StandIn;

class DataSetExtServiceTest {

    private DynamicObject model;

    @BeforeEach
    void setUp() {
        StandIn.reset();
        model = StandIn.row("bcm_model", "id", 1L, "number", "M1");
    }

    @Test
    void columnsOfADatasetAreTypedAndSplitIntoCalculableOnes() {
        // Group G1 holds two columns: amount with datatype 1 and memo with datatype 3. The split
        // below then puts datatype 1 on the cal side.
        DynamicObject group = StandIn.row("bcm_structofextend", "id", 201L, "number", "G1", "model", model);
        StandIn.row("bcm_structofextend", "id", 202L, "number", "amount", "datatype", "1", "parent", group, "model", model);
        StandIn.row("bcm_structofextend", "id", 203L, "number", "memo", "datatype", "3", "parent", group, "model", model);
        DataSetExtService service = new DataSetExtService();

        Map<String, String> types = service.getColsTypeMapped(new String[]{"memo", "amount"}, 1L, "G1");

        // The result keeps the order of the requested columns, memo before amount, not the order
        // of the structure rows.
        assertEquals(Arrays.asList("memo", "amount"), Arrays.asList(types.keySet().toArray()));
        assertEquals("1", types.get("amount"));
        // A LinkedHashMap keeps the toString output compared below in a fixed order.
        Map<String, String> cols = new LinkedHashMap<>();
        cols.put("amount", "f1");
        cols.put("memo", "f3");
        assertEquals("{amount=f1}", service.getFieldsByType(cols, types, "cal").toString());
        assertEquals("{memo=f3}", service.getFieldsByType(cols, types, "uncal").toString());
    }

    @Test
    void filterNeedsEveryBaseDimensionAndOneProcessAndAuditTrail() {
        EdQueryComInfo query = new EdQueryComInfo("M1", "G1", "DM1");
        // Every base dimension gets one member but Process is left out, so the first check throws.
        for (String dim : new String[]{"Scenario", "Year", "Period", "Entity", "Currency", "AuditTrail"}) {
            query.addDimFilter(dim, "x");
        }
        DataSetExtService service = new DataSetExtService();
        assertThrows(KDBizException.class, () -> service.filterMapCheck(query));
        // Process with two members also fails. After Process is set again to the single member
        // IRpt, the check returns without an exception.
        query.addDimFilter("Process", "IRpt", "RAdj");
        assertThrows(KDBizException.class, () -> service.filterMapCheck(query));
        query.addDimFilter("Process", "IRpt");
        service.filterMapCheck(query);
    }

    @Test
    void memberNamesAreKeyedByDimensionAndNumber() {
        DynamicObject dim = StandIn.row("bcm_dimension", "id", 101L, "number", "Entity", "model", model);
        StandIn.row("bcm_entitymembertree", "id", 11L, "number", "A", "name", "A Co", "dimension", dim, "model", model);
        StandIn.row("bcm_entitymembertree", "id", 12L, "number", "B", "name", "B Co", "dimension", dim, "model", model);
        // Only A is requested, so B's name stays out of the result table and its size is 1.
        HashMultimap<String, String> dims = HashMultimap.create();
        dims.put("Entity", "A");

        assertEquals("A Co", DatasetServiceHelper.getmenberNameMap(dims, "M1").get("Entity", "A"));
        assertEquals(1, DatasetServiceHelper.getmenberNameMap(dims, "M1").size());
    }
}
