/*
 * Tests the service that prints reports for each requested org and template to files and returns
 * their paths. setUp seeds model M1 with eight dimensions, the page members, orgs A and B, and an
 * account tree 1000 with leaves 1001 and 1002. It also seeds template BS, report list rows for
 * both orgs, a saved report for A only, and cube amounts. The returned map holds the file type
 * under "type_0" and one path per printed report under a key of org id, template id and report id
 * joined by "_". The tests open those files with PDFBox or POI.
 */
package kd.fi.bcm.formplugin.api;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.olap.common.CellSet;
import kd.bos.olap.dataSources.OlapConnection;
import kd.bos.olap.dataSources.SaveCommandInfo;
import kd.fi.bcm.common.StandIn;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.domain.view.builder.PositionInfo;
import kd.fi.bcm.spread.domain.view.builder.dynamic.BasePointInfo;
import kd.fi.bcm.spread.domain.view.builder.dynamic.BasePointInnerLineInfo;
import kd.fi.bcm.spread.domain.view.builder.dynamic.DynaMembScopeInfo;
import kd.fi.bcm.spread.model.DimMember;
import kd.fi.bcm.spread.model.Dimension;

class ReflectionReportPrintMsServiceImplTest {

    /**
     * Dimension order of the cube written by amount(); each member array there must follow this
     * order.
     */
    private static final String[] DIMS = {"Entity", "Scenario", "Year", "Period", "Currency", "Process", "AuditTrail", "Account"};

    private DynamicObject model;
    /**
     * Filled in setUp before member() runs, because member() picks its table from the dimension's
     * membermodel.
     */
    private final Map<String, DynamicObject> dims = new HashMap<>();
    /**
     * Insertion order is kept, so the template's page entries are built in the order they are put
     * here.
     */
    private final Map<String, DynamicObject> pageMembers = new LinkedHashMap<>();
    /**
     * Kept out of pageMembers because the template's page entity is A; the CM061 test needs B's
     * row for its status.
     */
    private DynamicObject orgB;

    @BeforeEach
    void setUp() throws IOException {
        StandIn.reset();
        model = StandIn.row("bcm_model", "id", 1L, "number", "M1", "shownumber", "M1", "reporttype", "2");
        // Dimension rows get ids 50 to 57 in the order of the array below.
        long id = 50L;
        for (String[] dim : new String[][] {{"Scenario", "bcm_scenemembertree"}, {"Year", "bcm_fymembertree"},
                {"Period", "bcm_periodmembertree"}, {"Currency", "bcm_currencymembertree"}, {"Entity", "bcm_entitymembertree"},
                {"Process", "bcm_processmembertree"}, {"AuditTrail", "bcm_audittrialmembertree"}, {"Account", "bcm_accountmembertree"}}) {
            dims.put(dim[0], StandIn.row("bcm_dimension", "id", id++, "number", dim[0], "name", dim[0], "membermodel", dim[1], "model", model));
        }
        pageMembers.put("Scenario", member("Scenario", 2L, "Actual", "Actual"));
        pageMembers.put("Year", member("Year", 3L, "FY2024", "2024"));
        pageMembers.put("Period", member("Period", 4L, "M01", "January"));
        DynamicObject cny = member("Currency", 5L, "CNY", "Yuan");
        pageMembers.put("Currency", cny);
        pageMembers.put("AuditTrail", member("AuditTrail", 6L, "ATTotal", "Audit total"));
        pageMembers.put("Process", member("Process", 7L, "Rpt", "Report"));
        pageMembers.put("Entity", member("Entity", 11L, "A", "Org A", "currency", cny, "storagetype", "1"));
        orgB = member("Entity", 12L, "B", "Org B", "currency", cny, "storagetype", "1");
        // 1000 is the non-leaf parent; 1001 and 1002 sit under it with long numbers 1000!1001 and
        // 1000!1002.
        DynamicObject assets = member("Account", 40L, "1000", "Assets", "isleaf", false);
        member("Account", 41L, "1001", "Cash", "parent", assets, "longnumber", "1000!1001");
        member("Account", 42L, "1002", "Bank", "parent", assets, "longnumber", "1000!1002");
        template();
        for (long org : new long[] {11L, 12L}) {
            StandIn.row("bcm_reportlistentity", "model", model, "template", 100L, "entity", org);
        }
        // Only A (11) has a report row (id 900) for the period. B's key therefore ends in 0, as in
        // 12_100_0 against 11_100_900.
        StandIn.row("bcm_reportentity", "id", 900L, "model", model, "scene", 2L, "fyear", 3L, "period", 4L, "entity", 11L,
                "template", 100L, "currency", cny, "reportstatus", "C");
        // A has 100 on 1001 and 250 on 1002; B has only 7 on 1001, so B's page floats a single
        // row.
        amount("A", "1001", 100);
        amount("A", "1002", 250);
        amount("B", "1001", 7);
    }

