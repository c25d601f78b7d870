/*
 * Runs extension-data rule scripts through ExtRuleFixture and checks the bcm_extenddata rows they
 * leave in MemoryStore. Each test calls ExtRuleFixture.setUp first, runs one script for param(11L,
 * "A", null), expects a null error string and then reads the stored rows.
 */
package kd.fi.bcm.business.serviceHelper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.math.BigDecimal;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.impl.MemoryStore;
import kd.fi.bcm.business.bizrule.extendscript.util.ExtRuleFixture;

class OlapServiceHelperBuiltinTest {

    /** A rule's xCopy with a when(...) condition copies the rows the condition selects into the target audit trail. */
    @Test
    void xCopyCopiesTheRowsItsConditionSelects() {
        ExtRuleFixture.setUp();

        // The when condition keeps the EntityInput rows whose Remark is 'loan b'; the assertions
        // then read Remark from textext1 and Amount from numext1 on the Adj copy.
        String error = ExtRuleFixture.run(ExtRuleFixture.param(11L, "A", null),
                "xCopy('Adj', 'XM1', 'Amount,Remark', 'XM1', 'Amount,Remark', when(\"s.AT = 'EntityInput'\", \"s.Remark.in('loan b')\"));");

        // The error string doubles as the assertion message, so a failing script shows its text.
        assertNull(error, error);
        List<DynamicObject> copied = MemoryStore.rows("bcm_extenddata").stream()
                .filter(row -> "Adj".equals(row.getString("audittrail"))).collect(Collectors.toList());
        assertEquals(1, copied.size());
        assertEquals("loan b", copied.get(0).getString("textext1"));
        assertEquals(0, new BigDecimal(5).compareTo(copied.get(0).getBigDecimal("numext1")));
    }

    /** xRuns computes the fields of the rows in its scope and writes them into the stored extension data. */
    @Test
    void xRunsWritesTheValuesItComputes() {
        ExtRuleFixture.setUp();

        String error = ExtRuleFixture.run(ExtRuleFixture.param(11L, "A", null),
                "var x = XDM.XM1; xRuns(x, x.XDMScope(AT.in('EntityInput')), 'Amount=Amount*2+1');");

        assertNull(error, error);
        // Amount*2+1 gives 21 for row 1 and 11 for row 2, so those rows start at 10 and 5;
        // compareTo ignores the decimal scale.
        assertEquals(0, new BigDecimal(21).compareTo(ExtRuleFixture.rows("bcm_extenddata").get(1L).getBigDecimal("numext1")));
        assertEquals(0, new BigDecimal(11).compareTo(ExtRuleFixture.rows("bcm_extenddata").get(2L).getBigDecimal("numext1")));
    }
}
