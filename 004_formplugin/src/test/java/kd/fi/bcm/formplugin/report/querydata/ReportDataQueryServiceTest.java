/*
 * Exercises ReportDataQueryService.getReportRowData against templates whose spread models sit
 * serialized in bcm_templateentity rows, with amounts saved through OlapConnection for model M1.
 * Setup registers members in the member-tree entities, including Account parent 1000 with children
 * 1001 and 1002, and a storagetype-3 entity S. Each test builds a SpreadManager by hand, stores it
 * as a template, queries with a ReportRowDataQueryParam fixing scenario, year, period and
 * currency, and inspects each area's PositionRowDataInfo. Area type "1" is a fixed area, "2" a
 * float area and "3" an extension area. Data rows pair a "number|name" member label with the cube
 * value.
 */
package kd.fi.bcm.formplugin.report.querydata;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.olap.common.CellSet;
import kd.bos.olap.dataSources.OlapConnection;
import kd.bos.olap.dataSources.SaveCommandInfo;
import kd.fi.bcm.common.StandIn;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.formplugin.report.querydata.ReportQueryRowResult.PositionRowDataInfo;
import kd.fi.bcm.spread.domain.ColumnDimDomain;
import kd.fi.bcm.spread.domain.RowDimDomain;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.domain.view.builder.PositionInfo;
import kd.fi.bcm.spread.domain.view.builder.dynamic.BasePointInfo;
import kd.fi.bcm.spread.domain.view.builder.dynamic.BasePointInnerLineInfo;
import kd.fi.bcm.spread.domain.view.builder.dynamic.DynaMembScopeInfo;
import kd.fi.bcm.spread.domain.view.builder.extend.ExtendInfo;
import kd.fi.bcm.spread.model.DimMember;
import kd.fi.bcm.spread.model.Dimension;

class ReportDataQueryServiceTest {

    /**
     * Dimension order of every cube cell written by amount; the member array in amount has to
     * follow it.
     */
    private static final String[] DIMS = {"Entity", "Scenario", "Year", "Period", "Currency", "Process", "Account"};

    private DynamicObject model;

    /**
     * Entity A has storagetype 1 and S storagetype 3, and S later yields no result. Accounts 1001
     * and 1002 have parent 1000, while 2001 has none, which the float test relies on.
     */
    @BeforeEach
    void setUp() {
        StandIn.reset();
        model = StandIn.row("bcm_model", "id", 1L, "number", "M1", "shownumber", "M1");
        member("bcm_scenemembertree", 2L, "Actual", "Actual");
        member("bcm_fymembertree", 3L, "FY2024", "FY2024");
        member("bcm_periodmembertree", 4L, "M01", "January");
        member("bcm_currencymembertree", 5L, "CNY", "CNY");
        member("bcm_currencymembertree", 6L, "USD", "USD");
        member("bcm_entitymembertree", 11L, "A", "Org A", "storagetype", "1");
        member("bcm_entitymembertree", 12L, "S", "Shared org", "storagetype", "3");
        member("bcm_processmembertree", 21L, "IRpt", "Report");
        DynamicObject assets = member("bcm_accountmembertree", 40L, "1000", "Assets");
        member("bcm_accountmembertree", 41L, "1001", "Cash", "parent", assets);
        member("bcm_accountmembertree", 42L, "1002", "Bank", "parent", assets);
        member("bcm_accountmembertree", 43L, "2001", "Loans");
    }

    /**
     * Sets longnumber equal to number and attaches the model, then appends extra field pairs such
     * as storagetype or parent before registering the row.
     */
    private DynamicObject member(String entity, long id, String number, String name, Object... more) {
        List<Object> values = new ArrayList<>();
        Collections.addAll(values, "id", id, "number", number, "name", name, "longnumber", number, "model", model);
        Collections.addAll(values, more);
        return StandIn.row(entity, values.toArray());
    }

    /**
     * Writes one fmoney value with the other dimensions fixed at Actual, FY2024, M01 and IRpt,
     * which is the POV a query built by param() reads.
     */
    private static void amount(String entity, String currency, String account, double value) {
        CellSet cells = new CellSet(DIMS, new String[] {"fmoney"});
        cells.set(new String[] {entity, "Actual", "FY2024", "M01", currency, "IRpt", account}, "fmoney", BigDecimal.valueOf(value));
        new OlapConnection("M1").save(new SaveCommandInfo(), cells);
    }