    /**
     * The fixed name-value pairs come first, and any extra pairs are appended after them, so
     * callers add currency, parent, longnumber or isleaf this way.
     */
    private DynamicObject member(String dim, long id, String number, String name, Object... more) {
        List<Object> values = new ArrayList<>();
        Collections.addAll(values, "id", id, "number", number, "name", name, "longnumber", number, "model", model,
                "dimension", dims.get(dim), "isleaf", true);
        Collections.addAll(values, more);
        return StandIn.row(dims.get(dim).getString("membermodel"), values.toArray());
    }

    private static void amount(String entity, String account, double value) {
        // Writes one fmoney cell per call, saved through a connection on model number M1.
        CellSet cells = new CellSet(DIMS, new String[] {"fmoney"});
        cells.set(new String[] {entity, "Actual", "FY2024", "M01", "CNY", "Rpt", "ATTotal", account}, "fmoney", BigDecimal.valueOf(value));
        new OlapConnection("M1").save(new SaveCommandInfo(), cells);
    }

    /**
     * Template BS: a title row, rows 2..4 floating the accounts under 1000 (labels in column A, amounts
     * in B), then a total row; the spread JSON holds the labels.
     */
    private void template() throws IOException {
        SpreadManager sm = new SpreadManager("Sheet1", null);
        Sheet sheet = sm.getBook().getSheet(0);
        sheet.getCell(0, 0).setValue("title");
        // Rows 1 to 3 hold the label "item" in column 0, and column 1 carries member 1000 as its
        // user object; row 4 holds "total".
        for (int row = 1; row <= 3; row++) {
            sheet.getCell(row, 0).setValue("item");
            sheet.getCell(row, 1).setUserObject("member", new ArrayList<>(Arrays.asList(assets())));
        }
        sheet.getCell(4, 0).setValue("total");
        // The area spans A2:B5; its float area A2:B4 has the value range B2:B4, so only rows 2 to
        // 4 can expand or shrink.
        PositionInfo area = new PositionInfo("A2:B5");
        area.putFloatArea("A2:B4", "B2:B4");
        BasePointInfo bp = new BasePointInfo();
        bp.setOriginalDynaRange("A2:B4");
        bp.setDynaRange("A2:B4");
        // The inner line's dynamic scope is member 1000, and the printed rows follow the accounts
        // under it that hold data.
        BasePointInnerLineInfo floated = new BasePointInnerLineInfo(true);
        floated.getDynaMembScopes().add(new DynaMembScopeInfo(assets()));
        bp.getBasePointInnerLineInfo().add(floated);
        area.getBasePoints().add(bp);
        sm.getAreaManager().addPositionInfo(area, null, null);
        // The JSON mirrors the labels set above and puts 0 in the three amount cells.
        String json = "{\"sheets\":{\"Sheet1\":{\"name\":\"Sheet1\",\"data\":{\"dataTable\":{\"0\":{\"0\":{\"value\":\"title\"}},\"1\":{\"0\":{\"value\":\"item\"},\"1\":{\"value\":0}},\"2\":{\"0\":{\"value\":\"item\"},\"1\":{\"value\":0}},\"3\":{\"0\":{\"value\":\"item\"},\"1\":{\"value\":0}},\"4\":{\"0\":{\"value\":\"total\"}}}}}}}";
        ByteArrayOutputStream zipped = new ByteArrayOutputStream();
        // The GZIP stream is closed before the bytes are read, so the compressed trailer is
        // complete.
        try (GZIPOutputStream gzip = new GZIPOutputStream(zipped)) {
            gzip.write(json.getBytes(StandardCharsets.UTF_8));
        }
        DynamicObjectCollection pages = new DynamicObjectCollection();
        pageMembers.forEach((dim, memb) -> {
            DynamicObject page = new DynamicObject("bcm_templateentity_pagedimentry");
            page.set("pagedim", dims.get(dim));
            page.set("pagememb", memb);
            page.set("pagescope", 10);
            pages.add(page);
        });
        StandIn.row("bcm_templateentity", "id", 100L, "number", "BS", "name", "Balance sheet", "templatetype", "1", "group", 100L,
                "model", model, "data", ObjectSerialUtil.toByteSerialized(sm),
                "spreadjson", "gzip::" + Base64.getEncoder().encodeToString(zipped.toByteArray()), "pagedimentry", pages);
    }

