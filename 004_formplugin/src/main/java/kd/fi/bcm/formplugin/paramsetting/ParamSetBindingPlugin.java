/*
 * Drives a parameter-setting dialog whose behaviour depends on which config item it edits. The
 * item is identified by the number of a ParamSettingModel deserialized from a custom parameter.
 * afterCreateNewData sets the initial enable and visibility state for CM031, CM012, CM030 and
 * CM060. propertyChanged keeps that state in step with edits and turns CM060 back off when the
 * OLAP service cannot open an IC version. Clicking btnok then applies side effects: for CM031 it
 * creates the OC currency member, and for CM060 it opens the IC version.
 */
package kd.fi.bcm.formplugin.paramsetting;

import com.alibaba.fastjson.JSONObject;

import java.util.EventObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.business.paramsetting.ParamSettingServiceHelper;
import kd.epm.epbs.business.paramsetting.model.ParamSettingModel;
import kd.epm.epbs.common.annotation.AppMark;
import kd.epm.epbs.common.util.ObjectSerialUtil;
import kd.fi.bcm.business.dimension.helper.DimensionServiceHelper;
import kd.fi.bcm.business.serviceHelper.ICVersionServiceHelper;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.CurrencyEnum;
import kd.fi.bcm.common.enums.config.ConfigEnum;

@AppMark
public class ParamSetBindingPlugin extends AbstractFormPlugin {
    @Override
    public void registerListener(EventObject e){
        super.registerListener(e);
        super.addClickListeners(new String[]{"btnok"});

    }

    /**
     * Deserializes afresh on every call and returns an empty model when the parameter is absent,
     * so callers share no cached instance.
     */
    public final ParamSettingModel getParamSettingModel() {
        String paramsettingModel=(String)this.getView().getFormShowParameter().getCustomParam("epbs_paramsetting_model");
        if(paramsettingModel!=null){
            return (ParamSettingModel) ObjectSerialUtil.deSerializedBytes(paramsettingModel);
        }else{
            return new ParamSettingModel();
        }
    }

    @Override
    public void afterCreateNewData(EventObject e)
    {
        super.afterCreateNewData(e);
        ParamSettingModel paramSettingModel =getParamSettingModel();
        // For CM031 and CM060, a stored true value locks the switch, so it cannot be turned off
        // from this dialog.
        if (ConfigEnum.CM031.getNumber().equals(paramSettingModel.getNumber())) {
            Boolean data = (Boolean) paramSettingModel.getParamsWithDateType();
            if(data!=null &&  data){
                this.getView().setEnable(Boolean.FALSE,new String[] {"params"});
            }
        } else if (ConfigEnum.CM012.getNumber().equals(paramSettingModel.getNumber())){
            JSONObject data=(JSONObject) paramSettingModel.getParamsWithDateType();
            // For CM012, periodstatus is shown only while the stored params flag is true.
            this.getView().setVisible(data.getBoolean("params"),new String[] {"periodstatus"});
        } else if (ConfigEnum.CM030.getNumber().equals(paramSettingModel.getNumber())) {
            JSONObject data=(JSONObject) paramSettingModel.getParamsWithDateType();
            // For CM030, ismerge is hidden while the stored config flag is true.
            this.getView().setVisible(!data.getBoolean("config"),new String[] {"ismerge"});
        } else if (ConfigEnum.CM060.getNumber().equals(paramSettingModel.getNumber())) {
            Boolean data = (Boolean) paramSettingModel.getParamsWithDateType();
            if(data!=null &&  data){
                this.getView().setEnable(Boolean.FALSE,new String[] {"params"});
            }
        }
    }
    @Override
    public void propertyChanged(PropertyChangedArgs e){
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        ParamSettingModel paramSettingModel =getParamSettingModel();
        if (ConfigEnum.CM012.getNumber().equals(paramSettingModel.getNumber()) && name.equals("params")) {
            // Mirrors the initial CM012 rule on live edits, using the new value of the first
            // change-set entry.
            this.getView().setVisible( (Boolean) e.getChangeSet()[0].getNewValue(),new String[] {"periodstatus"});
        }
        if (ConfigEnum.CM030.getNumber().equals(paramSettingModel.getNumber()) && name.equals("config")) {
            this.getView().setVisible(!(Boolean) e.getChangeSet()[0].getNewValue(),new String[] {"ismerge"});
        }
        // A change to true that OLAP rejects for this model shows a tip and sets params back to
        // false.
        if (ConfigEnum.CM060.getNumber().equals(paramSettingModel.getNumber()) &&
            (Boolean) e.getChangeSet()[0].getNewValue() && !OlapServiceHelper.canOpenIcVersion(paramSettingModel.getModelId())) {
            this.getView().showTipNotification(String.format(ResManager.loadKDString("当前多维库版本不支持开启，请升级多维库版本后再开启。",
                    "OlapServiceHelper_22", "fi-bcm-business", new Object[0])));
            // The reset fires propertyChanged again, but its new value is false, so the condition
            // short-circuits and does not repeat.
            this.getModel().setValue("params", false);
        }
    }
    @Override
    public void click(EventObject evt){
        super.click(evt);
        if("btnok".equals(((Control)evt.getSource()).getKey())){
            ParamSettingModel paramSettingModel =getParamSettingModel();
            // 外币自动创建
            if (ConfigEnum.CM031.getNumber().equals(paramSettingModel.getNumber())) {
                // 获取模型
                long modelId = paramSettingModel.getModelId();
                // A model id of 0 means there is no model, so no currency work is done.
                if(modelId != 0L){
                    // 开启外币
                    if(ParamSettingServiceHelper.getBoolean(modelId,ConfigEnum.CM031.getNumber())){
                        // 判断是否有原币成员
                        QFilter filter = new QFilter("model", QCP.equals, modelId);
                        filter.and(new QFilter("number", QCP.equals, CurrencyEnum.OC.getNumber()));
                        // The OC member is created only when the model has none in
                        // bcm_currencymembertree, so repeated confirms do not add a second one.
                        if (!QueryServiceHelper.exists("bcm_currencymembertree", filter.toArray())) {
                            DimensionServiceHelper.createCurrencyMember(modelId,
                                    MemberReader.findModelNumberById(modelId), CurrencyEnum.OC.getNumber(),
                                    CurrencyEnum.OC.getName(), this.getClass().getName());
                        }
                    }
                }
            } else if (ConfigEnum.CM060.getNumber().equals(paramSettingModel.getNumber())) {
                // 开启ic版本
                long modelId = paramSettingModel.getModelId();
                if(modelId != 0L){
                    // Unlike CM031, CM060 acts on the form's current params value.
                    if((boolean)this.getModel().getValue("params")){
                        ICVersionServiceHelper.openICVersion(paramSettingModel.getModelId());
                    }
                }
            }
        }
    }
}
