/*
 * Exercises the multi-report Excel export service against rows registered through StandIn and
 * values saved to cube M1 through OlapConnection. setUp registers model M1, its nine dimensions
 * and the members that the coordinates use. amount writes a single value, and service builds an
 * export service for a given view currency, which each test then configures further. The full
 * export test calls initService before doExport_Excels and reads the written workbook back with
 * POI. The other tests call the formula, data-unit and period helpers directly.
 */
package kd.fi.bcm.formplugin.report;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.FileInputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.google.common.collect.Lists;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.olap.common.CellSet;
import kd.bos.olap.dataSources.OlapConnection;
import kd.bos.olap.dataSources.SaveCommandInfo;
import kd.fi.bcm.business.export.util.ExportUtils;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.common.StandIn;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.formplugin.report.export.FYPeriodPair;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.model.DimMember;
import kd.fi.bcm.spread.model.Dimension;
import kd.fi.bcm.spread.model.IDimMember;

class ReportMultiExportServiceTest {

    /**
     * Dimension numbers in cube coordinate order, which amount's CellSet relies on. SHORTS and
     * ENTITIES are indexed in parallel, so index i names the same dimension in all three arrays.
     */
    private static final String[] DIMS = {"Entity", "Account", "Year", "Period", "Scenario", "Currency", "Process", "AuditTrail", "ChangeType"};
    private static final String[] SHORTS = {"E", "A", "FY", "P", "S", "C", "BP", "AT", "CT"};
    private static final String[] ENTITIES = {"bcm_entitymembertree", "bcm_accountmembertree", "bcm_fymembertree", "bcm_periodmembertree",
            "bcm_scenemembertree", "bcm_currencymembertree", "bcm_processmembertree", "bcm_audittrialmembertree", "bcm_changetypemembertree"};

    private DynamicObject model;
    /**
     * Last member id handed out. member pre-increments it, so the first member gets 11 and every
     * member row gets a distinct id.
     */
    private long id = 10;

    @BeforeEach
    void setUp() {
        StandIn.reset();
        model = StandIn.row("bcm_model", "id", 1L, "number", "M1", "shownumber", "M1");
        // Members per dimension, indexed like DIMS. The empty entries for Entity, Account and
        // Currency are registered below instead, where a member must be referenced or needs extra
        // fields.
        String[][] members = {{}, {}, {"FY2024"}, {"M01"}, {"Actual"}, {}, {"IRpt"}, {"EntityInput"}, {"YTD"}};
        for (int i = 0; i < DIMS.length; i++) {
            // dseq gives each dimension its position, 1 to 9, matching its index in DIMS plus one.
            StandIn.row("bcm_dimension", "id", (long) i + 1, "number", DIMS[i], "shortnumber", SHORTS[i], "dseq", i + 1, "model", model);
            for (String number : members[i]) {
                member(ENTITIES[i], number, number);
            }
        }
        DynamicObject cny = member("bcm_currencymembertree", "CNY", "Renminbi");
        member("bcm_currencymembertree", "EC", "Entity currency");
        // Both organisations carry CNY as their own currency, which is what an EC view resolves to
        // in the currency formula.
        member("bcm_entitymembertree", "A", "Org A", "currency", cny);
        member("bcm_entitymembertree", "B", "Org B", "currency", cny);
        // the data type of accounts: 1 currency, 2 a plain number
        member("bcm_accountmembertree", "Sales", "Sales", "datatype", "1");
        member("bcm_accountmembertree", "Qty", "Quantity", "datatype", "2");
    }

    /**
     * Registers a member row with a fresh id and the shared fields, with longnumber equal to
     * number. more appends further pairs after them, which must come in name, value order.
     */
    private DynamicObject member(String entity, String number, String name, Object... more) {
        List<Object> values = new ArrayList<>(Arrays.asList("id", ++id, "number", number, "name", name, "longnumber", number,
                "storagetype", "1", "model", model));
        values.addAll(Arrays.asList(more));
        return StandIn.row(entity, values.toArray());
    }

    private static void amount(String account, String value) {
        // A one-cell CellSet whose only measure is fmoney.
        CellSet cells = new CellSet(DIMS, new String[] {"fmoney"});
        // Every value goes to org A with the same year, period, scenario, currency, process, audit
        // trail and change type, in DIMS order; only the account varies.
        cells.set(new String[] {"A", account, "FY2024", "M01", "Actual", "CNY", "IRpt", "EntityInput", "YTD"}, "fmoney", new BigDecimal(value));
        new OlapConnection("M1").save(new SaveCommandInfo(), cells);
    }

    private static IDimMember dimMember(String dimNumber, String number) {
        // Only the number and the dimension number are set; the other member fields are null.
        return new DimMember(null, number, null, new Dimension(dimNumber, dimNumber, dimNumber));
    }

    /**
     * Builds an unsaved row from alternating names and values. An odd count throws
     * ArrayIndexOutOfBoundsException on the last name, and no arguments give an empty row.
     */
    private static DynamicObject dy(String... nameValues) {
        DynamicObject row = new DynamicObject("row");
        for (int i = 0; i < nameValues.length; i += 2) {
            row.set(nameValues[i], nameValues[i + 1]);
        }
        return row;
    }

