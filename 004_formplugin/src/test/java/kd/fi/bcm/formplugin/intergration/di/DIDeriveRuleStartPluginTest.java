/*
 * Drives DIDeriveRuleStartPlugin, the import form for the derive rules of scheme 8 (S1). setUp
 * seeds one rule each in schemes 7 and 8, registers the buttons, upload image and title label,
 * passes title, schemeId and schemeName, then runs initialize and afterCreateNewData. Tests
 * download a template, upload a workbook exported from scheme 7 with one incomplete row added, and
 * click OK under the default and the new import type. They then check scheme 8's rules, the tip
 * form, and what reset leaves in filepath.
 */
package kd.fi.bcm.formplugin.intergration.di;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.EventObject;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.form.ClientViewProxy;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.control.Control;
import kd.bos.form.control.Image;
import kd.bos.form.control.Label;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.StandIn;
import kd.fi.bcm.formplugin.intergration.di.importexport.DIDeriveRuleExportImp;
import kd.fi.bcm.formplugin.util.ImportAndExportUtil;

class DIDeriveRuleStartPluginTest {

    private FormView view;
    private DIDeriveRuleStartPlugin plugin;

    @BeforeEach
    void setUp() {
        StandIn.reset();
        StandIn.row("di_deriverule", "scheme", 7L, "enable", true, "sequence", 1, "field", "account", "srcvalue", "6001", "targetvalue", "6001.01");
        StandIn.row("di_deriverule", "scheme", 8L, "enable", true, "sequence", 1, "field", "entity", "srcvalue", "A", "targetvalue", "B");
        view = new FormView("di_deriveruleimport");
        for (String key : new String[] {"btnok", "btndownload", "btnresetfile", "btnimgzipdelete"}) {
            view.addControl(new Control(key));
        }
        view.addControl(new Image("btnupload"));
        view.addControl(new Label("title"));
        view.getFormShowParameter().setCustomParam("title", "Rules of S1");
        view.getFormShowParameter().setCustomParam("schemeId", 8L);
        view.getFormShowParameter().setCustomParam("schemeName", "S1");
        plugin = new DIDeriveRuleStartPlugin();
        plugin.setView(view);
        plugin.initialize();
        plugin.afterCreateNewData(new EventObject(view));
    }

    private void click(String key) {
        plugin.click(new EventObject(view.getControl(key)));
    }

    /**
     * Exports scheme 7's rules as a template, then adds sheet row index 2, the third row, with
     * field and source but no target; the result of writeFile is what upload receives.
     */
    private static String templateOfScheme7WithABadRow() throws Exception {
        XSSFWorkbook workbook = new DIDeriveRuleExportImp().exportTemplate(7L);
        XSSFRow bad = workbook.getSheetAt(0).createRow(2);
        bad.createCell(0).setCellValue("account");
        bad.createCell(1).setCellValue("6002");
        return ImportAndExportUtil.writeFile(workbook, "rules");
    }

    /**
     * Each rule is rendered as sequence, field, source and target, ordered by sequence.
     */
    private List<String> rulesOf(long scheme) {
        return QueryServiceHelper.query("di_deriverule", "sequence,field,srcvalue,targetvalue", new QFilter("scheme", "=", scheme).toArray(), "sequence")
                .stream().map(r -> r.getInt("sequence") + " " + r.getString("field") + " " + r.getString("srcvalue") + " " + r.getString("targetvalue"))
                .collect(Collectors.toList());
    }

    @Test
    void uploadedTemplateReplacesTheSchemesRulesAndTheBadRowIsReported() throws Exception {
        assertEquals("Rules of S1", ((Label) view.getControl("title")).getText());
        // Download pushes a client action whose text contains the scheme name followed by an
        // underscore.
        click("btndownload");
        assertTrue(((ClientViewProxy) view.getService(IClientViewProxy.class)).getActions().toString().contains("S1_"));
        ((Image) view.getControl("btnupload")).upload(new Object[] {templateOfScheme7WithABadRow()});
        assertTrue(view.getModel().getValue("filename").toString().startsWith("rules"));
        click("btnok");
        assertEquals(java.util.Arrays.asList("1 account 6001 6001.01"), rulesOf(8L));
        FormShowParameter tip = view.getShownForms().get(0);
        assertEquals("di_membmapimporttip", tip.getFormId());
        assertEquals(false, tip.getCustomParam("isAllSuccess"));
        assertTrue(tip.getCustomParam("detail").toString().startsWith("第3行"), tip.getCustomParam("detail").toString());
    }

    @Test
    void addingKeepsTheRulesAndNoFileIsRefused() throws Exception {
        click("btnok");
        assertTrue(view.getShownMessages().get(0).toString().contains("请上传数据文件"));
        ((Image) view.getControl("btnupload")).upload(new Object[] {templateOfScheme7WithABadRow()});
        view.getModel().setValue("importtype", "new");
        click("btnok");
        assertEquals(java.util.Arrays.asList("1 entity A B", "2 account 6001 6001.01"), rulesOf(8L));
        click("btnresetfile");
        assertEquals("", view.getModel().getValue("filepath"));
    }
}
