/*
 * Tests NumberQuantileValueUtil formatting numeric text with thousands grouping and a decimal
 * pattern. Text that is not a number comes back unchanged, and null comes back as null.
 */
package kd.fi.bcm.business.chkcheck.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

class NumberQuantileValueUtilTest {

    @Test
    void numbersAreGroupedAndRoundedToThePattern() {
        assertEquals("1,234,567.89", NumberQuantileValueUtil.change2QuantileValue("1234567.891", ".00"));
        assertEquals("1,234.50", NumberQuantileValueUtil.change2QuantileValueDefault2Zero("1234.5"));
        // The trailing zero of 1200.50 is dropped, giving 1,200.5.
        assertEquals("1,200.5", NumberQuantileValueUtil.change2QuantileValueNoEndZero("1200.50"));
        // Without a pattern two decimals are kept, and the tie 0.125 ends as 0.12, not 0.13.
        assertEquals("0.12", NumberQuantileValueUtil.change2QuantileValue("0.125"));
    }

    @Test
    void textThatIsNoNumberComesBackAsItIs() {
        assertEquals("n/a", NumberQuantileValueUtil.change2QuantileValue("n/a"));
        assertNull(NumberQuantileValueUtil.change2QuantileValue(null, ".00"));
    }
}
