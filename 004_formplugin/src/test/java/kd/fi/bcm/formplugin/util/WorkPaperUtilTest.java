/*
 * Exercises WorkPaperUtil's working-paper helpers against a TemplateModel and a SpreadManager with
 * a single sheet. The TemplateModel has one area, C3:E5, whose row dimension is Account. Column
 * lists are saved into and read back from the spread manager. Delete and insert requests are
 * checked by operationRowColCheck, and adjustHeaderColumn then renumbers the columns, rewrites
 * their formulas and rebuilds the area's column entries. Other tests cover formula token
 * replacement, matching built-in column presets, the stored org display choice, debit and credit
 * header cells, resolving row members by number, and reading page and view-point members.
 */
package kd.fi.bcm.formplugin.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.ClientViewProxy;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.template.model.AreaRangeEntry;
import kd.fi.bcm.business.template.model.ColDimensionEntryExt;
import kd.fi.bcm.business.template.model.Dimension;
import kd.fi.bcm.business.template.model.Member;
import kd.fi.bcm.business.template.model.RowDimensionEntry;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.common.StandIn;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.enums.RowColExcuteEnum;
import kd.fi.bcm.common.enums.WorkPaperTypeEnum;
import kd.fi.bcm.common.enums.workpaper.DimensionMemberDisplayTypeEnum;
import kd.fi.bcm.formplugin.template.model.AskExcuteInfo;
import kd.fi.bcm.formplugin.workingpaper.model.Column;
import kd.fi.bcm.formplugin.workingpaper.model.Column4Cache;
import kd.fi.bcm.spread.domain.PageDimDomain;
import kd.fi.bcm.spread.domain.ViewPointDimDomain;
import kd.fi.bcm.spread.domain.view.FilterView;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.event.EventConstant;
import kd.fi.bcm.spread.model.IDimMember;
import kd.fi.bcm.spread.model.IDimension;

class WorkPaperUtilTest {

    private TemplateModel tm;
    private SpreadManager sm;

    @BeforeEach
    void setUp() {
        StandIn.reset();
        DynamicObject model = StandIn.row("bcm_model", "id", 1L, "number", "M1");
        // Process dimension 3 has member IRpt (id 31, name Report); column() points every column's
        // process at IRpt, and the row member test resolves IRpt by number to this row.
        DynamicObject process = StandIn.row("bcm_dimension", "id", 3L, "number", "Process", "name", "Process",
            "membermodel", "bcm_processmembertree", "dseq", 2, "model", model);
        StandIn.row("bcm_dimension", "id", 2L, "number", "Entity", "name", "Entity", "membermodel",
            "bcm_entitymembertree", "dseq", 1, "model", model);
        StandIn.row("bcm_processmembertree", "id", 31L, "number", "IRpt", "name", "Report", "model", model,
            "dimension", process);
        tm = new TemplateModel();
        tm.setModelId(1L);
        // C3:E5 starts at zero-based column 2 and row 2; the tests treat column 1 and row 1, just
        // left of and above it, as the row-dimension column and the header row.
        AreaRangeEntry area = new AreaRangeEntry("C3:E5");
        area.getRowDimEntries().add(new RowDimensionEntry(new Dimension("Account", "bcm_accountmembertree")));
        tm.getAreaRangeEntries().add(area);
        sm = new SpreadManager();
        sm.getBook().getSheets().add(new Sheet("s"));
    }

    private static Column column(String number, int index, String formula) {
        // The header name is "H" plus the number, e.g. "Ha" for column a, and each column carries
        // Process member IRpt.
        Column c = new Column(number, "H" + number, index, true, false);
        c.setFormula(formula);
        c.setProcess(new kd.fi.bcm.common.Pair<>(new Dimension("Process", "bcm_processmembertree"), member("IRpt")));
        return c;
    }

    private static Member member(String number) {
        Member m = new Member();
        m.setNumber(number);
        return m;
    }

