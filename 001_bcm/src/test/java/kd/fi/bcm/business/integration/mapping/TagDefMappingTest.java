/*
 * Drives TagDefMapping on a dimension-map form of scheme 7, whose source product is NGACC_C and
 * target NG. Choosing the map type fills one target entry per model dimension left uncovered.
 * Saving is refused until each entry has a default member, and also when another map of the scheme
 * already uses the target dimension. Each test gets a fresh view whose data entity holds scheme 7
 * and an empty target entry collection.
 */
package kd.fi.bcm.business.integration.mapping;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.impl.MemoryStore;
import kd.fi.bcm.common.StandIn;

class TagDefMappingTest {

    private final TagDefMapping strategy = new TagDefMapping();
    private FormView view;
    private IDataModel model;

    @BeforeEach
    void setUp() {
        StandIn.reset();
        DynamicObject m = StandIn.row("bcm_model", "id", 1L, "number", "M1");
        // Dimension ids 2 to 4 all name bcm_audittrialmembertree as their member entity, and only
        // AuditTrail (3) gets a member below.
        for (String[] dim : new String[][]{{"2", "Account"}, {"3", "AuditTrail"}, {"4", "ChangeType"}}) {
            StandIn.row("bcm_dimension", "id", Long.parseLong(dim[0]), "number", dim[1], "name", dim[1], "model", m,
                    "membermodel", "bcm_audittrialmembertree");
        }
        // Member 30 has number ATNone and name None, the two values a picked default should copy.
        StandIn.row("bcm_audittrialmembertree", "id", 30L, "number", "ATNone", "name", "None", "model", m,
                "dimension", MemoryStore.get("bcm_dimension", 3L));
        // Product NGACC_C is the scheme's source and NG its target.
        DynamicObject gl = StandIn.row("bcm_isproduct", "id", 5L, "number", "NGACC_C");
        DynamicObject ng = StandIn.row("bcm_isproduct", "id", 6L, "number", "NG");
        DynamicObject scheme = StandIn.row("bcm_isscheme", "id", 7L, "number", "S1", "model", m, "issrc", gl, "istarg", ng);
        // The entry grid and an empty entry collection are in place before any strategy method
        // runs.
        view = new FormView("bcm_isdimmap");
        view.addControl(new EntryGrid("isdimmaptargentry"));
        model = view.getModel();
        model.getDataEntity().set("scheme", scheme);
        model.getDataEntity().set("isdimmaptargentry", new DynamicObjectCollection());
    }

    /**
     * Simulates closing the member picker for field tagdimdefvalue, with the given ids as selected
     * rows; the rows carry ids only.
     */
    private ClosedCallBackEvent picked(Long... ids) {
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        for (Long id : ids) {
            rows.add(new ListSelectedRow(id));
        }
        return new ClosedCallBackEvent(view, "tagdimdefvalue", rows);
    }

    @Test
    void choosingTheTypeListsTheModelDimensionsNoCombinedMapCovers() {
        strategy.dimTypeChanged(view, model);
        List<String> dims = model.getDataEntity().getDynamicObjectCollection("isdimmaptargentry").stream()
                .map(r -> r.getString("tagdimension.number")).collect(Collectors.toList());
        // Account and ChangeType go through the ledger's combined mapping
        assertEquals("[AuditTrail]", dims.toString());
        // The source default-value field is hidden, and only the target entry grid is refreshed.
        assertEquals(Boolean.FALSE, view.getVisible().get("srcdimdefvalue"));
        assertEquals("[isdimmaptargentry]", view.getUpdatedViews().toString());
    }

    @Test
    void aDimensionWithoutDefaultMemberIsRefusedAndThePickedMemberMakesItSavable() {
        strategy.dimTypeChanged(view, model);
        // The AuditTrail entry has no default member yet, so saving is refused with a tip.
        assertFalse(strategy.validateSave(view, model));
        assertEquals("tip", view.getShownMessages().get(0).getKind());
        // the picked row has no number: number and name come from the dimension's members
        strategy.closeCallBack(view, model, picked(30L));
        DynamicObject def = model.getDataEntity().getDynamicObjectCollection("isdimmaptargentry").get(0)
                .getDynamicObjectCollection("isdimmaptargdefval").get(0);
        // Member 30's number lands in the default-value subentry, and its name lands in row 0's
        // tagdimdefvalue.
        assertEquals("ATNone", def.getString("targetmemnum"));
        assertEquals("None", model.getValue("tagdimdefvalue", 0));
        assertTrue(strategy.validateSave(view, model));
        // With a default set, the save passes, and the VO lists AuditTrail with None and an empty
        // source side.
        assertEquals("[->AuditTrail[None]]", strategy.generateVO(model.getDataEntity(), false).toString());
    }

    @Test
    void aTargetDimensionAnotherMappingOfTheSchemeHasIsRefused() {
        strategy.dimTypeChanged(view, model);
        strategy.closeCallBack(view, model, picked(30L));
        // Map 9 of the same scheme, with mapped type "2", already targets AuditTrail (dimension
        // 3).
        DynamicObject other = new DynamicObject("isdimmaptargentry");
        other.set("tagdimension", MemoryStore.get("bcm_dimension", 3L));
        DynamicObjectCollection entries = new DynamicObjectCollection();
        entries.add(other);
        StandIn.row("bcm_isdimmap", "id", 9L, "scheme", MemoryStore.get("bcm_isscheme", 7L), "mappedtype", "2",
                "isdimmaptargentry", entries);
        // The otherwise savable form is now refused with exactly one message.
        assertFalse(strategy.validateSave(view, model));
        assertEquals(1, view.getShownMessages().size());
    }
}