    /**
     * The group field reuses the template id, and data holds the serialized spread from which the
     * service reads its areas.
     */
    private void template(long id, String number, SpreadManager sm) {
        StandIn.row("bcm_templateentity", "id", id, "number", number, "name", number + " report", "templatetype", "1", "group", id, "model", model,
                "data", ObjectSerialUtil.toByteSerialized(sm));
    }

    /** A spread of one sheet whose area A1:B3 has Account rows in column B under Process IRpt. */
    private static SpreadManager balanceSheet(String... accounts) {
        SpreadManager sm = new SpreadManager("s1", null);
        Sheet sheet = sm.getBook().getSheet(0);
        // Row i gets a text label in column A and, in column B, the members Account accounts[i]
        // and Process IRpt, which makes that cell a data cell. For two accounts the area becomes
        // A1:B2.
        for (int i = 0; i < accounts.length; i++) {
            sheet.getCell(i, 0).setValue("label " + i);
            sheet.getCell(i, 1).setUserObject("member",
                    new ArrayList<>(Arrays.asList(dimMember("Account", accounts[i], null), dimMember("Process", "IRpt", null))));
        }
        // Account is the area's row dimension and Process its column dimension; the member passed
        // here only supplies its Dimension.
        RowDimDomain rows = new RowDimDomain();
        rows.addDimension(dimMember("Account", "1001", null).getDimension());
        ColumnDimDomain cols = new ColumnDimDomain();
        cols.addDimension(dimMember("Process", "IRpt", null).getDimension());
        sm.getAreaManager().addPositionInfo(new PositionInfo("A1:B" + accounts.length), rows, cols);
        return sm;
    }

    /**
     * Each call makes a fresh Dimension whose three constructor arguments are all dimNumber and
     * adds the member to it, so members never share a Dimension object.
     */
    private static DimMember dimMember(String dimNumber, String number, String name) {
        Dimension dimension = new Dimension(dimNumber, dimNumber, dimNumber);
        DimMember member = new DimMember(name, number, null, dimension);
        dimension.addMember(member);
        return member;
    }

    /**
     * The POV matches what amount() writes. Currency is CNY unless dim2Mems overrides it.
     */
    private static ReportRowDataQueryParam param(List<String> orgs, String... tmps) {
        ReportRowDataQueryParam param = new ReportRowDataQueryParam();
        param.setModelNum("M1");
        param.setSceneNum("Actual");
        param.setYear("FY2024");
        param.setPeriod("M01");
        param.setCurrency("CNY");
        param.setOrgs(orgs);
        param.setTmps(Arrays.asList(tmps));
        return param;
    }

    /**
     * Accounts 1001 and 1002 with values 100 and 250 give one result for org A. getAllDatas lists
     * each row as label then value, and BigDecimal.valueOf(100.0) keeps one decimal place, hence
     * 100.0.
     */
    @Test
    void rowsOfAFixedAreaAreReadFromTheCube() {
        amount("A", "CNY", "1001", 100);
        amount("A", "CNY", "1002", 250);
        template(100L, "BS", balanceSheet("1001", "1002"));
        List<ReportQueryRowResult> results = new ReportDataQueryService().getReportRowData(param(Arrays.asList("A"), "BS"));
        assertEquals(1, results.size());
        ReportQueryRowResult result = results.get(0);
        assertEquals("BS", result.getTempNum());
        assertEquals("A", result.getPageDims().get("Entity"));
        PositionRowDataInfo area = result.getAreaInfos().get(0);
        assertEquals("1", area.getAreaType());
        assertEquals(Arrays.asList("Account"), area.getRowDims());
        assertEquals(Arrays.asList(Arrays.asList("Account"), Arrays.asList("IRpt")), area.getDataColFields());
        assertEquals(Arrays.asList("1001|Cash", new BigDecimal("100.0")), area.getAllDatas().get(0));
        assertEquals(Arrays.asList("1002|Bank", new BigDecimal("250.0")), area.getAllDatas().get(1));
    }

    /**
     * Of orgs A and S only A gives a result. The USD value 7 is read although param() sets CNY,
     * because dim2Mems maps Currency to USD.
     */
    @Test
    void nonStorageOrgsAreSkippedAndACallersCurrencyWins() {
        amount("A", "USD", "1001", 7);
        template(100L, "BS", balanceSheet("1001"));
        ReportRowDataQueryParam param = param(Arrays.asList("A", "S"), "BS");
        Map<String, String> dim2Mems = new HashMap<>();
        dim2Mems.put("Currency", "USD");
        param.setDim2Mems(dim2Mems);
        List<ReportQueryRowResult> results = new ReportDataQueryService().getReportRowData(param);
        assertEquals(1, results.size());
        assertEquals(Arrays.asList("1001|Cash", new BigDecimal("7.0")), results.get(0).getAreaInfos().get(0).getAllDatas().get(0));
        // an unknown template gives no result at all
        assertTrue(new ReportDataQueryService().getReportRowData(param(Arrays.asList("A"), "NONE")).isEmpty());
    }

