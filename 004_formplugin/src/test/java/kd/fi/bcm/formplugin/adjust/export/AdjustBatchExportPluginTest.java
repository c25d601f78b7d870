/*
 * Drives the adjustment batch export form through its plugin against rows held in memory. setUp
 * rebuilds a model with an entity dimension, FY2024, June, an Actual scenario, a Group tree with
 * children A and B, and two adjustments. open builds the form's controls and fields, passes the
 * opening parameters and runs the plugin's start-up callbacks in order. Each test then clicks
 * confirm and checks the client actions, the shown messages and the loading state the plugin
 * leaves behind.
 */
package kd.fi.bcm.formplugin.adjust.export;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.FileInputStream;
import java.util.Arrays;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.entity.datamodel.FormDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.form.ClientViewProxy;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.Toolbar;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.impl.MemoryStore;
import kd.fi.bcm.common.StandIn;

class AdjustBatchExportPluginTest {

    /**
     * Head fields of the form; open makes a control and a data property for each, so the plugin
     * can read and set them through the model.
     */
    private static final String[] FIELDS = {"model", "cslscheme", "scenario", "startyear", "endyear", "startperiod", "endperiod",
        "excelfiletype", "filetype", "pack_download", "isincludelink", "box_all", "box_tempsave", "box_save", "box_audit", "box_commit", "box_back"};
    /**
     * The first element of each row is an entry key and the rest are that entry's fields, which
     * open registers under it.
     */
    private static final String[][] ENTRIES = {
        {"orgentry", "org_number", "definedprop_number", "membrange", "number", "name", "basetype", "cynumber"},
        {"basefieldentity", "basefieldnum", "basefieldname"},
        {"dimentity", "dimnum", "dimname", "display"},
        {"amountentity", "amountfieldnum", "amountfieldname"}};

    /**
     * Reads back a row that was already created, so rows must be made in order: the model before
     * the members, and the members before the adjustments that point to them.
     */
    private static DynamicObject ref(String entity, long id) {
        return MemoryStore.get(entity, id);
    }

    /**
     * Creates a member row in model 1 with storage type "1"; the parent is a plain id, 0 for a
     * root, so A (41) sits under Group (40) with the long number Group!A.
     */
    private static void member(String entity, long id, String number, String name, String longNumber, long parent) {
        StandIn.row(entity, "id", id, "number", number, "name", name, "longnumber", longNumber, "storagetype", "1",
                "model", ref("bcm_model", 1L), "parent", parent);
    }

    /**
     * Creates an adjustment header on the given org and process with the given status, plus one
     * data row for scenario 11, year 21 and period 31 with the given entry org, olaporg and debit,
     * and a credit of zero.
     */
    private static void adjust(long id, String number, long org, long process, String status, long entryOrg, String olaporg, double debit) {
        StandIn.row("bcm_rptadjust", "id", id, "number", number, "name", number, "model", ref("bcm_model", 1L),
                "entity", ref("bcm_entitymembertree", org), "process", ref("bcm_processmembertree", process), "status", status,
                "sourcetype", 0, "templatecatalog", 0L);
        // The data row's id is ten times the header's (1000 for 100, 2000 for 200), and the row
        // links back to its header through adjust.
        StandIn.row("bcm_rptadjustdata", "id", id * 10, "adjust", ref("bcm_rptadjust", id), "model", ref("bcm_model", 1L),
                "scenario", 11L, "year", 21L, "period", 31L, "isdefaultcurrency", "1", "entrysource", 1,
                "entity", ref("bcm_entitymembertree", entryOrg), "process", ref("bcm_processmembertree", process), "olaporg", olaporg,
                "showseq", 1, "groupnum", "G1", "dseq", "1", "debit", debit, "credit", 0.0);
    }

