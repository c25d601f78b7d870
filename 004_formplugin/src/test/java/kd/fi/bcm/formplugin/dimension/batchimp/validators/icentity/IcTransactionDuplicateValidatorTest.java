/*
 * Checks IcTransactionDuplicateValidator in OVERRIDE mode on bcm_icmembertree, with an existing
 * member IC1 stored under ICOEntity in model 1. One validator instance handles four rows in turn:
 * a dynamic storage type, a new member under another parent, the existing member moved, and the
 * existing member kept under its parent.
 */
package kd.fi.bcm.formplugin.dimension.batchimp.validators.icentity;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Optional;

import org.junit.jupiter.api.Test;

import kd.bos.orm.impl.MemoryStore;
import kd.fi.bcm.common.StandIn;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportMsgUtils;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportOperateType;
import kd.fi.bcm.formplugin.dimension.batchimp.validators.common.ImportRows;

class IcTransactionDuplicateValidatorTest {

    @Test
    void intercompanyMembersStayUnderTheirParent() {
        ImportRows.model(false);
        ImportRows.context("bcm_icmembertree", ImportOperateType.OVERRIDE);
        // IC1 is the existing member the later rows compare against; the model row is the one
        // ImportRows.model put in MemoryStore.
        StandIn.row("bcm_icmembertree", "id", 7L, "number", "IC1", "storagetype", "1", "model", MemoryStore.get("bcm_model", 1L),
                "parent", StandIn.row("bcm_icmembertree", "id", 8L, "number", "ICOEntity"));
        IcTransactionDuplicateValidator validator = new IcTransactionDuplicateValidator();

        // Storage type 3 is refused with the leaf-not-dynamic message.
        assertEquals(Optional.of(ImportMsgUtils.leafNodeShouldNotDynamic()), validator.validate(ImportRows.row("{number:'IC2',storagetype:'3'}")));
        // A new member IC2 placed under ICTotal fails the ICO check.
        assertEquals(Optional.of(ImportMsgUtils.iCOCheck()), validator.validate(ImportRows.row("{number:'IC2',storagetype:'1',parent:{number:'ICTotal'}}")));
        // The existing IC1 moved from ICOEntity to ICTotal fails the parent check; kept under
        // ICOEntity it passes.
        assertEquals(Optional.of(ImportMsgUtils.iCOParentCheck()), validator.validate(ImportRows.row("{number:'IC1',storagetype:'1',parent:{number:'ICTotal'}}")));
        assertEquals(Optional.empty(), validator.validate(ImportRows.row("{number:'IC1',storagetype:'1',parent:{number:'ICOEntity'}}")));
    }
}
