/*
 * Tests the CM005 business type parameter, whose show name is stored either as plain text or as an
 * object with a localeValue. The util reads the plain form as it is. The form shows the object
 * form as its text and saves an edited name back to the stored parameter row.
 */
package kd.fi.bcm.formplugin.paramsetting;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.EventObject;

import org.junit.jupiter.api.Test;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.FormDataModel;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.MuliLangTextEdit;
import kd.bos.mvc.form.FormView;
import kd.epm.epbs.business.paramsetting.enums.PsDataTypeEnum;
import kd.fi.bcm.business.adjust.util.AdjustBusinessTypeUtil;
import kd.fi.bcm.common.StandIn;

class ParamSetCm005ShowNameTest {

    @Test
    void aShowNameKeptAsMultiLanguageTextShowsAsItsTextAndATypedNameIsReadBack() {
        ParamForms.model();
        // Row ERAdj keeps its show name as {"localeValue": ...}, while row RAdj keeps plain text.
        String stored = "{\"entryentity\":[{\"isshow\":true,\"businesstypevalue\":\"ERAdj\",\"showname\":{\"localeValue\":\"Own adjust\"}},"
                + "{\"isshow\":true,\"businesstypevalue\":\"RAdj\",\"showname\":\"Old name\"}]}";
        StandIn.row("epbs_paramsetting", "model", ParamForms.MODEL, "number", "CM005", "value", stored);
        // Reading through the util returns the plain-text name of RAdj unchanged.
        assertEquals("Old name", AdjustBusinessTypeUtil.getBizType(ParamForms.MODEL, true).get("RAdj"));

        // the view of forms/bcm_paramset_cm005.json: the show name is a multi-language text field
        FormView view = new FormView("bcm_paramset_cm005");
        view.getFormShowParameter().setStatus(OperationStatus.EDIT);
        view.getFormShowParameter().setCustomParam("epbs_paramsetting_model", ParamForms.serialized("CM005", PsDataTypeEnum.MULTI, stored));
        EntryGrid grid = new EntryGrid("entryentity");
        view.addControl(grid);
        view.getModel().getDataEntity().set("entryentity", new DynamicObjectCollection());
        for (String key : new String[] {"isshow", "presetname", "showname", "entrydescription", "businesstypevalue"}) {
            // Only showname is a multi-language text edit; the other four columns are plain
            // fields.
            FieldEdit field = "showname".equals(key) ? new MuliLangTextEdit() : new FieldEdit();
            field.setKey(key);
            view.addControl(field);
            grid.getItems().add(field);
        }
        ParamSetCm005Plugin plugin = new ParamSetCm005Plugin();
        plugin.setView(view);
        ((FormDataModel) view.getModel()).addDataModelChangeListener(plugin);
        plugin.afterCreateNewData(new EventObject(view));

        // Row 0 is ERAdj, and its stored localeValue is shown as plain text.
        assertEquals("Own adjust", view.getModel().getValue("showname", 0).toString());
        view.getModel().setValue("showname", "Group adjust", 0);
        // Clicking btnok saves the parameter, so the util then reads the edited name for ERAdj.
        ParamForms.click(plugin, "btnok");
        assertEquals("Group adjust", AdjustBusinessTypeUtil.getBizType(ParamForms.MODEL, true).get("ERAdj"));
    }
}