    @BeforeEach
    void setUp() {
        // Clears the rows of earlier tests so that each test starts from the same fixture.
        StandIn.reset();
        StandIn.row("bcm_model", "id", 1L, "number", "M1", "creator", 1L);
        StandIn.row("bcm_dimension", "id", 501L, "number", "Entity", "name", "Entity", "shortnumber", "E", "fieldmapped", "entity",
                "membermodel", "bcm_entitymembertree", "issysdimension", true, "dseq", 1, "model", ref("bcm_model", 1L));
        member("bcm_fymembertree", 21, "FY2024", "FY2024", "FY2024", 0);
        member("bcm_periodmembertree", 31, "M_M06", "June", "M_M06", 0);
        // The scenario lists its periods in a collection; here that is only June (31), the period
        // the form opens on.
        DynamicObjectCollection periods = new DynamicObjectCollection();
        periods.addNew().set("fbasedataid", ref("bcm_periodmembertree", 31L));
        StandIn.row("bcm_scenemembertree", "id", 11L, "number", "Actual", "name", "Actual", "model", ref("bcm_model", 1L), "period", periods);
        member("bcm_processmembertree", 71, "EIRpt", "EIRpt", "EIRpt", 0);
        member("bcm_processmembertree", 72, "ERAdj", "ERAdj", "ERAdj", 0);
        member("bcm_entitymembertree", 40, "Group", "Group", "Group", 0);
        member("bcm_entitymembertree", 41, "A", "A", "Group!A", 40);
        member("bcm_entitymembertree", 42, "B", "B", "Group!B", 40);
        // ADJ-001 sits on A with status D and a debit of 120.5; ADJ-002 sits on Group with status
        // A, has its entry on B and a debit of 80.0.
        adjust(100, "ADJ-001", 41, 71, "D", 41, "A", 120.5);
        adjust(200, "ADJ-002", 40, 72, "A", 42, "Group_B", 80.0);
    }

    /** The export form opened from the adjustment list on Group (with its children), FY2024 June. */
    private static FormView open(AdjustBatchExportPlugin plugin) {
        FormView view = new FormView("bcm_adjbatchexport");
        FormDataModel model = (FormDataModel) view.getModel();
        view.addControl(new Toolbar("toolbarap"));
        view.addControl(new Label("sheetclick"));
        view.addControl(new Label("fileclick"));
        view.addControl(new Control("bar_confirm"));
        // The year, period, scenario, scheme and model fields get a basedata editor and the rest
        // get a plain editor; every field also gets a property on the data entity type.
        for (String field : FIELDS) {
            FieldEdit edit = field.endsWith("year") || field.endsWith("period") || "scenario".equals(field) || "cslscheme".equals(field)
                    || "model".equals(field) ? new BasedataEdit() : new FieldEdit();
            edit.setKey(field);
            view.addControl(edit);
            DynamicSimpleProperty property = new DynamicSimpleProperty();
            property.setName(field);
            model.getDataEntityType().addProperty(property);
        }
        // Links the basedata fields to the entities they pick from, so their values point to the
        // rows made in setUp.
        model.registerBasedataField("model", "bcm_model");
        model.registerBasedataField("scenario", "bcm_scenemembertree");
        model.registerBasedataField("startyear", "bcm_fymembertree");
        model.registerBasedataField("endyear", "bcm_fymembertree");
        model.registerBasedataField("startperiod", "bcm_periodmembertree");
        model.registerBasedataField("endperiod", "bcm_periodmembertree");
        model.registerBasedataField("org_number", "bcm_entitymembertree");
        // Each entry gets a grid, an empty collection on the data entity and its registered
        // fields, so the plugin can fill and read its rows.
        for (String[] entry : ENTRIES) {
            view.addControl(new EntryGrid(entry[0]));
            model.getDataEntity().set(entry[0], new DynamicObjectCollection());
            for (String field : Arrays.copyOfRange(entry, 1, entry.length)) {
                model.registerEntryField(entry[0], field);
            }
        }
        // Opening parameters naming model 1, the Actual scenario, FY2024, June and the org Group.
        view.getFormShowParameter().setCustomParam("KEY_MODEL_ID", 1L);
        view.getFormShowParameter().setCustomParam("scenario", 11L);
        view.getFormShowParameter().setCustomParam("year", 21L);
        view.getFormShowParameter().setCustomParam("period", 31L);
        view.getFormShowParameter().setCustomParam("org", 40L);
        view.getFormShowParameter().setCustomParam("orgscope", 50);
        // Runs the plugin callbacks in the order a form opens; the listener is added first, so
        // value changes made during new data reach the plugin too.
        plugin.setView(view);
        model.addDataModelChangeListener(plugin);
        plugin.initialize();
        plugin.registerListener(new EventObject(view));
        plugin.afterCreateNewData(new EventObject(view));
        plugin.afterBindData(new EventObject(view));
        // These are set after the plugin's own start-up, so these values are the ones in force;
        // with both off, the first test receives a single xlsx file.
        model.setValue("isincludelink", false);
        model.setValue("pack_download", false);
        // number and name, the entity dimension, debit and credit
        ((EntryGrid) view.getControl("basefieldentity")).selectRows(0, 1);
        ((EntryGrid) view.getControl("amountentity")).selectRows(0);
        return view;
    }

