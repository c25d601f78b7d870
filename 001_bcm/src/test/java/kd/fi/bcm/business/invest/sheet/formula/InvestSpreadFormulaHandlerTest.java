/*
 * Tests InvestSpreadFormulaHandler on a row-floating paper. autoFloatFormula copies the template
 * line once per relation head and fills the head cells, and calculateSpreadManagerFormulas
 * evaluates the copies. resolveSpreadManagerFormulas replaces each line's float formula with the
 * ratio of the relation named by that line's own head ids. The context also looks up the merge org
 * by its current id.
 */
package kd.fi.bcm.business.invest.sheet.formula;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.fi.bcm.business.invest.sheet.InvLimSheetHeadInfo;
import kd.fi.bcm.business.invest.sheet.InvPaperFixture;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.SpreadManager;

class InvestSpreadFormulaHandlerTest {

    private InvestFormulaContext ctx;

    @BeforeEach
    void setUp() {
        InvPaperFixture.setUp();
        ctx = new InvestFormulaContext(1L, 51L, 31L, 42L);
    }

    /**
     * A row-floating paper: head row 0 (relation type, org, shareholder, invested company, then the
     * accounts "ratio" and "cost"), one template line in row 1; as the paper generation does, the
     * sheet carries its spread type.
     */
    private static SpreadManager paper(String ratioFormula) {
        SpreadManager sm = new SpreadManager();
        Sheet sheet = new Sheet("paper");
        sm.getBook().getSheets().add(sheet);
        sheet.putUserObject("startRow", 0);
        sheet.putUserObject("startCol", 0);
        sheet.putUserObject("dataunit", 0);
        sheet.putUserObject("spreadtype", "1");
        sheet.getCell(0, 4).setUserObject("number", "ratio");
        sheet.getCell(0, 5).setUserObject("number", "cost");
        sheet.getCell(1, 4).setFormula(ratioFormula);
        sheet.getCell(1, 5).setValue(new BigDecimal("100"));
        return sm;
    }

    private static InvLimSheetHeadInfo head(long holderId, String holder, long investedId, String invested) {
        // Both type codes are 1. The shareholder and the invested company each get an id, a number
        // and a name, with the last two set to the same text.
        InvLimSheetHeadInfo info = new InvLimSheetHeadInfo("1", "1");
        info.setShareholder(holderId, holder, holder);
        info.setInvestedCompany(investedId, invested, invested);
        return info;
    }

    @Test
    void floatsOneLinePerRelationAndCalculatesItsRatio() {
        SpreadManager sm = paper("GETINVPER()*F2");
        InvestSpreadFormulaHandler handler = new InvestSpreadFormulaHandler(ctx);
        // Two heads, A over B and A over C, give lines at rows 1 and 2; the last argument is
        // spread type 1.
        handler.autoFloatFormula(sm, 9L, Arrays.asList(head(21L, "A", 12L, "B"), head(21L, "A", 13L, "C")), "1");
        handler.calculateSpreadManagerFormulas(9L, sm);
        Sheet sheet = sm.getBook().getSheet(0);
        assertEquals("B", sheet.getCell(1, 3).getValue());
        assertEquals("C", sheet.getCell(2, 3).getValue());
        // Row 1 is GETINVPER() for A over B, 0.6, times F2 = 100, giving 60. Row 2 is 0.3 × 100 =
        // 30. compareTo ignores scale, so both 60.0 and 60 pass.
        assertEquals(0, new BigDecimal("60").compareTo(new BigDecimal(sheet.getCell(1, 4).getValue().toString())));
        assertEquals(0, new BigDecimal("30").compareTo(new BigDecimal(sheet.getCell(2, 4).getValue().toString())));
    }

    /**
     * A paper already floated for two relations; only the first line's head cells carry ids.
     */
    private Sheet resolved(String floatFormula) {
        SpreadManager sm = paper(null);
        Sheet sheet = sm.getBook().getSheet(0);
        // Marks the sheet as already holding two relation lines, so resolving works on rows 1 and
        // 2 as they stand.
        sheet.putUserObject("inv_relation_count", 2);
        sheet.putUserObject(InvestSpreadFormulaHandler.NEWDATA, null);
        // Only row 1 gets holder id 21 (A) and invested id 12 (B); row 2 has no ids.
        sheet.getCell(1, 2).setUserObject("id", 21L);
        sheet.getCell(1, 3).setUserObject("id", 12L);
        for (int row = 1; row <= 2; row++) {
            Cell cell = sheet.getCell(row, 4);
            // Each line's visible formula is a plain cell reference. The float formula kept in the
            // user object is what gets resolved.
            cell.setFormula("E" + (row + 1));
            cell.setUserObject(InvestSpreadFormulaHandler.FLOAT_FORMULA, floatFormula);
        }
        ctx.setSheet(sm);
        ctx.setMergeOrgId(9L);
        ctx.setFlowRow(true);
        new InvestSpreadFormulaHandler(ctx).resolveSpreadManagerFormulas(ctx);
        return sheet;
    }

    @Test
    void aLineWithoutHeadIdsDoesNotTakeThePreviousLinesRelation() {
        Sheet sheet = resolved("GETINVPER()");
        // Row 1 resolves to the 0.6 of A over B. Row 2 has no ids, so it gets 0 instead of the
        // relation of the row above.
        assertEquals("0.6", sheet.getCell(1, 4).getFormula());
        assertEquals("0", sheet.getCell(2, 4).getFormula());
    }

    @Test
    void aParseErrorNamesTheFormulaThatFailed() {
        Sheet sheet = resolved("GETINVPER(");
        // The unparseable GETINVPER( ends up in the cell's formula as an error message that
        // includes the formula text. That formula also serves as the assertion's failure message.
        assertTrue(sheet.getCell(1, 4).getFormula().startsWith("公式GETINVPER(解析失败"), sheet.getCell(1, 4).getFormula());
    }

    @Test
    void anotherMergeOrgIsLookedUpAgain() {
        ctx.setMergeOrgId(9L);
        assertEquals("Group", ctx.queryMergeOrg().getNumber());
        ctx.setMergeOrgId(11L);
        // The second lookup must reflect id 11 (A), not a Group value kept from the first.
        assertEquals("A", ctx.queryMergeOrg().getNumber());
    }
}
