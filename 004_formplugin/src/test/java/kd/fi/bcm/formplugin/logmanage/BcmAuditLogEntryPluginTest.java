/*
 * Checks how the audit log entry plugin fills its entry grid with display texts and which log rows
 * it keeps. logs() seeds three operation types, one entity object and four log rows of model 1.
 * open() then builds a list view with the given custom parameters, runs the plugin's
 * registerListener and then afterBindData, and returns the entryentity rows the plugin added.
 */
package kd.fi.bcm.formplugin.logmanage;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.EventObject;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.mvc.form.FormView;
import kd.fi.bcm.common.StandIn;

class BcmAuditLogEntryPluginTest {

    @BeforeEach
    void logs() {
        // Resetting first keeps rows seeded by another test out of the four log rows counted
        // below.
        StandIn.reset();
        StandIn.row("epbs_olapoptype", "code", "reportsave", "name", "报表保存");
        StandIn.row("epbs_olapoptype", "code", "adjust", "name", "调整");
        StandIn.row("epbs_olapoptype", "code", "bizrule", "name", "业务规则");
        StandIn.row("bos_entityobject", "number", "bcm_rptadjust", "name", "调整分录");
        // Row 1 has a type and row 4 has type adjust, while rows 2 and 3 have none; rows 1 and 2
        // share tag t1, which the history test depends on.
        log("1", "reportsave", "custoc_epm", "bcm_reportentry", "t1");
        log("2", null, "bcm_rptadjust", "bcm_rptadjustedit", "t1");
        log("3", null, "bcm_unknown", "bcm_ruleexec", "t2");
        log("4", "adjust", "bcm_rptadjust", "bcm_rptadjustedit", "t3");
    }

    /**
     * Every row is written under model "1", the same model that open() receives as 1L.
     */
    private static void log(String description, String optype, String optarget, String formId, String tag) {
        StandIn.row("epbs_olapauditlog", "model", "1", "optype", optype, "optarget", optarget, "formid", formId,
                "transactiontag", tag, "opdescription", description);
    }

    private static List<DynamicObject> open(Object... params) {
        FormView view = new FormView("bcm_auditloglist");
        // The entry collection starts empty, so every row read back was added by afterBindData.
        view.getModel().getDataEntity().set("entryentity", new DynamicObjectCollection());
        // Parameters come in key and value pairs, so ("model", 1L) sets the custom parameter model
        // to 1.
        for (int i = 0; i < params.length; i += 2) {
            view.getFormShowParameter().setCustomParam((String) params[i], params[i + 1]);
        }
        BcmAuditLogEntryPlugin plugin = new BcmAuditLogEntryPlugin();
        plugin.setView(view);
        plugin.registerListener(new EventObject(view));
        plugin.afterBindData(new EventObject(view));
        return view.getModel().getEntryEntity("entryentity");
    }

    @Test
    void listTextsComeFromTypesFormsAndTargets() {
        List<DynamicObject> rows = open("model", 1L);
        // With only the model given, all four log rows are listed in the order they were seeded.
        assertEquals(4, rows.size());
        assertEquals("报表保存", rows.get(0).getString("optypedesc"));
        assertEquals("EPM客户端", rows.get(0).getString("optargetdesc"));
        // no type: the form tells it, else it counts as a business rule
        assertEquals("调整", rows.get(1).getString("optypedesc"));
        assertEquals("调整分录", rows.get(1).getString("optargetdesc"));
        // Row 3's form bcm_ruleexec and target bcm_unknown match no seeded row, so its type falls
        // back to the business rule text and its target shows the raw number.
        assertEquals("业务规则", rows.get(2).getString("optypedesc"));
        assertEquals("bcm_unknown", rows.get(2).getString("optargetdesc"));
    }

    @Test
    void historyFiltersByTransactionTagInsteadOfType() {
        // Without history, optypes [adjust] keeps only row 4. With history and tag t1, rows 1 and
        // 2 come back although neither has type adjust, so the tag takes the place of the type
        // filter.
        assertEquals(1, open("model", 1L, "optypes", java.util.Arrays.asList("adjust")).size());
        List<DynamicObject> history = open("model", 1L, "optypes", java.util.Arrays.asList("adjust"), "history", true, "transactiontag", "t1");
        assertEquals(2, history.size());
        assertEquals("1", history.get(0).getString("opdescription"));
    }
}