    /**
     * The client actions the view recorded, such as a download that carries the file URL as its
     * param.
     */
    private static List<Map<String, Object>> actions(FormView view) {
        return ((ClientViewProxy) view.getService(IClientViewProxy.class)).getActions();
    }

    @Test
    void exportsTheAdjustmentsOfTwoOrgsToOneFileThroughTheJob() throws Exception {
        AdjustBatchExportPlugin plugin = new AdjustBatchExportPlugin();
        FormView view = open(plugin);
        // Ticks every status, so both adjustments, with statuses D and A, qualify.
        view.getModel().setValue("box_all", true);

        plugin.click(new EventObject(view.getControl("bar_confirm")));

        // Exactly one action is expected: the download of the single file.
        List<Map<String, Object>> actions = actions(view);
        assertEquals(1, actions.size());
        assertEquals("download", actions.get(0).get("action"));
        String url = actions.get(0).get("param").toString();
        // The file name is built from the year number and the period name, here FY2024 and June.
        assertTrue(url.endsWith("FY2024_June.xlsx"), url);
        try (XSSFWorkbook book = new XSSFWorkbook(new FileInputStream(url))) {
            // One sheet per adjustment org: A for ADJ-001 and Group for ADJ-002. Row 1 is the
            // first data row below the header.
            assertEquals(2, book.getNumberOfSheets());
            Sheet a = book.getSheet("A");
            assertEquals("ADJ-001", a.getRow(1).getCell(0).getStringCellValue());
            // Column 2 holds the entity number and name joined by a space, and column 3 holds the
            // debit.
            assertEquals("A A", a.getRow(1).getCell(2).getStringCellValue());
            assertEquals(120.5, a.getRow(1).getCell(3).getNumericCellValue());
            assertEquals("ADJ-002", book.getSheet("Group").getRow(1).getCell(0).getStringCellValue());
        }
        // The plugin clears its loading state once the export ends.
        assertEquals(null, view.getLoading());
    }

    @Test
    void anExportWithNoStatusIsRefusedAndOneFindingNothingSaysSo() {
        AdjustBatchExportPlugin plugin = new AdjustBatchExportPlugin();
        FormView view = open(plugin);
        // All status boxes are cleared inside an init block, and box_all is never set in this
        // test, so no status is chosen.
        view.getModel().beginInit();
        for (String box : new String[]{"box_tempsave", "box_save", "box_audit", "box_commit", "box_back"}) {
            view.getModel().setValue(box, false);
        }
        view.getModel().endInit();

        // A confirm with no status chosen is refused with an exception, and the loading state is
        // still cleared afterwards.
        assertThrows(KDBizException.class, () -> plugin.click(new EventObject(view.getControl("bar_confirm"))));
        assertEquals(null, view.getLoading());

        // With only box_back ticked, neither adjustment (statuses D and A) is picked, so no
        // download is sent and one tip message is shown instead.
        view.getModel().setValue("box_back", true);
        plugin.click(new EventObject(view.getControl("bar_confirm")));
        assertTrue(actions(view).isEmpty());
        assertEquals(1, view.getShownMessages().size());
        assertEquals("tip", view.getShownMessages().get(0).getKind());
    }
}
