/*
 * Checks that the log panel, opened with a model id and a dimension string, turns an extended
 * model's dimensions and fields into grid columns and fills a row from the extended data that a
 * sync log entry points to. The seeded rows link up as model, extended model, its group, its
 * dimension and field lists, one data row and one log row whose entry names that data row by id.
 * The plugin is handed the view, and afterCreateNewData does all the loading.
 */
package kd.fi.bcm.formplugin.intergration.formula;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.control.EntryGrid;
import kd.bos.mvc.form.FormView;
import kd.fi.bcm.common.StandIn;

class LinkQueryLogPanelPluginTest {

    @Test
    void theLogRowsShowTheModelsDimensionAndFieldColumnsUnderTheirLowerCaseKeys() {
        // Rows are seeded through the static StandIn helper, so it is reset first; rows left by
        // another test could add columns or rows to what is asserted.
        StandIn.reset();
        DynamicObject model = StandIn.row("bcm_model", "id", 1L, "number", "M1", "shownumber", "M1S");
        DynamicObject product = StandIn.row("bcm_dimension", "id", 8L, "number", "Product", "name", "Product",
                "fieldmapped", "product", "membermodel", "bcm_userdefinedmembertree", "model", model);
        StandIn.row("bcm_userdefinedmembertree", "id", 81L, "number", "PA", "name", "Product A", "dimension", product, "model", model);
        DynamicObject group = StandIn.row("bcm_structofextend", "id", 90L, "number", "EG1", "grouptype", "1", "model", 1L);
        // The field's number is Amount while it maps to column numext1, yet the grid key asserted
        // below is amount: keys come from the lower-cased number and the value from the mapped
        // column.
        DynamicObject amount = StandIn.row("bcm_structofextend", "id", 91L, "number", "Amount", "name", "Amount",
                "fieldmapped", "numext1", "model", 1L, "parent", 90L);
        DynamicObject extModel = StandIn.row("bcm_extendsmodel", "id", 20L, "number", "XM1", "name", "Loans", "enable", true,
                "model", model, "extendsgroup", group);
        StandIn.row("bcm_extmodeldim", "extmodelid", 20L, "dimension", product, "sequence", 1);
        StandIn.row("bcm_extmodelfield", "extmodelid", 20L, "extfield", amount, "sequence", 1);
        // modelnumber holds M1S, the model's shownumber, not its number M1.
        StandIn.row("bcm_extenddata", "id", 301L, "modelnumber", "M1S", "datamodel", "XM1", "product", "PA",
                "numext1", new BigDecimal("120.50"));
        DynamicObjectCollection entries = new DynamicObjectCollection();
        DynamicObject entry = entries.addNew();
        // The entry points at data row 301 seeded above; databus is left at zero.
        entry.set("data", 301L);
        entry.set("databus", 0L);
        StandIn.row("bcm_extendsynlog", "model", 1L, "dimstr", "Entity.A", "extendsmodel", extModel, "entryentity", entries);

        FormView view = new FormView("bcm_linkquerylogpanel");
        view.addControl(new EntryGrid("entryentity"));
        // The grid starts empty, so row 0 read below is the first row the plugin loads.
        view.getModel().getDataEntity().set("entryentity", new DynamicObjectCollection());
        view.getFormShowParameter().setCustomParam("modelD", 1L);
        view.getFormShowParameter().setCustomParam("dimStr", "Entity.A");
        LinkQueryLogPanelPlugin plugin = new LinkQueryLogPanelPlugin();
        plugin.setView(view);
        plugin.afterCreateNewData(new EventObject(view));

        // Only the last two columns are compared; any columns before them are not asserted.
        List<?> columns = (List<?>) ((Map<?, ?>) view.getControlMetadata().get("entryentity")).get("columns");
        assertEquals(Arrays.asList("product", "amount"), columns.subList(columns.size() - 2, columns.size()));
        DynamicObject row = view.getModel().getEntryRowEntity("entryentity", 0);
        // The member shows as number-name (PA-Product A), and the stored 120.50 comes back as
        // 120.5 with the trailing zero gone.
        assertEquals(Arrays.asList("PA-Product A", "120.5"), Arrays.asList(row.get("product"), row.get("amount")));
    }
}
