/*
 * Tests ExtendsCommonValidator on rows that import new date-typed members into extension group G1
 * of model M1. setUp registers the model, the Ext dimension and the group. It adds eight date
 * members D1..D8 mapped to dateext1..dateext8 and an enum member E1 mapped to dateext9. It then
 * installs a NEW import context for bcm_structofextend, which every validate call needs. The tests
 * read back a field mapping the validator leaves in ThreadCache under the dimension id 11, so
 * within one test a later row sees the fields reserved by earlier rows.
 */
package kd.fi.bcm.formplugin.dimension.batchimp.validators.extend;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Collections;
import java.util.Map;
import java.util.Optional;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.fi.bcm.common.StandIn;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.DimensionImportContext;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportContextHolder;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportMsgUtils;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportOperateType;

/**
 * The common extension group G1 (ten date fields) of model M1 already maps dateext1..8 to date
 * fields and dateext9 to an enum field whose enum item is a date.
 */
class ExtendsCommonValidatorTest {

    private static final String ENTITY = "bcm_structofextend";
    /**
     * Row template where both %s take the member number, giving long number Ext!G1!<number> under
     * parent G1; storagetype 2 and datatype 4 match the date members set up below.
     */
    private static final String DATE_ROW = "{id:'0',number:'%s',longnumber:'Ext!G1!%s',parent:{number:'G1'},storagetype:'2',datatype:'4'}";

    private DynamicObject model;

    @BeforeEach
    void setUp() {
        StandIn.reset();
        model = StandIn.row("bcm_model", "id", 1L, "number", "M1", "shownumber", "M1S");
        DynamicObject dim = StandIn.row("bcm_dimension", "id", 11L, "model", model, "number", "Ext");
        DynamicObject group = StandIn.row(ENTITY, "id", 50L, "model", model, "number", "G1", "grouptype", "1", "storagetype", "1");
        for (int i = 1; i <= 8; i++) {
            StandIn.row(ENTITY, "id", 50L + i, "model", model, "parent", group, "number", "D" + i, "storagetype", "2",
                    "datatype", "4", "fieldmapped", "dateext" + i);
        }
        // The enum item's own datatype is 4, the same as the date members, while E1 that points at
        // it is datatype 6 and holds dateext9.
        DynamicObject dateEnum = StandIn.row("bcm_enumitem", "id", 81L, "model", 1L, "dimension", 11L, "name", "Deadline", "datatype", "4");
        StandIn.row(ENTITY, "id", 59L, "model", model, "parent", group, "number", "E1", "storagetype", "2", "datatype", "6",
                "enumitem", dateEnum, "fieldmapped", "dateext9");
        // The dry-run flag is false and there are no other rows in the batch.
        ImportContextHolder.setImportContext(new DimensionImportContext(ENTITY, ImportOperateType.NEW, model, dim, false,
                Collections.<ImportBillData>emptyList()));
    }

    private static Optional<String> validate(String number) {
        // A new validator per call, so whatever links two rows lives in the import context or
        // ThreadCache, not in the validator.
        return new ExtendsCommonValidator().validate(new ImportBillData(JSON.parseObject(String.format(DATE_ROW, number, number))));
    }

    @Test
    void anEnumFieldCountsOnceSoTheLastDateFieldIsStillFree() {
        // Nine of the ten date fields are taken (dateext1..9), so D10 passes and is given
        // dateext10.
        assertEquals(Optional.empty(), validate("D10"));
        @SuppressWarnings("unchecked")
        Map<Long, String> mapped = (Map<Long, String>) ThreadCache.get(11L);
        assertEquals("dateext10", mapped.get(0L));
        // the field reserved for D10 counts for the next row of the batch
        assertEquals(Optional.of(ImportMsgUtils.importOverstepMaxLimit()), validate("D11"));
    }

    @Test
    void theLongNumberMustEndWithTheParentAndTheNumber() {
        // Ext!G2!D10 ends in D10 but names G2 while the parent is G1, so the parent/number message
        // comes back; a bare D10 with no separators gets the general format message.
        assertEquals(Optional.of(ImportMsgUtils.longnumberOfParNumFormatIllegal()), new ExtendsCommonValidator().validate(
                new ImportBillData(JSON.parseObject("{id:'0',number:'D10',longnumber:'Ext!G2!D10',parent:{number:'G1'},storagetype:'2',datatype:'4'}"))));
        assertEquals(Optional.of(ImportMsgUtils.longnumberFormatIllegal()), new ExtendsCommonValidator().validate(
                new ImportBillData(JSON.parseObject("{id:'0',number:'D10',longnumber:'D10',parent:{number:'G1'},storagetype:'2',datatype:'4'}"))));
    }
}