    /**
     * Export service for model 1 and cube M1 whose view currency is the member with the given
     * number, either EC or a real currency.
     */
    private ReportMultiExportService service(String viewCurrency) {
        ReportMultiExportService service = new NewReportMultiExportService();
        service.setModelId(1L);
        service.setCube("M1");
        service.setCyObj_view(ExportUtils.getMemberDy(1L, viewCurrency, "bcm_currencymembertree"));
        return service;
    }

    @Test
    void eachOrgAndTemplateGoesToAnXlsxNamedByTheirIdsWithAmountsInTheDataUnit() throws Exception {
        amount("Sales", "12345.678");
        amount("Qty", "500");
        // Template layout, with getCell taking row then column: A1 holds the template name
        // formula, B2 and B3 are data cells for Sales and Qty, B4 holds a V_DM formula and A5 a
        // currency label.
        SpreadManager sm = new SpreadManager("s1", null);
        Sheet sheet = sm.getBook().getSheet(0);
        sheet.getCell(0, 0).setFormula("rpt(templatename)");
        sheet.getCell(1, 0).setValue("Sales");
        sheet.getCell(1, 1).setUserObject("member", new ArrayList<>(Arrays.asList(dimMember("Account", "Sales"))));
        sheet.getCell(2, 1).setUserObject("member", new ArrayList<>(Arrays.asList(dimMember("Account", "Qty"))));
        sheet.getCell(3, 1).setFormula("V_DM(\"M1\",\"A.Sales\")");
        sheet.getCell(4, 0).setFormula("currency(Currency:)");
        // The spread is stored serialized in the template row's data field.
        StandIn.row("bcm_templateentity", "id", 100L, "number", "BS", "name", "BS report", "templatetype", "1", "group", 100L,
                "model", model, "data", ObjectSerialUtil.toByteSerialized(sm));
        // org B's report is still being edited (status A), so it is left out
        StandIn.row("bcm_reportentity", "id", 200L, "model", 1L, "scene", id("Actual"), "fyear", id("FY2024"), "period", id("M01"),
                "entity", id("B"), "template", 100L, "currency", id("CNY"), "reportstatus", "A");

        ReportMultiExportService service = service("EC");
        service.setScene(ExportUtils.getMemberDy(1L, "Actual", "bcm_scenemembertree"));
        service.setFyPeriodPairs(Lists.newArrayList(new FYPeriodPair("FY2024|M01", ExportUtils.getMemberDy(1L, "FY2024", "bcm_fymembertree"),
                ExportUtils.getMemberDy(1L, "M01", "bcm_periodmembertree"))));
        service.setProcess(ExportUtils.getMemberDy(1L, "IRpt", "bcm_processmembertree"));
        service.setAudittrial(ExportUtils.getMemberDy(1L, "EntityInput", "bcm_audittrialmembertree"));
        service.setTempDoc(ExportUtils.getTempDoc(Arrays.asList("BS"), 1L));
        service.setOrgDoc(ExportUtils.getOrgDoc(Arrays.asList("A", "B"), 1L));
        // With data unit 3, divisor 1000 and scale 2, Sales 12345.678 becomes 12.345678 and is
        // rounded to 12.35. Qty, whose account data type is 2, keeps 500.
        service.setViewDataunit(3);
        service.setDivisor(new BigDecimal(1000));
        service.setScale(2);
        // Each file is named by the organisation's member id and the template id joined by an
        // underscore, which is how fileName is built below.
        service.setFileruleStr("ORGID_TEMID");
        service.setSheetruleStr("reportname");
        // The allowed report statuses; A is not among them.
        service.setReportStatus(Lists.newArrayList("B", "C", "D", "E"));
        service.setNeedCheckOrgPerm(true);
        // initService is called before doExport_Excels. The export fills getFileNm2UrlMap, whose
        // values are opened as local file paths below.
        service.initService();
        service.doExport_Excels();

        String fileName = id("A") + "_100.xlsx";
        assertEquals(Collections.singleton(fileName), service.getFileNm2UrlMap().keySet());
        try (XSSFWorkbook book = new XSSFWorkbook(new FileInputStream(service.getFileNm2UrlMap().get(fileName)))) {
            // The sheet takes the report name because of the reportname sheet rule.
            assertEquals("BS report", book.getSheetName(0));
            List<Row> rows = Lists.newArrayList(book.getSheetAt(0));
            assertEquals("BS report", rows.get(0).getCell(0).getStringCellValue());
            // the amount is shown in thousands at two decimals, the quantity as it is
            assertEquals(12.35, rows.get(1).getCell(1).getNumericCellValue());
            assertEquals(500.0, rows.get(2).getCell(1).getNumericCellValue());
            // a product formula is calculated in the data unit, not rounded
            assertEquals(12.345678, rows.get(3).getCell(1).getNumericCellValue(), 1e-9);
            // EC shows the organisation's own currency
            assertEquals("Currency: Renminbi", rows.get(4).getCell(0).getStringCellValue());
        }
    }

