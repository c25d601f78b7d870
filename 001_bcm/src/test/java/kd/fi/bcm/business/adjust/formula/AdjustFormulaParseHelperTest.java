/*
 * Exercises adjustment formula parsing and template loading on model M1. setUp registers five
 * system dimensions and their members. It then builds a line for template T01 at C2 of a one-sheet
 * spread, for organisation A under Group. The tests walk formulas through AdjustFormulaParseHelper
 * against that line and calculate the result with a CalculateService whose pool holds the line. A
 * stored template's JSON sheet is also loaded into entries.
 */
package kd.fi.bcm.business.adjust.formula;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.impl.MemoryStore;
import kd.fi.bcm.business.adjust.model.CalcLine;
import kd.fi.bcm.business.adjust.model.CalcLinePool;
import kd.fi.bcm.business.adjust.model.CommonAdjustTemplateModel;
import kd.fi.bcm.business.adjust.model.CommonTemplateEntry;
import kd.fi.bcm.business.adjust.operation.AdjustOperationContext;
import kd.fi.bcm.business.formula.calculate.CalculateService;
import kd.fi.bcm.business.formula.calculate.ctx.CalContext;
import kd.fi.bcm.business.formula.express.ExpressStatus;
import kd.fi.bcm.business.formula.param.ParamItem;
import kd.fi.bcm.common.StandIn;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DrCRDirectEnum;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.formula.ExcelFormulaPaserHelper;
import kd.fi.bcm.spread.formula.expr.Expression;

/**
 * Model M1: orgs Group(40) > A(41); account 1001(81); process EIRpt; Actual / FY2024 / M06.
 */
class AdjustFormulaParseHelperTest {

    /**
     * setUp rebuilds this line before each test, so a test that swaps its template or entry
     * changes no other test.
     */
    private CalcLine line;

    /**
     * Each member uses its number as name and long number, with storage type 1 and model M1 read
     * back from the registered model row. A gives Group (40) as its parent; the others give 0.
     */
    private static void member(String entity, long id, String number, Object parent) {
        StandIn.row(entity, "id", id, "number", number, "name", number, "longnumber", number, "storagetype", "1",
                "model", MemoryStore.get("bcm_model", 1L), "parent", parent);
    }

    /**
     * fieldmapped is the number in lower case. The short numbers are the prefixes seen in resolved
     * member strings, such as ENT.Group_A.
     */
    private static void dimension(long id, String number, String shortNumber, String entity, int dseq) {
        StandIn.row("bcm_dimension", "id", id, "number", number, "shortnumber", shortNumber, "fieldmapped", number.toLowerCase(),
                "membermodel", entity, "issysdimension", true, "dseq", dseq, "model", MemoryStore.get("bcm_model", 1L));
    }

    @BeforeEach
    void setUp() {
        StandIn.reset();
        StandIn.row("bcm_model", "id", 1L, "number", "M1");
        dimension(501, "Entity", "ENT", "bcm_entitymembertree", 1);
        dimension(502, "Account", "ACC", "bcm_accountmembertree", 2);
        dimension(503, "Scenario", "S", "bcm_scenemembertree", 3);
        dimension(504, "Year", "FY", "bcm_fymembertree", 4);
        dimension(505, "Period", "P", "bcm_periodmembertree", 5);
        member("bcm_scenemembertree", 11, "Actual", 0L);
        member("bcm_fymembertree", 21, "FY2024", 0L);
        member("bcm_periodmembertree", 31, "M06", 0L);
        member("bcm_accountmembertree", 81, "1001", 0L);
        member("bcm_entitymembertree", 40, "Group", 0L);
        member("bcm_entitymembertree", 41, "A", 40L);

        CommonAdjustTemplateModel tmp = new CommonAdjustTemplateModel();
        tmp.setNumber("T01");
        tmp.setProcess("EIRpt");
        CommonTemplateEntry entry = new CommonTemplateEntry();
        // The entry fixes the Account column to member 81, which appears as ACC.1001 once the
        // calculation fills the line's defaults.
        entry.getRowData().put("Account", 81L);
        SpreadManager sm = new SpreadManager();
        Sheet sheet = new Sheet("adjust");
        sm.getBook().getSheets().add(sheet);
        // Row index 1 is sheet row 2: A2 holds 5, B2 refers to C2, and C2 adds A2 and B2, so B2
        // and C2 reach each other in a loop.
        sheet.getCell(1, 0).setValue(5);
        sheet.getCell(1, 1).setFormula("C2");
        sheet.getCell(1, 2).setFormula("A2+B2");
        line = new CalcLine();
        line.setTmp(tmp);
        line.setEntry(entry);
        line.setOrgId(41L);
        // Row 1 and column 2 place the line at C2, the cell whose formula A2+B2 the second test
        // walks.
        line.setRow(1);
        line.setCol(2);
        line.setSpreadManager(sm);
        // The unit organisation node is Group (40), the parent of the line's organisation A (41).
        line.setUnitOrgTreeNode(MemberReader.findEntityMemberById(1L, 40L));
    }

