/*
 * Checks that XExtendOutPut writes collected rows into the extended-data entities. setUp builds
 * model M1 with a Customer dimension stored in dim1, and extend group EG with Amount (numext1) and
 * Remark (textext1). It links them through extend model XM1 (id 80) and sets up an
 * IntegrateContext for org A in FY2024/M03. Custom parameters tell the output which extend model
 * to use, which item property feeds each dimension or field, and which field to retain. output
 * places one ValueList under a single MappedRow and runs the writer; rows flattens the stored rows
 * for comparison.
 */
package kd.fi.bcm.business.integrationnew.output;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.impl.MemoryStore;
import kd.fi.bcm.business.integrationnew.ctx.IntegrateContext;
import kd.fi.bcm.business.integrationnew.model.mapped.MappedRow;
import kd.fi.bcm.business.integrationnew.model.value.ValueItem;
import kd.fi.bcm.business.integrationnew.model.value.ValueList;
import kd.fi.bcm.business.integrationnew.service.IntegrateEntity;
import kd.fi.bcm.common.StandIn;

class XExtendOutPutTest {

    private DynamicObject model;
    private DynamicObject group;
    private IntegrateContext ctx;

    @BeforeEach
    void setUp() {
        StandIn.reset();
        model = StandIn.row("bcm_model", "id", 1L, "number", "M1", "shownumber", "M1");
        DynamicObject customer = StandIn.row("bcm_dimension", "id", 7L, "number", "Customer", "fieldmapped", "dim1",
                "issysdimension", false, "model", model);
        // Group type "3" sends rows to bcm_extenddata_bus; changing it to "1" sends them to
        // bcm_extenddata.
        group = StandIn.row("bcm_structofextend", "id", 50L, "number", "EG", "grouptype", "3", "model", model, "parent", 0L);
        DynamicObject amount = StandIn.row("bcm_structofextend", "id", 51L, "number", "Amount", "fieldmapped", "numext1",
                "datatype", "1", "model", model, "parent", 50L);
        DynamicObject remark = StandIn.row("bcm_structofextend", "id", 52L, "number", "Remark", "fieldmapped", "textext1",
                "datatype", "3", "model", model, "parent", 50L);
        StandIn.row("bcm_extendsmodel", "id", 80L, "number", "XM1", "enable", true, "model", model, "extendsgroup", group);
        StandIn.row("bcm_extmodelfield", "id", 81L, "extmodelid", 80L, "extfield", amount, "sequence", 1,
                "isnecessary", false, "uniquecheck", false);
        StandIn.row("bcm_extmodelfield", "id", 82L, "extmodelid", 80L, "extfield", remark, "sequence", 2,
                "isnecessary", false, "uniquecheck", false);
        // Customer is both required and unique, so an item without a customer is dropped and
        // stored rows are identified by customer.
        StandIn.row("bcm_extmodeldim", "id", 83L, "extmodelid", 80L, "dimension", customer, "sequence", 1,
                "isnecessary", true, "uniquecheck", true);
        IntegrateEntity entity = new IntegrateEntity();
        entity.setModel(1L, "M1");
        entity.setScene(20L, "Actual");
        entity.setYear(30L, "FY2024");
        entity.setPeriod(40L, "M03");
        entity.setCurrency(50L, "EC");
        entity.addOrgSchemePair(11L, "A", 70L, "S1");
        ctx = new IntegrateContext(entity, entity.getOrgSchemePairs().get(0));
        ctx.putCustomParam("extendModelId", 80L);
        // The keys are dimension or field numbers; the values are the property names that item
        // sets.
        Map<String, String> singleDimMap = new HashMap<>();
        singleDimMap.put("Customer", "customer");
        singleDimMap.put("Amount", "amount");
        singleDimMap.put("Remark", "remark");
        ctx.putCustomParam("singleDimMap", singleDimMap);
        Map<String, Object> retained = new HashMap<>();
        // Remark is named as the retained field, so an existing remark survives a rewrite of its
        // row.
        retained.put("filternumber", "remark");
        retained.put("reservedfield", "1");
        Map<Long, Map<String, Object>> exAttrMap = new HashMap<>();
        exAttrMap.put(1L, retained);
        ctx.putCustomParam("exAttrMap", exAttrMap);
    }

