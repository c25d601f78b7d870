/*
 * Tests extension-data metadata helpers against rows for model 1. These include a dimension
 * Customer mapped to dim1 and an extension group EG1 in the merge holding Amount (numext1) and
 * Remark (textext1). There is also a group EG2 outside the merge. The tests cover how column and
 * dimension numbers map to fields and how extends models load their dimensions and fields. They
 * also check how ExtendDataCustomizedInput turns rows into arrays and when associated dimension
 * members count as a change.
 */
package kd.fi.bcm.business.extdata;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.impl.MemoryStore;
import kd.fi.bcm.business.extdata.model.ExtendsModel;
import kd.fi.bcm.business.extdata.model.FieldEntry;
import kd.fi.bcm.business.extdata.sql.EDRow;
import kd.fi.bcm.common.StandIn;

class ExtMetadataTest {

    @BeforeEach
    void setUp() {
        StandIn.reset();
        StandIn.row("bcm_dimension", "id", 7L, "number", "Customer", "fieldmapped", "dim1", "model", 1L);
        // grouptype 1 with isparticipmerge true, while EG2 has grouptype 2 and false, so only EG1
        // comes back from getExtInMergeGroups.
        StandIn.row("bcm_structofextend", "id", 40L, "number", "EG1", "grouptype", "1", "isparticipmerge", true, "model", 1L, "parent", 0L);
        StandIn.row("bcm_structofextend", "id", 41L, "number", "Amount", "fieldmapped", "numext1", "model", 1L, "parent", 40L);
        StandIn.row("bcm_structofextend", "id", 42L, "number", "Remark", "fieldmapped", "textext1", "model", 1L, "parent", 40L);
        StandIn.row("bcm_structofextend", "id", 50L, "number", "EG2", "grouptype", "2", "isparticipmerge", false, "model", 1L, "parent", 0L);
    }

    @Test
    void fieldsMapInTheGivenOrderAndUnmappedDimensionsFallBack() {
        ExtFieldMappedService service = new ExtFieldMappedService(1L, "EG1");
        // Keys follow the order asked, not the stored order. Tax is not in EG1 and maps to null.
        assertEquals(Arrays.asList("Remark", "Amount", "Tax"), new ArrayList<>(service.getColsFieldMapped(new String[]{"Remark", "Amount", "Tax"}).keySet()));
        assertEquals(Arrays.asList("textext1", "numext1", null), new ArrayList<>(service.getColsFieldMapped(new String[]{"Remark", "Amount", "Tax"}).values()));
        Map<String, String> dims = service.getDimsFieldMapped(new String[]{"Customer", "Process", "Foo"});
        // Customer gives its fieldmapped dim1, Process gives process, and the unknown Foo comes
        // back as its own number.
        assertEquals(Arrays.asList("dim1", "process", "Foo"), new ArrayList<>(dims.values()));
        assertEquals(Collections.singletonList("EG1"), ExtDataUtil.getExtInMergeGroups(1L));
    }

    @Test
    void extendsModelsLoadTheirDimensionsThenTheirFields() {
        // Only this test adds the model row, since only it reads the show number M1S.
        StandIn.row("bcm_model", "id", 1L, "number", "M1", "shownumber", "M1S");
        StandIn.row("bcm_extendsmodel", "id", 60L, "number", "XM1", "name", "Loans", "enable", true, "model", MemoryStore.get("bcm_model", 1L));
        StandIn.row("bcm_extmodelfield", "id", 61L, "extmodelid", 60L, "extfield", MemoryStore.get("bcm_structofextend", 41L), "sequence", 1, "isnecessary", true, "uniquecheck", false);
        // The dimension has uniquecheck true and the field false, each with sequence 1.
        StandIn.row("bcm_extmodeldim", "id", 62L, "extmodelid", 60L, "dimension", MemoryStore.get("bcm_dimension", 7L), "sequence", 1, "isnecessary", false, "uniquecheck", true);
        ExtendsModel model = ExtDataUtil.initExtendsModels(Collections.singleton(60L)).get(60L);
        // Both have sequence 1, yet Customer comes first: dimensions are listed before fields.
        assertEquals(Arrays.asList("Customer", "Amount"), model.getFieldEntry().stream().map(FieldEntry::getNumber).collect(Collectors.toList()));
        assertEquals("numext1", model.getFieldEntryByNumber("Amount").getExtField().getMapped());
        assertTrue(model.getFieldEntryByNumber("Customer").getUniqueCheck());
        // Amount has no enum item, which reads back as 0.
        assertEquals(0L, model.getFieldEntryByNumber("Amount").getExtField().getEnumItemId());
        // enable true reads back as the string 1.
        assertEquals("1", model.getEnable());
        assertEquals("M1S", model.getModelShowNumber());
        assertNull(model.getFieldEntryByNumber("Nope"));
        // An empty id set gives an empty map.
        assertTrue(ExtDataUtil.initExtendsModels(Collections.emptySet()).isEmpty());
    }

    @Test
    void customizedInputGivesEachRowInFieldOrderAsItWasWhenAsked() {
        Map<String, Object> values = new LinkedHashMap<>();
        values.put("Customer", "C1");
        values.put("Amount", 5);
        // A mutable list, so a row can be added after the iterator is made.
        List<EDRow> rows = new ArrayList<>(Collections.singletonList(new EDRow(values)));
        // The meta lists the mapped columns dim1 and numext1, and each array follows that order.
        RowMeta meta = new RowMeta(new Field[]{new Field("dim1", DataType.StringType), new Field("numext1", DataType.IntegerType)});
        ExtendDataCustomizedInput input = new ExtendDataCustomizedInput(rows, meta);
        Iterator<Object[]> it = input.createIterator();
        // Added after the first iterator exists. That iterator still yields one row, while a new
        // iterator yields both.
        rows.add(new EDRow(values));
        assertArrayEquals(new Object[]{"C1", 5}, it.next());
        assertFalse(it.hasNext());
        assertEquals(2, toList(input.createIterator()).size());
        // getRowMeta gives back the meta passed to the constructor.
        assertEquals(meta, input.getRowMeta());
    }

    @Test
    void otherAssociatedMembersOfTheSameDimensionAreAChange() {
        // One association: dimension 7 (Customer) with member 71.
        DynamicObjectCollection assos = new DynamicObjectCollection();
        DynamicObject asso = assos.addNew();
        asso.set("assodim", MemoryStore.get("bcm_dimension", 7L));
        asso.set("assomem", 71L);
        DynamicObject stored = StandIn.row("bcm_structofextend", "id", 43L, "number", "Region", "entryentityasso", assos, "model", 1L);
        Map<String, String> incoming = new HashMap<>();
        incoming.put("dimId", "7");
        incoming.put("id", "71");
        // Same dimension id and member id as stored: no change, so false.
        assertFalse(ExtDataUtil.compareAssoDimMembers(Collections.singletonList(incoming), stored));
        incoming.put("id", "72");
        // Member 72 of the same dimension differs from the stored 71: a change, so true.
        assertTrue(ExtDataUtil.compareAssoDimMembers(Collections.singletonList(incoming), stored));
    }

    private static List<Object[]> toList(Iterator<Object[]> it) {
        List<Object[]> list = new ArrayList<>();
        it.forEachRemaining(list::add);
        return list;
    }
}
