/*
 * Checks that ExtDimHelper builds an extension model's template fields with the seller and buyer
 * columns placed ahead of the model's own fields and dimensions, ordered by sequence.
 */
package kd.fi.bcm.business.papertemplate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.bcm.business.innertrade.model.IntrField;
import kd.fi.bcm.common.StandIn;

class ExtDimHelperTest {

    /** Fields and dimensions of an extension model in sequence order, the intercompany dimension left out, seller and buyer first. */
    @Test
    void templateFieldsComeInSequenceWithSellerAndBuyerFirst() {
        StandIn.reset();
        DynamicObject model = StandIn.row("bcm_model", "id", 1L, "number", "M1");
        DynamicObject account = StandIn.row("bcm_dimension", "id", 7L, "number", "Account", "name", "Account", "model", model);
        DynamicObject ic = StandIn.row("bcm_dimension", "id", 8L, "number", "InternalCompany", "name", "IC", "model", model);
        DynamicObject amount = StandIn.row("bcm_structofextend", "id", 401L, "number", "Amount", "name", "Amount", "datatype", "1", "model", model);
        DynamicObject memo = StandIn.row("bcm_structofextend", "id", 402L, "number", "Memo", "name", "Memo", "datatype", "2", "model", model);
        // Sequences are seeded out of order (Memo 3, Amount 1, Account 2, IC 4), so the result
        // must be sorted by sequence, not by insertion.
        StandIn.row("bcm_extmodelfield", "id", 411L, "extmodelid", 400L, "extfield", memo, "sequence", 3);
        StandIn.row("bcm_extmodelfield", "id", 412L, "extmodelid", 400L, "extfield", amount, "sequence", 1);
        StandIn.row("bcm_extmodeldim", "id", 421L, "extmodelid", 400L, "dimension", account, "sequence", 2);
        StandIn.row("bcm_extmodeldim", "id", 422L, "extmodelid", 400L, "dimension", ic, "sequence", 4);
        // Traced: Entity and InternalCompany come first as seller and buyer, then Amount (1),
        // Account (2) and Memo (3). The IC dimension at sequence 4 is not repeated.
        assertEquals(Arrays.asList("Entity", "InternalCompany", "Amount", "Account", "Memo"), ExtDimHelper.getTmpFieldInludeBuySelll(400L)
                .stream().map(IntrField::getNumber).collect(Collectors.toList()));
        // An extension model id with no field or dimension rows yields an empty list.
        assertTrue(ExtDimHelper.getTmpFieldByExtModelId(499L).isEmpty());
    }
}
