// Stand-in for the sibling library's parameter edit form plug-in: loads a model's parameter value into the form and saves it on OK.
package kd.epm.epbs.formplugin.param.edit;

import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.epm.epbs.business.paramsetting.ParamSettingServiceHelper;
import kd.epm.epbs.business.paramsetting.model.ParamSettingModel;
import kd.epm.epbs.business.paramsetting.model.PsResultModel;
import kd.epm.epbs.common.util.ObjectSerialUtil;

/**
 * The form is opened with the custom parameter "epbs_paramsetting_model" (the serialized
 * ParamSettingModel: number, model, stored value). A one-value parameter is shown in the field
 * "params"; a parameter with several fields fills the form's fields of the same keys. The button
 * "btnok" checks the input, stores the value for the model, returns it to the parent and closes.
 */
public class ParamSetEditOperation extends AbstractFormPlugin {

    public static final String PARAMSETTING_MODEL = "epbs_paramsetting_model";
    private static final String PARAMS = "params";
    private static final String BTN_OK = "btnok";

    public ParamSettingModel getParamSettingModel() {
        String serialized = (String) getView().getFormShowParameter().getCustomParam(PARAMSETTING_MODEL);
        return serialized == null ? new ParamSettingModel() : (ParamSettingModel) ObjectSerialUtil.deSerializedBytes(serialized);
    }

    protected long getModelId() {
        return getParamSettingModel().getModelId();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners(BTN_OK);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        setParams();
    }

    /** Shows the stored value: a json value field by field, a plain value in "params". */
    protected void setParams() {
        Object value = getParamSettingModel().getParamsWithDateType();
        if (value == null) {
            return;
        }
        DynamicObject data = getModel().getDataEntity();
        if (value instanceof JSONObject) {
            for (Map.Entry<String, Object> field : ((JSONObject) value).entrySet()) {
                if (isHeaderField(data, field.getKey())) {
                    getModel().setValue(field.getKey(), field.getValue());
                }
            }
        } else if (isHeaderField(data, PARAMS)) {
            getModel().setValue(PARAMS, value);
        }
    }

    private static boolean isHeaderField(DynamicObject data, String key) {
        return data.containsProperty(key) && !(data.get(key) instanceof DynamicObjectCollection);
    }

    /** The check before saving; the plain form has no required field of its own. */
    protected boolean validateMustInput() {
        return true;
    }

    /**
     * The value to store: the field "params" when the form has it, else the form's fields (entries
     * left out) by key, a base data field by the id of its row.
     */
    protected PsResultModel getCustomParams() {
        DynamicObject data = getModel().getDataEntity();
        if (isHeaderField(data, PARAMS)) {
            return new PsResultModel(data.get(PARAMS), null);
        }
        Map<String, Object> fields = new LinkedHashMap<>();
        data.getValues().forEach((key, value) -> {
            if (!(value instanceof DynamicObjectCollection)) {
                fields.put(key, value instanceof DynamicObject ? ((DynamicObject) value).get("id") : value);
            }
        });
        return new PsResultModel(fields, null);
    }

    /** Runs after the value is stored. */
    protected void afterSave() {
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        if (BTN_OK.equals(((Control) evt.getSource()).getKey())) {
            save();
        }
    }

    private void save() {
        if (!validateMustInput()) {
            return;
        }
        ParamSettingModel model = getParamSettingModel();
        Object params = getCustomParams().getParams();
        Object stored = params instanceof Map ? new JSONObject((Map<String, Object>) params) : params;
        ParamSettingServiceHelper.save(model.getModelId(), model.getNumber(), old -> stored);
        afterSave();
        getView().returnDataToParent(stored);
        getView().close();
    }
}
