/*
 * Tests auto-floating of a report range without a form view, plus the related span and empty-row
 * helpers. setUp registers org A and an account tree in which 1001 to 1003 sit under 1000 and 2001
 * does not. amount saves values to cube M1, and floatSheet builds a sheet whose range floats
 * Account under 1000, with Currency fixed to CNY by the page filter. autoFloat runs the handle for
 * org A, FY2024, M01 and Actual and reads the resulting float areas from ThreadCache under
 * floatarea, which is why setUp clears that cache.
 */
package kd.fi.bcm.formplugin.report.floatreport;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.olap.common.CellSet;
import kd.bos.olap.dataSources.OlapConnection;
import kd.bos.olap.dataSources.SaveCommandInfo;
import kd.fi.bcm.business.olap.OrgRelaMembSupplier;
import kd.fi.bcm.business.olap.PeriodRelaMembSupplier;
import kd.fi.bcm.common.StandIn;
import kd.fi.bcm.formplugin.report.export.FixRangeAdjustService;
import kd.fi.bcm.formplugin.template.util.TemplateFloatUtil;
import kd.fi.bcm.spread.domain.PageDimDomain;
import kd.fi.bcm.spread.domain.ViewPointDimDomain;
import kd.fi.bcm.spread.domain.view.FilterView;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.domain.view.builder.PositionInfo;
import kd.fi.bcm.spread.domain.view.builder.dynamic.BasePointInfo;
import kd.fi.bcm.spread.domain.view.builder.dynamic.BasePointInnerLineInfo;
import kd.fi.bcm.spread.domain.view.builder.dynamic.DynaMembScopeInfo;
import kd.fi.bcm.spread.model.DimMember;
import kd.fi.bcm.spread.model.Dimension;

class AutoFloatWithoutViewHandleTest {

    /**
     * Cube coordinate order used by amount.
     */
    private static final String[] DIMS = {"Entity", "Scenario", "Year", "Period", "Currency", "Process", "Account"};

    private DynamicObject model;

    @BeforeEach
    void setUp() {
        StandIn.reset();
        ThreadCache.clear();
        model = StandIn.row("bcm_model", "id", 1L, "number", "M1", "shownumber", "M1");
        // Fixed ids, so the org supplier in autoFloat can name org A by its id 11.
        member("bcm_entitymembertree", 11L, "A", "Org A");
        DynamicObject assets = member("bcm_accountmembertree", 40L, "1000", "Assets");
        member("bcm_accountmembertree", 41L, "1001", "Cash", "parent", assets);
        member("bcm_accountmembertree", 42L, "1002", "Bank", "parent", assets);
        member("bcm_accountmembertree", 43L, "1003", "Notes", "parent", assets);
        // Loans has no parent, so it lies outside the floated range even when it has CNY data.
        member("bcm_accountmembertree", 44L, "2001", "Loans");
    }

    private DynamicObject member(String entity, long id, String number, String name, Object... more) {
        List<Object> values = new ArrayList<>();
        Collections.addAll(values, "id", id, "number", number, "name", name, "longnumber", number, "model", model);
        Collections.addAll(values, more);
        return StandIn.row(entity, values.toArray());
    }

    private static void amount(String currency, String account, double value) {
        CellSet cells = new CellSet(DIMS, new String[] {"fmoney"});
        // Each value lands at org A, Actual, FY2024, M01 and IRpt. Only the currency and the
        // account vary, which lets a test put data outside the page currency.
        cells.set(new String[] {"A", "Actual", "FY2024", "M01", currency, "IRpt", account}, "fmoney", BigDecimal.valueOf(value));
        new OlapConnection("M1").save(new SaveCommandInfo(), cells);
    }