    @Test
    void deletingADataColumnRenumbersTheRestAndSyncsTheArea() {
        // Three columns at indexes 2, 3 and 4; the third's formula refers to itself and to
        // col_defined_1.
        WorkPaperUtil.saveColumnList(sm, new ArrayList<>(Arrays.asList(column("col_defined_0", 2, null),
            column("col_defined_1", 3, null), column("col_defined_2", 4, "col_defined_2+col_defined_1"))));
        AskExcuteInfo info = new AskExcuteInfo(RowColExcuteEnum.DELETECOL, EventConstant.ActionName.DELETE_COL,
            new ArrayList<>(Collections.singletonList(2)));
        // Deleting index 2, the first data column, passes the check: null means no refusal
        // message.
        assertNull(WorkPaperUtil.operationRowColCheck(info, tm.getAreaRangeEntries(), sm));

        WorkPaperUtil.adjustHeaderColumn(info, tm, sm);

        // col_defined_1 and col_defined_2 shift down to col_defined_0 and col_defined_1 at indexes
        // 2 and 3, and "col_defined_2+col_defined_1" is rewritten to
        // "col_defined_1+col_defined_0".
        List<Column> left = WorkPaperUtil.getColumnList(sm);
        assertEquals(Arrays.asList("col_defined_0", "col_defined_1"),
            left.stream().map(Column::getNumber).collect(Collectors.toList()));
        assertEquals(Arrays.asList(2, 3), left.stream().map(Column::getColIndex).collect(Collectors.toList()));
        assertEquals("col_defined_1+col_defined_0", left.get(1).getFormula());
        // The area's column entries are rebuilt from the two columns left, the second at index 3,
        // and each holds the Process member.
        List<ColDimensionEntryExt> cols = tm.getAreaRangeEntries().get(0).getColDimEntriesExt();
        assertEquals(2, cols.size());
        assertEquals(3, cols.get(1).getIndex());
        assertEquals("IRpt", cols.get(0).getDimMembers().get(0).p2.getNumber());
    }

    @Test
    void rowDimensionColumnAloneAndHeaderRowAloneMayNotBeDeleted() {
        WorkPaperUtil.saveColumnList(sm, new ArrayList<>(Arrays.asList(column("a", 2, null), column("b", 3, null))));
        AskExcuteInfo col = new AskExcuteInfo(RowColExcuteEnum.DELETECOL, EventConstant.ActionName.DELETE_COL,
            new ArrayList<>(Collections.singletonList(1)));
        // Deleting column 1 (the row-dimension column) or row 1 (the header row), or inserting at
        // column 3 inside the area, each returns a refusal message.
        assertEquals("数据区域行头所在的列不允许删除。", WorkPaperUtil.operationRowColCheck(col, tm.getAreaRangeEntries(), sm));
        AskExcuteInfo row = new AskExcuteInfo(RowColExcuteEnum.DELETEROW, null,
            new ArrayList<>(Collections.singletonList(1)));
        assertEquals("数据区域列头所在行不允许删除。", WorkPaperUtil.operationRowColCheck(row, tm.getAreaRangeEntries(), sm));
        AskExcuteInfo insert = new AskExcuteInfo(RowColExcuteEnum.INSERTCOL, EventConstant.ActionName.ADD_COL,
            new ArrayList<>(Collections.singletonList(3)));
        assertEquals("数据区域不允许插入列。", WorkPaperUtil.operationRowColCheck(insert, tm.getAreaRangeEntries(), sm));
    }

    @Test
    void formulaTokensAreReplacedWholeAndAtCallsClosed() {
        Map<String, String> map = new HashMap<>();
        map.put("col_defined_1", "col_defined_0");
        StringBuilder sb = new StringBuilder();
        // Tokens are matched whole: col_defined_12 stays as it is although it begins with
        // col_defined_1, which is mapped to col_defined_0.
        WorkPaperUtil.replaceFormulaNumber(sb, "x+col_defined_12+col_defined_1", map);
        assertEquals("x+col_defined_12+col_defined_0", sb.toString());
        sb.setLength(0);
        // From the @ on, "a@b" is turned into a followed by a quote and a closing parenthesis.
        WorkPaperUtil.setFormula(sb, "a@b");
        assertEquals("a\")", sb.toString());
    }

    @Test
    void builtInColumnsAlreadyPresentAreNotOfferedAgain() {
        WorkPaperTypeEnum rpt = WorkPaperTypeEnum.REPORT;
        // Built from REPORT's process, audit trail and currency numbers and its display-child
        // flag, the column is recognised as REPORT.
        Column4Cache present = new Column4Cache("c", "h", rpt.getProcessNum(), rpt.getAuditTrailNum(),
            rpt.getCurrencyNum(), true, rpt.isDisplayChild());
        assertEquals(rpt, WorkPaperUtil.getWorkPaperTypeEnum(present));
        List<WorkPaperTypeEnum> offered = WorkPaperUtil.filterPreWorkEnum(Collections.singletonList(present));
        assertFalse(offered.contains(rpt));
        // Only REPORT is removed from the offered presets; every other value stays.
        assertEquals(WorkPaperTypeEnum.values().length - 1, offered.size());
        present.setFormula("1+1");
        // Once the column has a formula, it matches no preset.
        assertNull(WorkPaperUtil.getWorkPaperTypeEnum(present));
    }

