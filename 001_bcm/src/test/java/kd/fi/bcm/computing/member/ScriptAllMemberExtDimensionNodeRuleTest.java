/*
 * Runs rule scripts against the XDM extension-model built-ins over the rows ExtRuleFixture sets
 * up, then checks which bcm_extenddata rows remain. run() executes a script for entity A (id 11)
 * and returns null on success or an error text on failure. stored() renders each row as
 * audittrail:textext1=numext1 and sorts the result, so the asserts do not depend on row order.
 */
package kd.fi.bcm.computing.member;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.orm.impl.MemoryStore;
import kd.fi.bcm.business.bizrule.extendscript.util.ExtRuleFixture;

/**
 * The extension-model built-ins of rule scripts (XDM.<model>), run through a rule on the rows of
 * ExtRuleFixture.
 */
class ScriptAllMemberExtDimensionNodeRuleTest {

    @BeforeEach
    void setUp() {
        ExtRuleFixture.setUp();
    }

    private static String run(String script) {
        return ExtRuleFixture.run(ExtRuleFixture.param(11L, "A", null), script);
    }

    private static List<String> stored() {
        return MemoryStore.rows("bcm_extenddata").stream()
                .map(row -> row.getString("audittrail") + ":" + row.getString("textext1") + "=" + row.get("numext1"))
                .sorted().collect(Collectors.toList());
    }

    @Test
    void copyBringsEveryRowToTheTargetAuditTrailAndDelRowsRemovesTheRowsInScope() {
        assertNull(run("XDM.XM1.copy('Adj', 'AT@EntityInput');"));
        // The two EntityInput rows (10 and 5) are copied to Adj. The copies read 10.00 and 5.00,
        // while the sources keep 10 and 5.
        assertEquals("[Adj:loan a=10.00, Adj:loan b=5.00, EntityInput:loan a=10, EntityInput:loan b=5]", stored().toString());

        // Deletes only the rows that match both remark 'loan a' and audit trail Adj, so one of the
        // four rows goes.
        assertNull(run("var x = XDM.XM1; x.delRows(x.XDMScope(x.Remark.in('loan a'), AuditTrail.In('Adj')));"));
        assertEquals("[Adj:loan b=5.00, EntityInput:loan a=10, EntityInput:loan b=5]", stored().toString());
        // An unknown source audit trail makes the run fail with a message containing "copy".
        assertTrue(run("XDM.XM1.copy('Nowhere', 'AT@EntityInput');").contains("copy"));
    }

    @Test
    void insertRowTakesSeveralRowsAndBatchInsertRowsAddsTheRowCountGiven() {
        // insertRow adds two rows and save writes them. batchInsertRows then adds the given row
        // twice, so six rows remain in all.
        assertNull(run("var x = XDM.XM1; x.insertRow('AuditTrail,Amount,Remark', [['EntityInput', 1, 'r1'], ['EntityInput', 2, 'r2']]);"
                + " x.save(); x.batchInsertRows(2, 'AuditTrail,Amount,Remark', ['EntityInput', 7, 'bulk']);"));
        assertEquals("[EntityInput:bulk=7.00, EntityInput:bulk=7.00, EntityInput:loan a=10, EntityInput:loan b=5, EntityInput:r1=1.00, EntityInput:r2=2.00]",
                stored().toString());
    }

    @Test
    void xdmNamesTheExtensionModelsOfTheRuleModel() {
        assertNull(run("var x = XDM.XM1; log(x.getColumns().join(','), x.getColSum('Amount'), x.Amount.getColValue('XM1', x.XDMScope()).length);"));
        // The columns are Amount and Remark, the column sum is 10+5=15, and the empty scope yields
        // two values.
        assertEquals("Amount,Remark 15 2", ExtRuleFixture.log());
        // An unknown extension model name fails with a message that contains the name.
        assertTrue(run("XDM.NOPE.save();").contains("NOPE"));
    }
}