    /**
     * Row 0 a title, rows 1..floatRows a range floating Account under 1000 (labels in A, data in B),
     * then a total row; the page filter fixes Currency CNY.
     */
    private static SpreadManager floatSheet(int floatRows) {
        SpreadManager sm = new SpreadManager("s1", null);
        Sheet sheet = sm.getBook().getSheet(0);
        sheet.getCell(0, 0).setValue("title");
        for (int row = 1; row <= floatRows; row++) {
            sheet.getCell(row, 0).setValue("item");
            sheet.getCell(row, 1).setUserObject("member",
                    new ArrayList<>(Arrays.asList(dimMember("Account", "1000"), dimMember("Process", "IRpt"))));
        }
        sheet.getCell(floatRows + 1, 0).setValue("total");
        // The whole area ends one row below the float rows so that it includes the total row. For
        // floatRows 3 it is A2:B5, the float area is A2:B4 and its data area is B2:B4.
        PositionInfo area = new PositionInfo("A2:B" + (floatRows + 2));
        String floatArea = "A2:B" + (floatRows + 1);
        area.putFloatArea(floatArea, "B2:B" + (floatRows + 1));
        BasePointInfo basePoint = new BasePointInfo();
        basePoint.setOriginalDynaRange(floatArea);
        // The fixed line keeps Process IRpt on every row, while the floated line is the one
        // Account 1000 is expanded from.
        BasePointInnerLineInfo fixed = new BasePointInnerLineInfo(false);
        fixed.getDynaMembScopes().add(new DynaMembScopeInfo(dimMember("Process", "IRpt")));
        BasePointInnerLineInfo floated = new BasePointInnerLineInfo(true);
        floated.getDynaMembScopes().add(new DynaMembScopeInfo(dimMember("Account", "1000")));
        basePoint.getBasePointInnerLineInfo().addAll(Arrays.asList(fixed, floated));
        area.getBasePoints().add(basePoint);
        sm.getAreaManager().addPositionInfo(area, null, null);
        PageDimDomain page = new PageDimDomain();
        page.addDimension(dimMember("Currency", "CNY").getDimension());
        sm.setFilter(new FilterView(new ViewPointDimDomain(), page));
        return sm;
    }

    private static DimMember dimMember(String dimNumber, String number) {
        Dimension dimension = new Dimension(dimNumber, dimNumber, dimNumber);
        // The number doubles as the id, and the member is added to its own dimension.
        DimMember member = new DimMember(number, number, null, dimension);
        dimension.addMember(member);
        return member;
    }

    @SuppressWarnings("unchecked")
    private static List<AutoFloatLogicImpl.FloatArea> autoFloat(SpreadManager sm) {
        // Runs with a null second argument; the org and period suppliers give the context that
        // data is read for.
        AutoFloatWithoutViewHandle impl = new AutoFloatWithoutViewHandle(sm, null);
        impl.setModelId(1L);
        impl.setRelaMembSupplier(new OrgRelaMembSupplier(11L, "A", 1L));
        impl.setPeriodSupplier(new PeriodRelaMembSupplier("M1", "FY2024", "M01", "Actual"));
        AutoFloatWithoutViewHandle.cacheFloatType(false);
        impl.autoFloat(false, "A");
        // The float areas are reachable only through ThreadCache, which autoFloat filled; the cast
        // is unchecked.
        return (List<AutoFloatLogicImpl.FloatArea>) ThreadCache.get("floatarea");
    }

    /**
     * Account member number of the data cell in column B of the row.
     */
    private static String account(Sheet sheet, int row) {
        return sheet.getCell(row, 1).getNotNullMemberUserObject().stream()
                .filter(m -> "Account".equals(m.getDimension().getNumber())).findFirst().get().getNumber();
    }

    @Test
    void aRangeKeepsTheRowsItFilledAndTheRowsBelowMoveUp() {
        // Only 1001 and 1002 qualify: 1003 has data in USD rather than the page currency CNY, and
        // 2001 lies outside 1000.
        amount("CNY", "1002", 30);
        amount("CNY", "1001", 20);
        amount("USD", "1003", 5);
        amount("CNY", "2001", 99);
        SpreadManager sm = floatSheet(3);
        // Three float rows shrink to the two members with data: original rows 1 to 3, float size
        // 2.
        AutoFloatLogicImpl.FloatArea area = autoFloat(sm).get(0);
        assertEquals(1, area.getOriginalStartIndex());
        assertEquals(3, area.getOriginalendIndex());
        assertEquals(2, area.getFloatSize());
        Sheet sheet = sm.getBook().getSheet(0);
        // 1001 comes first even though 1002 was saved first.
        assertEquals("1001", account(sheet, 1));
        assertEquals("1002", account(sheet, 2));
        // The total moves from row 4 up to row 3, leaving row 4 empty.
        assertEquals("total", sheet.getCell(3, 0).getValue());
        assertNull(sheet.getCell(4, 0).getValue());
        PositionInfo pos = sm.getAreaManager().getPostionInfoSet().iterator().next();
        // The area shrinks by one row, from A2:B5 to A2:B4, and the data area and base point range
        // drop to rows 2 and 3.
        assertEquals("A2:B4", pos.getAreaRange());
        assertEquals("B2:B3", pos.getFloatArea2DataArea().get("A2:B4").getAreaRangeStr());
        assertEquals("A2:B3", pos.getBasePoints().get(0).getDynaRange());
    }