    @Test
    void theCollectedRowsReplaceTheOrgsRowsWithRepeatsAddedUpAndRetainedFieldsKept() {
        // Stored rows C1 (amount 1, remark "kept") and C9 (amount 3) belong to org A before the
        // run.
        StandIn.row("bcm_extenddata_bus", "id", 90L, "modelnumber", "M1", "datamodel", "XM1", "org", "A", "entity", "A",
                "year", "FY2024", "period", "M03", "currency", "EC", "process", "IRpt", "dim1", "C1", "numext1", 1,
                "textext1", "kept");
        StandIn.row("bcm_extenddata_bus", "id", 91L, "modelnumber", "M1", "datamodel", "XM1", "org", "A", "entity", "A",
                "year", "FY2024", "period", "M03", "currency", "EC", "process", "IRpt", "dim1", "C9", "numext1", 3);
        output(item("C1", "120.5", "new"), item("C1", "30", "new"), item("C2", "40", null), item(null, "999", null));
        // C9 is gone because the org's rows are replaced. The two C1 items add up, 120.5 + 30 =
        // 150.5, and keep the stored remark. C2 is new, and the item without a customer is
        // dropped.
        assertEquals("[C1|150.5|kept, C2|40|null]", rows("bcm_extenddata_bus"));
        // Two rows are inserted: C1 and C2.
        assertEquals(2, ctx.getCustomParam("InsertOlapCount"));
    }

    @Test
    void onlyACommonGroupIsStoredInTheDefaultEntity() {
        // every group type but the common one goes to the _bus entity; a common group goes to the default one
        output(item("C1", "5", null));
        assertEquals("[C1|5|null]", rows("bcm_extenddata_bus"));
        assertEquals("[]", rows("bcm_extenddata"));
        group.set("grouptype", "1");
        // The changed group must be put back in the store for output to read the new type.
        MemoryStore.put("bcm_structofextend", group);
        output(item("C2", "6", null));
        assertEquals("[C2|6|null]", rows("bcm_extenddata"));
    }

    @Test
    void aMergeDeletesOnlyTheStoredRowsWhoseUniqueFieldsAllMatchAnIncomingRow() {
        // Import mode "1" for scheme 70 turns on the merge case this test checks.
        StandIn.row("bcm_isimportmode", "scheme", 70L, "importmode", "1");
        DynamicObject remark = MemoryStore.get("bcm_extmodelfield", 82L);
        // Making Remark unique means rows now match only on both customer and remark.
        remark.set("uniquecheck", true);
        MemoryStore.put("bcm_extmodelfield", remark);
        // An empty exAttrMap means no field is retained.
        ctx.putCustomParam("exAttrMap", new HashMap<>());
        StandIn.row("bcm_extenddata_bus", "id", 90L, "modelnumber", "M1", "datamodel", "XM1", "org", "A", "entity", "A",
                "year", "FY2024", "period", "M03", "currency", "EC", "process", "IRpt", "dim1", "C1", "numext1", 1, "textext1", "x");
        StandIn.row("bcm_extenddata_bus", "id", 91L, "modelnumber", "M1", "datamodel", "XM1", "org", "A", "entity", "A",
                "year", "FY2024", "period", "M03", "currency", "EC", "process", "IRpt", "dim1", "C2", "numext1", 3, "textext1", "y");
        output(item("C1", "5", "y"), item("C2", "6", "x"), item("C2", "7", "y"));
        // Stored C2|3|y matches incoming C2/y and is deleted. Stored C1|1|x matches no incoming
        // pair and stays. C2/6/x and C2/7/y are not added together because their remarks differ.
        assertEquals("[C1|1|x, C1|5|y, C2|6|x, C2|7|y]", rows("bcm_extenddata_bus"));
    }

    private void output(ValueItem... items) {
        ValueList values = new ValueList();
        for (ValueItem item : items) {
            values.addValue(item);
        }
        // Clearing the result first matters when a test calls output twice, so the first call's
        // values are not written again.
        ctx.getResult().clear();
        ctx.getResult().put(new MappedRow(401L, false), values);
        new XExtendOutPut(ctx).output();
    }

    private static ValueItem item(String customer, String amount, String remark) {
        ValueItem item = new ValueItem();
        item.setProperty("customer", customer);
        item.setProperty("amount", amount);
        item.setProperty("remark", remark);
        return item;
    }

    private static String rows(String entity) {
        // The amount is normalised so 150.50 prints as 150.5. A missing amount or remark prints as
        // "null", and sorting makes the list independent of store order.
        return MemoryStore.rows(entity).stream().map(r -> r.getString("dim1") + "|"
                + (r.get("numext1") == null ? null : new java.math.BigDecimal(r.get("numext1").toString()).stripTrailingZeros().toPlainString())
                + "|" + r.getString("textext1")).sorted().collect(Collectors.toList()).toString();
    }
}
