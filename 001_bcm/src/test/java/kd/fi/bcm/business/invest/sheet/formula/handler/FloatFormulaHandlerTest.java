/*
 * Checks that floating a template line keeps each copy's cell references on its own row and
 * stretches a total's area over all copies. The setup floats the line, overwrites one copied
 * value, then calculates, so each test reads an already calculated sheet.
 */
package kd.fi.bcm.business.invest.sheet.formula.handler;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.Arrays;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.fi.bcm.business.invest.sheet.InvLimSheetHeadInfo;
import kd.fi.bcm.business.invest.sheet.InvPaperFixture;
import kd.fi.bcm.business.invest.sheet.formula.InvestFormulaContext;
import kd.fi.bcm.business.invest.sheet.formula.InvestSpreadFormulaHandler;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.SpreadManager;

/**
 * A row-floating paper, template line row 2 (ratio E2 = GETINVPER()*F2, cost F2 = 100) and the
 * total F3 = SUM(F2:F2), floated for the relations A->B (0.6) and A->C (0.3); the second line's
 * cost is then entered as 200 and the paper calculated.
 */
class FloatFormulaHandlerTest {

    private Sheet sheet;

    @BeforeEach
    void floatAndCalculate() {
        InvPaperFixture.setUp();
        SpreadManager sm = new SpreadManager();
        sheet = new Sheet("paper");
        sm.getBook().getSheets().add(sheet);
        sheet.putUserObject("startRow", 0);
        sheet.putUserObject("startCol", 0);
        sheet.putUserObject("dataunit", 0);
        sheet.putUserObject("spreadtype", "1");
        // The template line is at row index 1 (spreadsheet row 2), with E2 = GETINVPER()*F2 and F2
        // = 100. The total F3 is at row index 2.
        sheet.getCell(1, 4).setFormula("GETINVPER()*F2");
        sheet.getCell(1, 5).setValue(new BigDecimal("100"));
        sheet.getCell(2, 5).setFormula("SUM(F2:F2)");
        InvestSpreadFormulaHandler handler = new InvestSpreadFormulaHandler(new InvestFormulaContext(1L, 51L, 31L, 42L));
        // After floating for two relations, the lines fill rows 1 and 2 and the total moves down
        // to row 3.
        handler.autoFloatFormula(sm, 9L, Arrays.asList(head(12L, "B"), head(13L, "C")), "1");
        // Row index 2 is now the second line (A over C), so this replaces that line's copied cost
        // of 100 with 200.
        sheet.getCell(2, 5).setValue(new BigDecimal("200"));
        handler.calculateSpreadManagerFormulas(9L, sm);
    }

    private static InvLimSheetHeadInfo head(long investedId, String invested) {
        InvLimSheetHeadInfo info = new InvLimSheetHeadInfo("1", "1");
        info.setShareholder(21L, "A", "A");
        info.setInvestedCompany(investedId, invested, invested);
        return info;
    }

    private double value(int row, int col) {
        return Double.parseDouble(sheet.getCell(row, col).getValue().toString());
    }

    @Test
    void aFloatedLineReadsItsOwnCells() {
        assertEquals(60.0, value(1, 4));
        assertEquals(60.0, value(2, 4));
    }

    @Test
    void theTotalSumsItsAreaOverEveryLine() {
        // After floating, SUM spans both lines: 100 + 200 = 300. Left at F2:F2 it would give only
        // 100.
        assertEquals(300.0, value(3, 5));
    }
}