    @Test
    void aRangeGrowsToTheMembersWithData() {
        // Three members under 1000 have data, so the single float row grows to three.
        amount("CNY", "1003", 1);
        amount("CNY", "1002", 2);
        amount("CNY", "1001", 3);
        SpreadManager sm = floatSheet(1);
        AutoFloatLogicImpl.FloatArea area = autoFloat(sm).get(0);
        assertEquals(1, area.getOriginalStartIndex());
        assertEquals(1, area.getOriginalendIndex());
        assertEquals(3, area.getFloatSize());
        Sheet sheet = sm.getBook().getSheet(0);
        assertEquals("1003", account(sheet, 3));
        // amount passes the double 1 through BigDecimal.valueOf, which gives 1.0. BigDecimal
        // equality also compares scale, so an expected value of 1 would not match.
        assertEquals(new BigDecimal("1.0"), sheet.getCell(3, 1).getValue());
        assertEquals("total", sheet.getCell(4, 0).getValue());
        // The area grows by two rows, from A2:B3 to A2:B5, and the total moves from row 2 to row
        // 4.
        assertEquals("A2:B5", sm.getAreaManager().getPostionInfoSet().iterator().next().getAreaRange());
    }

    @Test
    void spansMoveWithTheFloatedRows() {
        // rows 1..3 floated to 2 rows, rows 6..7 floated to 4 rows
        List<AutoFloatLogicImpl.FloatArea> areas = Arrays.asList(new AutoFloatLogicImpl.FloatArea(false, 1, 3, 2),
                new AutoFloatLogicImpl.FloatArea(false, 6, 7, 4));
        // The first span covers rows 0 to 3 and loses the dropped row 3, so its count goes from 4
        // to 3. The second lies only on row 3 and is removed, and the third spans rows 2 to 4,
        // loses row 3 and keeps 2 rows. The fourth covers the second area, which starts one row
        // higher after the first shrank and now has 4 rows. The last moves down by -1 + 2, to row
        // 9.
        JSONArray spans = JSON.parseArray("[{row:0,rowCount:4,col:0,colCount:1},{row:3,rowCount:1,col:1,colCount:2},"
                + "{row:2,rowCount:3,col:2,colCount:1},{row:6,rowCount:2,col:0,colCount:1},{row:8,rowCount:1,col:0,colCount:3}]");
        new FixRangeAdjustService(areas).doAdjust(spans);
        assertEquals(JSON.parseArray("[{row:0,rowCount:3,col:0,colCount:1},{row:2,rowCount:2,col:2,colCount:1},"
                + "{row:5,rowCount:4,col:0,colCount:1},{row:9,rowCount:1,col:0,colCount:3}]"), spans);
    }

    @Test
    void floatedRowsWithoutDataAreEmptied() {
        amount("CNY", "1001", 20);
        SpreadManager sm = floatSheet(2);
        Sheet sheet = sm.getBook().getSheet(0);
        // Only row 2's data cell gets a value; row 1's stays empty.
        sheet.getCell(2, 1).setValue(7);
        // Row 1, empty in B, loses its label and its members, while row 2, holding 7, keeps its
        // label. The total row outside the float area stays as it is.
        TemplateFloatUtil.clearNoDataRC(sm);
        assertNull(sheet.getCell(1, 0).getValue());
        assertTrue(sheet.getCell(1, 1).getNotNullMemberUserObject().isEmpty());
        assertEquals("item", sheet.getCell(2, 0).getValue());
        assertEquals("total", sheet.getCell(3, 0).getValue());
    }
}
