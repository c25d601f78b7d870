/*
 * Edits the CM005 setting, a grid of business types, each with a show flag and a display name.
 * setParams loads rows from the stored JSON after passing it through
 * AdjustBusinessTypeUtil.repairConfigCM005, and drops any row whose name matches no
 * BusinessTypeEnum. validateMustInput requires non-blank display names and at least one shown row.
 * getCustomParams builds the map to save plus a log string. propertyChanged keeps the EADJ row
 * shown. The first three hooks return early in add mode.
 */
package kd.fi.bcm.formplugin.paramsetting;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.epm.epbs.business.paramsetting.model.ParamSettingModel;
import kd.epm.epbs.business.paramsetting.model.PsResultModel;
import kd.epm.epbs.formplugin.param.edit.ParamSetEditOperation;
import kd.fi.bcm.business.adjust.util.AdjustBusinessTypeUtil;
import kd.fi.bcm.common.enums.BusinessTypeEnum;
import kd.fi.bcm.fel.common.StringUtils;

public class ParamSetCm005Plugin extends ParamSetEditOperation {

    private boolean isAdd() {
        ParamSettingModel model = getParamSettingModel();
        // Add mode is an ADDNEW status or a model id of 0; in it the grid is neither filled,
        // validated nor saved.
        if(this.getView().getFormShowParameter().getStatus() == OperationStatus.ADDNEW || model.getModelId() ==0){
            return  true;
        }else{
            return false;
        }
    }

    @Override
    protected void setParams() {
        ParamSettingModel model = getParamSettingModel();
        if(isAdd()){
            return;
        }
        // Descriptions come from the enum, so the column is read-only.
        getView().setEnable(Boolean.FALSE,"entrydescription");
        JSONObject params = (JSONObject) model.getParamsWithDateType();
        // Passes null to the repair step when params or its entryentity array is missing.
        JSONArray entry = AdjustBusinessTypeUtil.repairConfigCM005(getModelId(), params != null && params.getJSONArray("entryentity") != null?params.getJSONArray("entryentity"):null);
        for (Object row : entry){
            JSONObject jo = (JSONObject) row;
            BusinessTypeEnum bizType = BusinessTypeEnum.searchByName(jo.getString("businesstypevalue"));
            // Rows whose businesstypevalue matches no enum name get no grid row.
            if(bizType != null){
                int index = getModel().createNewEntryRow("entryentity");
                getModel().setValue("isshow",jo.get("isshow"),index);
                getModel().setValue("presetname",bizType.getText(),index);
                getModel().setValue("showname",jo.get("showname"),index);
                getModel().setValue("entrydescription",bizType.getDescription(),index);
                getModel().setValue("businesstypevalue",jo.get("businesstypevalue"),index);
            }
        }
    }

    @Override
    protected boolean validateMustInput() {
        if(isAdd()){
            return true;
        }
        DynamicObjectCollection entryEntity = getModel().getEntryEntity("entryentity");
        boolean hasShow= false;
        // Stops at the first blank display name, so hasShow only matters once every name is
        // filled.
        for (DynamicObject dy:entryEntity){
            if(dy.getBoolean("isshow")){
                hasShow= true;
            }
            if(StringUtils.isBlank(dy.getString("showname"))){
                this.getView().showTipNotification(ResManager.loadKDString("显示名称不能为空。",
                        "AdjustBizTypeConfigPlugin_0",
                        "fi-bcm-formplugin", new Object[0]));
                return false;
            }
        }
        // Unboxes Boolean.FALSE, so this is true exactly when no row is shown.
        if(hasShow == Boolean.FALSE){
            this.getView().showTipNotification(ResManager.loadKDString("请至少选中一项。",
                    "AdjustBizTypeConfigPlugin_1",
                    "fi-bcm-formplugin", new Object[0]));
            return false;
        }

        return true;
    }

    /**
     * 自定义日志参数
     */
    @Override
    protected PsResultModel getCustomParams(){

        if(isAdd()){
            // In add mode nothing is saved and no log text is produced.
            return new PsResultModel(null,null);

        }
        DynamicObjectCollection entry = getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
        StringJoiner sj = new StringJoiner(",", "[", "]");
        String msg = "{name:%s,status:%s}";
        // Each row becomes a map with three keys and also appends one log entry. For example, rows
        // (A, shown) and (B, hidden) log "[{name:A,status:show},{name:B,status:hide}]".
        List<Map<String, Object>> collect = entry.stream().map(e -> {
            Map<String, Object> map = new HashMap<>(4);
            map.put("isshow", e.get("isshow"));
            map.put("showname", e.get("showname"));
            map.put("businesstypevalue", e.get("businesstypevalue"));
            sj.add(String.format(msg, (e.getString("showname")), ((boolean)(e.getBoolean("isshow")))?"show":"hide"));
            return map;
        }).collect(Collectors.toList());
        Map<String, Object> res = new HashMap<>(1);
        res.put("entryentity", collect);
        // The saved map holds the rows under entryentity, matching the key setParams reads back.
        return new PsResultModel(res, Collections.singleton(sj.toString()));
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        if(!"isshow".equals(e.getProperty().getName())){
            return;
        }
        // Uses the row of the first change-set entry to find which business type was toggled.
        int row = e.getChangeSet()[0].getRowIndex();
        if(BusinessTypeEnum.EADJ.getName().equals(getModel().getValue("businesstypevalue",row))){
            // The EADJ row cannot be hidden; any change to its flag is set back to true.
            getModel().setValue("isshow", true,row);
        }
    }
}