    /**
     * All three rows hold Account 1000, and the area A1:B3 floats over B1:B3. The base point has a
     * fixed line on Process IRpt and a floated line on Account 1000, so the float rows expand to
     * 1000's members that hold data.
     */
    @Test
    void aFloatAreaTakesTheBaseMembersWithDataAndHidesTheFixedLine() {
        amount("A", "CNY", "1002", 30);
        amount("A", "CNY", "1001", 20);
        amount("A", "CNY", "2001", 99);
        SpreadManager sm = balanceSheet("1000", "1000", "1000");
        PositionInfo area = sm.getAreaManager().getPostionInfoSet().iterator().next();
        area.putFloatArea("A1:B3", "B1:B3");
        // The base point uses the same range as the float area.
        BasePointInfo basePoint = new BasePointInfo();
        basePoint.setOriginalDynaRange("A1:B3");
        BasePointInnerLineInfo fixed = new BasePointInnerLineInfo(false);
        fixed.getDynaMembScopes().add(new DynaMembScopeInfo(dimMember("Process", "IRpt", null)));
        BasePointInnerLineInfo floated = new BasePointInnerLineInfo(true);
        floated.getDynaMembScopes().add(new DynaMembScopeInfo(dimMember("Account", "1000", "Assets")));
        basePoint.getBasePointInnerLineInfo().addAll(Arrays.asList(fixed, floated));
        area.getBasePoints().add(basePoint);
        template(100L, "BS", sm);
        // Amounts were written with 1002 before 1001, yet the rows come back as 1001 then 1002.
        List<PositionRowDataInfo> areas = new ReportDataQueryService().getReportRowData(param(Arrays.asList("A"), "BS")).get(0).getAreaInfos();
        // the whole area floats, so no fixed part is reported
        assertEquals(1, areas.size());
        PositionRowDataInfo floatArea = areas.get(0);
        assertEquals("2", floatArea.getAreaType());
        // The fixed line's Process member is reported as a hidden dimension in number|name form,
        // and no column dimensions are listed.
        assertEquals("IRpt|Report", floatArea.getHideDims().get("Process"));
        assertEquals(Collections.emptyList(), floatArea.getColDims());
        // 2001 holds data but is not under 1000; the third row keeps the template's member, which holds none
        assertEquals(Arrays.asList("1001|Cash", new BigDecimal("20.0")), floatArea.getAllDatas().get(0));
        assertEquals(Arrays.asList("1002|Bank", new BigDecimal("30.0")), floatArea.getAllDatas().get(1));
        assertEquals(Arrays.asList("1000|Assets", null), floatArea.getAllDatas().get(2));
    }

    /**
     * Only B1:C1 forms extension area EXT1. B1 holds the Account member and C1 free text, so D1's
     * text is left out. Account is added with false and remark with true, and putExtFloatDim maps
     * column index 1 to Account. The single data row reads the member label, then the text.
     */
    @Test
    void anExtensionAreaListsItsMemberColumnsAndItsValues() {
        SpreadManager sm = new SpreadManager("s1", null);
        Sheet sheet = sm.getBook().getSheet(0);
        sheet.getCell(0, 1).setUserObject("member", new ArrayList<>(Arrays.asList(dimMember("Account", "1001", "Cash"))));
        sheet.getCell(0, 2).setValue("bank loan");
        sheet.getCell(0, 3).setValue("outside the area");
        PositionInfo area = new PositionInfo("B1:C1");
        ExtendInfo extendInfo = new ExtendInfo("EXT1");
        extendInfo.addCol("Account", false);
        extendInfo.addCol("remark", true);
        area.setExtendInfo(extendInfo);
        sm.getAreaManager().addPositionInfo(area, null, null);
        sm.getAreaManager().putExtFloatDim(area, 1, "Account");
        template(100L, "EX", sm);
        PositionRowDataInfo info = new ReportDataQueryService().getReportRowData(param(Arrays.asList("A"), "EX")).get(0).getAreaInfos().get(0);
        assertEquals("3", info.getAreaType());
        assertEquals("EXT1", info.getExtModel());
        assertEquals(Arrays.asList(Arrays.asList("Account"), Arrays.asList("remark")), info.getDataColFields());
        assertEquals(Arrays.asList(Arrays.asList("1001|Cash", "bank loan")), info.getAllDatas());
    }
}