    /** A GETJLENTRY cell gets its line marker, and before calculation the line's defaults fill its blanks. */
    @Test
    void getJLEntryTakesTheLinesDefaults() {
        AdjustOperationContext adjCtx = new AdjustOperationContext(1L, 11L, 21L, 31L);
        Expression expr = AdjustFormulaParseHelper.walkExpress(adjCtx,
                ExcelFormulaPaserHelper.parse("GETJLENTRY(\"\",\"\",\"ENT.$Cur\",\"\")"), line);
        // Walking inserts a new first argument, T01#41#1: the template number, the organisation id
        // and the line's row, joined by #.
        assertEquals("GETJLENTRY(\"T01#41#1\",\"\",\"\",\"ENT.$Cur\",\"\")", expr.toString());

        CalcLinePool pool = new CalcLinePool();
        // With the line in the pool under calcPool and the default handler set, batchCalculate can
        // fill the blank arguments from this line.
        pool.add(1L, line);
        CalContext ctx = new CalContext("M1", 1L, 21L, 31L, 11L);
        ctx.setProperty("calcPool", pool);
        ctx.setDefaultParamHandle(new AdjustDefaultFormulaValueHandler(ctx));
        CalculateService service = new CalculateService(ctx);
        ExpressStatus status = service.addCalculateExpress(expr.toString());
        service.batchCalculate();
        List<String> params = new ArrayList<>();
        for (ParamItem item : status.getFormulas().get(0).getParamList()) {
            params.add(item.getParam().toString());
        }
        // The blank organisation becomes Group, the unit node. ENT.$Cur becomes Group_A, joining
        // parent and organisation. It is followed by the entry's account 1001 and by Actual,
        // FY2024 and M06 for the context ids 11, 21 and 31.
        assertEquals(List.of("Group", "10", "ENT.Group_A,ACC.1001,S.Actual,FY.FY2024,P.M06", "-"), params);
    }

    /** A cell reference is replaced by what the cell holds; a reference back to a cell already followed is reported, not followed. */
    @Test
    void circularReferenceIsReported() {
        AdjustOperationContext adjCtx = new AdjustOperationContext(1L, 11L, 21L, 31L);
        Expression expr = AdjustFormulaParseHelper.walkExpress(adjCtx, ExcelFormulaPaserHelper.parse("A2+B2"), line);
        // A2 becomes 5, and B2 becomes its formula C2, which becomes the parenthesised A2+B2.
        // Inside it A2 is 5 again, and the second B2, already followed, becomes the
        // circular-reference message.
        assertEquals("5+(5+\"单元格存在循环引用，请检查公式。\")", expr.toString());
    }

    /** A stored template yields one entry per filled row: the members of its dimension columns and its amount or formula. */
    @Test
    void loadDynaObj2ModelReadsTheTemplatesRows() {
        // Row 0 names the columns: Entity and Account are dimension columns, column 2 is the debit
        // and column 3 the credit. Row 1 holds account 81 with a debit of 100. Row 2 holds only --
        // and a formula in the credit column.
        String data = "{\"sheets\":[{\"name\":\"adjust\",\"cells\":["
                + "{\"r\":0,\"c\":0,\"v\":\"Entity\",\"u\":{\"entitysign\":\"bcm_entitymembertree\",\"member\":[\"Entity\"]}},"
                + "{\"r\":0,\"c\":1,\"v\":\"Account\",\"u\":{\"entitysign\":\"bcm_accountmembertree\",\"member\":[\"Account\"]}},"
                + "{\"r\":0,\"c\":2,\"u\":{\"entitysign\":\"debit\"}},{\"r\":0,\"c\":3,\"u\":{\"entitysign\":\"credit\"}},"
                + "{\"r\":1,\"c\":1,\"v\":\"1001\",\"u\":{\"entitysign\":\"bcm_accountmembertree\",\"membid\":81}},{\"r\":1,\"c\":2,\"v\":100},"
                + "{\"r\":2,\"c\":1,\"v\":\"--\"},{\"r\":2,\"c\":3,\"f\":\"C2\"}]}]}";
        DynamicObject stored = StandIn.row("bcm_adjusttemplate", "id", 7L, "number", "T07", "name", "T07", "model", MemoryStore.get("bcm_model", 1L),
                "process", "EIRpt", "executeorder", new BigDecimal("3"), "data", data,
                "commembentry", new DynamicObjectCollection(), "spreadmembentry", new DynamicObjectCollection());
        CommonAdjustTemplateModel tmp = new CommonAdjustTemplateModel();
        tmp.loadDynaObj2Model(stored);

        assertEquals("EIRpt", tmp.getProcess());
        // Only row 1 yields an entry; row 2, with -- and no member id, yields none.
        assertEquals(1, tmp.getEntries().size());
        CommonTemplateEntry entry = tmp.getEntries().get(0);
        assertEquals(81L, entry.getRowData().get("Account"));
        // An amount in the debit column gives the direction BORROW_PLUS_lOAN_MINUS.
        assertEquals(DrCRDirectEnum.BORROW_PLUS_lOAN_MINUS, entry.getDc());
        // compareTo is used rather than equals, so 100 matches whatever scale the loaded value
        // carries.
        assertEquals(0, new BigDecimal("100").compareTo(entry.getValue()));
        line.setTmp(tmp);
        line.setEntry(entry);
        // The current entry's Account member, id 81, comes back as its number, 1001.
        assertEquals("1001", AdjustFormulaParseHelper.getCurEntryDimMemStr(new CalContext("M1", 1L, 21L, 31L, 11L), line, "Account"));
    }
}