    @Test
    void aNegativeScaleKeepsTheDecimalsAndOtherCellsKeepTheirValues() {
        ReportMultiExportService service = service("CNY");
        service.setDivisor(new BigDecimal(1000));
        // A negative scale means no rounding, so 12345.678 / 1000 stays 12.345678 as a BigDecimal.
        service.setScale(-1);
        Map<String, Object> amount = new HashMap<>();
        amount.put("r", 1);
        amount.put("c", 1);
        amount.put("v", 12345.678);
        // Copied before dealDataUnit runs, so it still holds 12345.678 but sits in column 2.
        Map<String, Object> other = new HashMap<>(amount);
        other.put("c", 2);
        // Only cells whose "r,c" key is in the set are divided, here row 1 column 1. The other map
        // keeps its Double.
        service.dealDataUnit(Arrays.asList(amount, other), Collections.singleton("1,1"));
        assertEquals(new BigDecimal("12.345678"), amount.get("v"));
        assertEquals(12345.678, other.get("v"));
    }

    @Test
    void reportInformationFormulasGiveTheirTexts() {
        // User 7 is the modifier set on the report, so rpt(modifier) resolves this id to the name
        // Alice.
        StandIn.row("bos_user", "id", 7L, "name", "Alice");
        TemplateModel tmpl = new TemplateModel();
        tmpl.setName("BS report");
        tmpl.setNumber("BS");
        DynamicObject report = dy();
        report.set("modifier", 7L);
        report.set("modifytime", new Date(0));
        member("bcm_currencymembertree", "USD", "US dollar");
        // The organisation's currency is given as the number USD under the key currency.number;
        // the USD member registered above supplies the name.
        DynamicObject org = dy("name", "Org A", "number", "A", "currency.number", "USD");
        Cell cell = new Cell(0, 0);
        ReportMultiExportService service = service("EC");
        // Each pair is a formula and its expected text. The function name matches in either case,
        // the argument may be quoted, and an unknown item returns the value passed last, here
        // kept.
        String[][] cases = {{"rpt(templatenumber)", "BS"}, {"RPT(\"orgname\")", "Org A"}, {"rpt(modifier)", "Alice"}, {"rpt(nothing)", "kept"}};
        for (String[] c : cases) {
            cell.setFormula(c[0]);
            assertEquals(c[1], service.dealRPTFormula(tmpl, dy("name", "FY2024"), dy("name", "January"), report, org, cell, "kept"));
        }
        cell.setFormula("rpt(modifytime)");
        // Only the length of the formatted modify time, 19 characters, is checked, with the year
        // and period rows passed as null.
        assertEquals(19, service.dealRPTFormula(tmpl, null, null, report, org, cell, "").length());
        cell.setFormula("currency(Currency:)");
        // EC shows the organisation's own currency, another the view's
        assertEquals("Currency: US dollar", service.dealCurrencyFormula(null, null, org, cell));
        assertEquals("Currency: Renminbi", service("CNY").dealCurrencyFormula(null, null, org, cell));
    }

    @Test
    void dataCellsTakeTheReportPeriodWhereTheirMembersLeaveItOpen() {
        SpreadManager sm = new SpreadManager("s1", null);
        Sheet sheet = sm.getBook().getSheet(0);
        // A1 has an open Period member with a null number, B1 has no Period member at all, C1 has
        // its own M03, and D1 holds only a label.
        sheet.getCell(0, 0).setUserObject("member", Arrays.asList(dimMember("Account", "Sales"), dimMember("Period", null)));
        sheet.getCell(0, 1).setUserObject("member", Arrays.asList(dimMember("Account", "Sales")));
        sheet.getCell(0, 2).setUserObject("member", Arrays.asList(dimMember("Period", "M03")));
        sheet.getCell(0, 3).setValue("label");
        // Fills the report period M01 where a cell's members leave Period open. It leaves M03 and
        // the member-less label as they are.
        service("CNY").initCellPeriod(sm, "M01");
        assertEquals("M01", period(sheet.getCell(0, 0)));
        assertEquals("M01", period(sheet.getCell(0, 1)));
        assertEquals("M03", period(sheet.getCell(0, 2)));
        assertEquals(null, sheet.getCell(0, 3).getMemberFromUserObject());
    }

    /**
     * Number of the cell's first Period member; get throws NoSuchElementException if the cell has
     * none.
     */
    private static String period(Cell cell) {
        return cell.getNotNullMemberUserObject().stream().filter(m -> "Period".equals(m.getDimension().getNumber()))
                .findFirst().get().getNumber();
    }

    /**
     * Member id by number, searching the member entities in DIMS order and returning the first
     * match. An entity member therefore wins over a same-numbered member of a later dimension, and
     * an unknown number throws.
     */
    private long id(String number) {
        for (String entity : ENTITIES) {
            DynamicObject row = ExportUtils.getMemberDy(1L, number, entity);
            if (row != null) {
                return row.getLong("id");
            }
        }
        throw new IllegalArgumentException(number);
    }
}
