/*
 * Checks ReportCalculateHelper.calculateSheet on a Sheet. It evaluates formula cells in a
 * CalContext built from the member rows in setUp and returns the addresses of the cells it
 * computed. The tests also cover the RANGE property and an optional cell filter. setUp gives
 * A1=100, A2=40, formulas in B1 and B2, and a data unit of 2, using getCell(row, column).
 */
package kd.fi.bcm.spread.datacollect;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.fi.bcm.business.formula.calculate.ctx.CalContext;
import kd.fi.bcm.common.StandIn;
import kd.fi.bcm.common.util.RangeModel;
import kd.fi.bcm.spread.domain.view.Sheet;

class ReportCalculateHelperTest {

    private Sheet sheet;
    private CalContext ctx;

    @BeforeEach
    void setUp() {
        StandIn.reset();
        StandIn.row("bcm_model", "id", 1L, "number", "M1");
        StandIn.row("bcm_entitymembertree", "id", 11L, "number", "A", "longnumber", "A", "storagetype", "1", "model", 1L);
        StandIn.row("bcm_fymembertree", "id", 31L, "number", "FY2024", "longnumber", "FY2024", "storagetype", "1", "model", 1L);
        StandIn.row("bcm_periodmembertree", "id", 42L, "number", "M02", "longnumber", "M02", "storagetype", "1", "model", 1L);
        StandIn.row("bcm_scenemembertree", "id", 51L, "number", "Actual", "longnumber", "Actual", "storagetype", "1", "model", 1L);
        ctx = new CalContext("M1", "A", "FY2024", "M02", "Actual", "CNY");
        sheet = new Sheet("BS");
        sheet.getUserObject().put("dataunit", 2);
        sheet.getCell(0, 0).setValue(100);
        sheet.getCell(1, 0).setValue(40);
        // B1 needs B2, which comes after it on the sheet
        sheet.getCell(0, 1).setFormula("A1-A2+B2");
        sheet.getCell(1, 1).setFormula("A2*2");
    }

    @Test
    void formulaCellsGetTheirValuesAndNumbersTheDataUnit() {
        sheet.getCell(2, 1).setFormula("(B1+B2)/4");
        sheet.getCell(0, 2).setFormula("3.5");
        assertEquals(Arrays.asList("B1", "B2", "B3"), ReportCalculateHelper.calculateSheet(sheet, ctx));
        // B1 = 100-40+80 = 140, which needs B2 = 40*2 = 80 first; evaluation follows references,
        // not sheet position.
        assertEquals(new BigDecimal("140"), sheet.getCell(0, 1).getValue());
        assertEquals(new BigDecimal("80"), sheet.getCell(1, 1).getValue());
        // B3 = (140+80)/4 = 55.
        assertEquals(new BigDecimal("55"), sheet.getCell(2, 1).getValue());
        // C1 holds the constant formula 3.5. It is not in the returned list, and its value
        // compares equal to 350, which is 3.5 times 10 to the power of the data unit 2.
        assertEquals(0, new BigDecimal(350).compareTo((BigDecimal) sheet.getCell(0, 2).getValue()));
    }

    @Test
    void aBadFormulaGetsItsErrorAsValue() {
        sheet.getCell(1, 2).setFormula("A1*/2");
        ReportCalculateHelper.calculateSheet(sheet, ctx);
        // C2's parse failure is stored as the cell value, an IllegalArgumentException, while B1
        // still gets 140.
        assertTrue(sheet.getCell(1, 2).getValue() instanceof IllegalArgumentException);
        assertEquals(new BigDecimal("140"), sheet.getCell(0, 1).getValue());
    }

    @Test
    void theRangeAndTheFilterLimitTheCells() {
        // RangeModel(1,1,1,1) limits the run to row 1, column 1, which is B2, so B1 is left
        // without a value.
        ctx.setProperty(ReportCalculateHelper.RANGE, new RangeModel(1, 1, 1, 1));
        assertEquals(Arrays.asList("B2"), ReportCalculateHelper.calculateSheet(sheet, ctx));
        assertNull(sheet.getCell(0, 1).getValue());
        ctx.setProperty(ReportCalculateHelper.RANGE, null);
        // With the range cleared, the filter keeps only row-0 cells, and B1 is the only formula
        // there.
        assertEquals(Arrays.asList("B1"), ReportCalculateHelper.calculateSheet(sheet, ctx, c -> c.getRow() == 0));
    }
}