    @Test
    void orgDisplayIsRememberedPerUserAndModelAndABadValueFallsBack() {
        ApplicationTypeEnum app = ApplicationTypeEnum.values()[0];
        // With nothing stored, the display is NUMBERANDNAME.
        assertEquals(DimensionMemberDisplayTypeEnum.NUMBERANDNAME, WorkPaperUtil.getOrgDisplayFromUserSelect(app, 1L));
        WorkPaperUtil.saveUserSelect(1L, DimensionMemberDisplayTypeEnum.NAME, app);
        assertEquals(DimensionMemberDisplayTypeEnum.NAME, WorkPaperUtil.getOrgDisplayFromUserSelect(app, 1L));
        // The NAME saved for 1 is not seen under 2, which still gets the default.
        assertEquals(DimensionMemberDisplayTypeEnum.NUMBERANDNAME, WorkPaperUtil.getOrgDisplayFromUserSelect(app, 2L));

        // The bcm_userselect row for model 1 holds the choice as JSON under orgdisplayforwp;
        // replacing it with "x", which names no display type, brings back NUMBERANDNAME.
        DynamicObject row = BusinessDataServiceHelper.loadSingle("bcm_userselect", "config",
            new QFilter[] {new QFilter("model", "=", "1")});
        row.set("config", "{\"orgdisplayforwp\":\"x\"}");
        SaveServiceHelper.save(new DynamicObject[] {row});
        assertEquals(DimensionMemberDisplayTypeEnum.NUMBERANDNAME, WorkPaperUtil.getOrgDisplayFromUserSelect(app, 1L));
    }

    @Test
    void loanColumnsGetDebitAndCreditHeaders() {
        Column loan = column("a", 2, null);
        loan.setLoanShow(true);
        // Loan column a at index 2 takes columns 2 and 3 for its debit and credit headers, and b
        // sits at 4.
        WorkPaperUtil.saveColumnList(sm, new ArrayList<>(Arrays.asList(loan, column("b", 4, null))));
        ClientViewProxy view = new ClientViewProxy();
        WorkPaperUtil.setColHeaderName(view, "report", sm, tm);
        Sheet sheet = sm.getBook().getSheet(0);
        // Headers are written in row 1 of the sheet: "Ha" with the debit and credit suffixes, then
        // "Hb".
        assertEquals("Ha借方", sheet.getCell(1, 2).getValue());
        assertEquals("Ha贷方", sheet.getCell(1, 3).getValue());
        assertEquals("Hb", sheet.getCell(1, 4).getValue());
        // A single client action is pushed, and it carries the header text.
        assertEquals(1, view.getActions().size());
        assertTrue(view.getActions().get(0).toString().contains("Ha借方"));
    }

    @Test
    void rowMembersWithoutIdAreFoundByNumberAndUnknownOnesSkipped() {
        RowDimensionEntry entry = new RowDimensionEntry(new Dimension("Process", "bcm_processmembertree"));
        Member known = member("IRpt");
        known.setScope(10);
        Member unknown = member("Nope");
        unknown.setScope(10);
        // Both members have no id and scope 10; the unknown one comes first, yet it does not stop
        // IRpt from being found.
        entry.getMembers().addAll(Arrays.asList(unknown, known));
        List<Member> members = WorkPaperUtil.analyzRowEntryMember(entry, 1L);
        assertEquals(1, members.size());
        // IRpt is found by number in model 1 and takes id 31 and name Report from the seeded row.
        assertEquals(31L, members.get(0).getId());
        assertEquals("Report", members.get(0).getName());
    }

    @Test
    void pageAndViewPointMembersAreReadPageLast() {
        ViewPointDimDomain view = new ViewPointDimDomain();
        view.addDimension(dim("Entity", "A"));
        PageDimDomain page = new PageDimDomain();
        page.addDimension(dim("Currency", "CNY"));
        page.addDimension(dim("Entity", "B"));
        sm.setFilter(new FilterView(view, page));
        Map<String, String> members = WorkPaperUtil.getPageViewMember(sm);
        // Entity keeps its first position but takes B from the page, so page members are read
        // after view-point ones and overwrite them.
        assertEquals("{Entity=B, Currency=CNY}", members.toString());
    }

    /**
     * Builds a dimension with one member, created anew on each getMembers call.
     */
    private static IDimension dim(String number, String member) {
        return new IDimension() {
            @Override
            public String getNumber() {
                return number;
            }

            @Override
            public List<IDimMember> getMembers() {
                // Inside the anonymous IDimMember, this would mean the member, so the outer
                // dimension is captured first to be returned by getDimension.
                IDimension self = this;
                return Collections.singletonList(new IDimMember() {
                    @Override
                    public IDimension getDimension() {
                        return self;
                    }

                    @Override
                    public String getNumber() {
                        return member;
                    }
                });
            }
        };
    }
}