    /**
     * Each call builds a fresh Account dimension holding member 1000 as a DimMember.
     */
    private static DimMember assets() {
        Dimension account = new Dimension("Account", "Account", "Account");
        DimMember member = new DimMember("1000", "1000", null, account);
        account.addMember(member);
        return member;
    }

    /**
     * Each org id maps to range 10, and the map keeps the order of the ids given; the other ids
     * point at the model, year, scenario, period and currency rows seeded in setUp.
     */
    private static Map<String, Object> request(long... orgs) {
        Map<String, Object> request = new HashMap<>();
        Map<Long, Integer> orgRanges = new LinkedHashMap<>();
        for (long org : orgs) {
            orgRanges.put(org, 10);
        }
        request.put("orgs", orgRanges);
        request.put("templateIds", new ArrayList<>(Arrays.asList(100L)));
        request.put("isOnlyReport", false);
        request.put("modelId", 1L);
        request.put("fyId", 3L);
        request.put("scenarioId", 2L);
        request.put("periodId", 4L);
        request.put("currencyId", 5L);
        request.put("dataUnit", 0);
        return request;
    }

    private static String pdfText(String url) throws IOException {
        try (PDDocument document = Loader.loadPDF(new File(url))) {
            return new PDFTextStripper().getText(document);
        }
    }

    @Test
    void eachOrgsReportIsPrintedToAPdfWithItsCubeAmounts() throws IOException {
        // Org 99 has no rows, so the result holds three entries: type_0 and one file each for A
        // and B.
        Map<String, String> urls = new ReflectionReportPrintMsServiceImpl().getPrintUrls(request(11L, 12L, 99L));
        assertEquals("pdf", urls.get("type_0"));
        assertEquals(3, urls.size());
        // the floating rows take the accounts with data; the rows left over are dropped
        assertEquals("Sheet1\ntitle\nitem 100\nitem 250\ntotal\n", pdfText(urls.get("11_100_900")));
        // B has no report yet: its page is the template with B's amounts
        assertEquals("Sheet1\ntitle\nitem 7\ntotal\n", pdfText(urls.get("12_100_0")));
    }

    @Test
    void parameterCm061KeepsOnlyOrgsWithAClosedPeriodAndWritesExcelFiles() throws Exception {
        // CM061 is seeded with datatype "2" and filetype "1"; the files come back as xlsx.
        StandIn.row("epbs_paramsetting", "model", model, "number", "CM061", "value", "{\"datatype\":\"2\",\"filetype\":\"1\"}");
        // A's period status has datastatus false and B's true. Only A's file comes back, next to
        // type_0.
        StandIn.row("bcm_orgperiodstatus", "model", model, "scenario", 2L, "year", 3L, "period", 4L, "entity", pageMembers.get("Entity"), "datastatus", false);
        StandIn.row("bcm_orgperiodstatus", "model", model, "scenario", 2L, "year", 3L, "period", 4L, "entity", orgB, "datastatus", true);
        Map<String, String> urls = new ReflectionReportPrintMsServiceImpl().getPrintUrls(request(11L, 12L));
        assertEquals(2, urls.size());
        assertEquals("xlsx", urls.get("type_0"));
        try (Workbook book = new XSSFWorkbook(new File(urls.get("11_100_900")))) {
            // Row index 2, column 1 is the second floated row, which holds 250 for account 1002.
            assertEquals(250.0, book.getSheetAt(0).getRow(2).getCell(1).getNumericCellValue());
        }
    }
}
