/*
 * Drives the query result form for one log entity. The opening parameters give column titles (a
 * Base64-serialized ordered map), the entity, a row limit and a JSON filter list, and
 * afterCreateNewData loads the matching rows into the grid. Exporting, by toolbar click or by
 * handleExportData, writes an xlsx file whose first row holds the column titles and whose later
 * rows hold the grid rows, or only the selected ones. setUp seeds three log rows, two for account
 * A1 and one for A2, each with a creation date.
 */
package kd.fi.bcm.formplugin.invest.sheet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.FileInputStream;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.ClientViewProxy;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.mvc.form.FormView;
import kd.fi.bcm.common.StandIn;

class InvSqlQueryResultPluginTest {

    private FormView view;
    private InvSqlQueryResultPlugin plugin;

    @BeforeEach
    void setUp() {
        StandIn.reset();
        // The second test relies on this order: with an empty filter, row 1 of the grid is the
        // value 20.
        StandIn.row("bcm_invlimsheetlog", "account", "A1", "value", "10", "createtime", java.sql.Date.valueOf("2026-03-01"));
        StandIn.row("bcm_invlimsheetlog", "account", "A1", "value", "20", "createtime", java.sql.Date.valueOf("2026-05-01"));
        StandIn.row("bcm_invlimsheetlog", "account", "A2", "value", "30", "createtime", java.sql.Date.valueOf("2026-05-02"));
        view = new FormView("bcm_invsqlqueryresult");
        view.addControl(new Toolbar("advcontoolbarap"));
        view.addControl(new EntryGrid("entryentity"));
        view.getModel().getDataEntity().set("entryentity", new DynamicObjectCollection());
        plugin = new InvSqlQueryResultPlugin();
        plugin.setView(view);
    }

    /**
     * Sets the four opening parameters, then registers listeners and loads the data; the map's
     * insertion order sets the column order, Account then Value.
     */
    private void open(JSONArray filter, int limit) {
        Map<String, String> cols = new LinkedHashMap<>();
        cols.put("account", "Account");
        cols.put("value", "Value");
        view.getFormShowParameter().setCustomParam("colNames", SerializationUtils.serializeToBase64(cols));
        view.getFormShowParameter().setCustomParam("entityType", "bcm_invlimsheetlog");
        view.getFormShowParameter().setCustomParam("limit", limit);
        view.getFormShowParameter().setCustomParam("filter", filter);
        plugin.registerListener(new EventObject(view));
        plugin.afterCreateNewData(new EventObject(view));
    }

    /**
     * Builds one filter condition from field name, operator and compared value, under the keys
     * left, middle and right.
     */
    private static JSONObject cond(String left, String middle, Object right) {
        JSONObject c = new JSONObject();
        c.put("left", left);
        c.put("middle", middle);
        c.put("right", right);
        return c;
    }

    @Test
    void theFilteredRowsFillTheGridAndExportAsXlsx() throws Exception {
        JSONArray filter = new JSONArray();
        filter.add(cond("account", "=", "A1"));
        // a date field's text is read as a date before it is compared
        filter.add(cond("createtime", ">", "2026-04-01"));
        // Both conditions must hold: of the two A1 rows only the later one passes the date test,
        // and the date test alone would also let A2 through, so one row remains.
        open(filter, 10);

        DynamicObjectCollection rows = view.getModel().getEntryEntity("entryentity");
        assertEquals(1, rows.size());
        assertEquals("A1 20", rows.get(0).getString("account") + " " + rows.get(0).getString("value"));

        // The toolbar export is answered with a download action whose param is the path of the
        // written file.
        plugin.itemClick(new ItemClickEvent(view, "btn_export", "btn_export"));
        List<Map<String, Object>> actions = ((ClientViewProxy) view.getService(IClientViewProxy.class)).getActions();
        assertEquals("download", actions.get(0).get("action"));
        try (XSSFWorkbook book = new XSSFWorkbook(new FileInputStream((String) actions.get(0).get("param")))) {
            Sheet sheet = book.getSheetAt(0);
            // The header row uses the titles from colNames, not the field keys.
            assertEquals("Account Value", sheet.getRow(0).getCell(0).getStringCellValue() + " " + sheet.getRow(0).getCell(1).getStringCellValue());
            assertEquals("A1 20", sheet.getRow(1).getCell(0).getStringCellValue() + " " + sheet.getRow(1).getCell(1).getStringCellValue());
        }
    }

    @Test
    void theLimitCutsTheRowsAndOnlySelectedRowsAreExported() throws Exception {
        // An empty filter matches all three rows, and the limit of 2 keeps two.
        open(new JSONArray(), 2);
        assertEquals(2, view.getModel().getEntryEntity("entryentity").size());

        ((EntryGrid) view.getControl("entryentity")).selectRows(1);
        // Only selected row 1 is written, so the sheet has the header at index 0 and one data row,
        // making getLastRowNum 1.
        String url = plugin.handleExportData();
        try (XSSFWorkbook book = new XSSFWorkbook(new FileInputStream(url))) {
            assertEquals(1, book.getSheetAt(0).getLastRowNum());
            assertEquals("20", book.getSheetAt(0).getRow(1).getCell(1).getStringCellValue());
        }
    }

    @Test
    void nothingFoundHidesTheSqlTabOnAskAndRefusesTheExport() {
        // hidesql asks for the SQL tab's navigation to be hidden.
        view.getFormShowParameter().setCustomParam("hidesql", true);
        JSONArray filter = new JSONArray();
        filter.add(cond("account", "=", "A9"));
        // A9 matches no row.
        open(filter, 10);

        assertEquals(Boolean.TRUE, view.getControlMetadata().get("tabap").get("hideNav"));
        // With no rows the toolbar added in setUp is hidden, and a direct export call is refused
        // with a business exception.
        assertEquals(Boolean.FALSE, view.getVisible().get("advcontoolbarap"));
        KDBizException e = assertThrows(KDBizException.class, () -> plugin.handleExportData());
        assertEquals("没有可导出的数据", e.getMessage());
    }
}
