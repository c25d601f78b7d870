/*
 * Runs a dialog where the user picks extension-dimension data models and sends their ids back to
 * the parent page. The dialog always needs a merge node. When the custom parameter "usage" is "0",
 * it also needs a seller and a purchaser. afterCreateNewData fills the pickers from custom
 * parameters, and beforeF7Select limits what each picker offers. Saving first runs
 * checkModelFields, which throws on a missing model or on duplicate field numbers. It then calls
 * setDataModel, either directly or after a Yes in confirmCallBack. setDataModel checks that the
 * field INTR_001 is present, returns the ids and closes the view.
 */
package kd.fi.bcm.formplugin.papertemplate.innertrade;

import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.innertrade.model.ExtTemplateDto;
import kd.fi.bcm.business.innertrade.model.IntrField;
import kd.fi.bcm.business.innertrade.report.IntrTemplateHelper;
import kd.fi.bcm.business.papertemplate.ExtDimHelper;
import kd.fi.bcm.common.enums.ExtendDimGroupType;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;
import kd.fi.bcm.spread.common.util.StringUtil;

public class TemplateExtDataModelPlugin extends AbstractBaseFormPlugin {
    @Override
    public void initialize() {
        super.initialize();

    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Registering btn_save is what routes its clicks into click(); without it the save logic
        // never runs.
        this.addClickListeners("btn_save");

        BasedataEdit mergeNode = this.getView().getControl("mergenode");
        BasedataEdit seller = this.getView().getControl("seller");
        BasedataEdit purchaser = this.getView().getControl("purchaser");

        // All three pickers share this plugin's beforeF7Select, which tells them apart by control
        // key.
        mergeNode.addBeforeF7SelectListener(this);
        seller.addBeforeF7SelectListener(this);
        purchaser.addBeforeF7SelectListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        long modelId = (long) this.getFormCustomParam("KEY_MODEL_ID");
        // Only a positive model id is cached; zero or a negative id leaves the page cache
        // untouched.
        if(modelId > 0L) {
            this.getPageCache().put("KEY_MODEL_ID", String.valueOf(modelId));
        }
        // 设置已选数据
        this.getModel().setValue("mergenode", this.getFormCustomParam("mergenode"));
        this.getModel().setValue("seller", this.getFormCustomParam("seller"));
        this.getModel().setValue("purchaser", this.getFormCustomParam("purchaser"));
        // The flag must arrive as the string "true"; Objects.equals does not match a Boolean true,
        // so that would leave save enabled.
        if(Objects.equals(this.getFormCustomParam("noModify"), "true")) {
            this.getView().setEnable(Boolean.FALSE, "btn_save");
        }
        // 使用方式-对选择器进行显示隐藏
        this.getView().setVisible("0".equals(this.getFormCustomParam("usage")), "seller", "purchaser");
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        if("btn_save".equals(key)){
            // A KDBizException thrown here ends the click before any confirm or return to the
            // parent.
            checkModelFields();
            String newAreaPointStart = this.getFormCustomParam("newAreaPointStart").toString();
            String oldAreaPointStart = this.getFormCustomParam("oldAreaPointStart").toString();
            // With no previous area start, or an unchanged one, the data is returned at once. For
            // example, old "A1" and new "B3" ask for confirmation first.
            if(StringUtil.isEmptyString(oldAreaPointStart) || newAreaPointStart.equals(oldAreaPointStart)){
                this.setDataModel();
            }else{
                // Only a Yes result in confirmCallBack saves; No leaves the dialog open.
                this.getView().showConfirm(ResManager.loadKDString("已设置字段区域，是否重置当前字段区域？", "TemplateExtDataModelPlugin_1", "fi-bcm-formplugin", new Object[0]), MessageBoxOptions.YesNo, new ConfirmCallBackListener("reset_filed_area", this));
            }
        }
    }

    /**
     * 校验所选择的数据模型不能为空，且拓展维模型字段编码不能重复；
     */
    private void checkModelFields(){
        // 合并方案 拓展维数据模型
        DynamicObject mergeNode = (DynamicObject) this.getModel().getValue("mergenode");
        // The merge node is checked in every usage, and with isMerge true its fields come from
        // getTmpFieldInludeBuySelll.
        checkUnique(mergeNode, true);
        // 仅当合并用途时校验 销售方、采购方
        if("0".equals(this.getFormCustomParam("usage"))){
            // 销售方拓展维数据模型
            DynamicObject seller = (DynamicObject) this.getModel().getValue("seller");
            checkUnique(seller,false);
            // 采购方拓展维数据模型
            DynamicObject purchaser = (DynamicObject) this.getModel().getValue("purchaser");
            checkUnique(purchaser,false);
        }
    }

    /**
     * Throws when the model is null, then loads that model's fields and throws if any field number
     * occurs more than once.
     */
    private void checkUnique(DynamicObject extModel, boolean isMerge) {
        if(extModel == null){
            throw new KDBizException(ResManager.loadKDString("必选数据模型不能为空。", "TemplateExtDataModelPlugin_2",  "fi-bcm-formplugin",  new Object[0]));
        }
        List<IntrField> fields=null;
        if(isMerge){
            fields = ExtDimHelper.getTmpFieldInludeBuySelll(extModel.getLong("id"));
        }else {
            fields = ExtDimHelper.getTmpFieldByExtModelId(extModel.getLong("id"));
        }
        // 检查字段编码是否有重复
        Set<String> numberSet = new HashSet<>(16);
        // HashSet.add returns false on a repeat, so only second and later occurrences pass the
        // filter. For example, numbers [A, B, A, A] give duplicates {A}.
        Set<String> dulicates = fields.stream()
                .filter(e -> !numberSet.add(e.getNumber()))
                .map(IntrField::getNumber)
                .collect(Collectors.toSet());
        if (!CollectionUtils.isEmpty(dulicates)) {
            // The message fills in the model number, the model name and the set of duplicated
            // numbers.
            throw new KDBizException(String.format(ResManager.loadKDString("拓展维模型【%1$s-%2$s】存在重复的字段编码：%3$s，请检查数据。", "TemplateExtDataModelPlugin_4",  "fi-bcm-formplugin",  new Object[0]),
                    extModel.getString("number"), extModel.getString("name"), dulicates));
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        super.beforeF7Select(beforeF7SelectEvent);

        // 仅允许选择启用且分组为交易场景分组的拓展维数据模型
        long modelId = (long) this.getFormCustomParam("KEY_MODEL_ID");
        // Candidates must belong to the current model, be enabled and sit in a TRANSACTION-type
        // extension group.
        QFBuilder filter = new QFBuilder("model", QCP.equals, modelId);
        filter.add("enable", QCP.equals, Boolean.TRUE);
        filter.add("extendsgroup.grouptype", QCP.equals, ExtendDimGroupType.TRANSACTION.getIndex());
        BasedataEdit source = (BasedataEdit) beforeF7SelectEvent.getSource();
        // Only the merge-node picker excludes models already in use; seller and purchaser may pick
        // a used one.
        if("mergenode".equals(source.getKey())) {
            // 合并方需单独处理，剔除已被使用的拓展维数据模型
            Map<Long, ExtTemplateDto> usedExtDataModels = IntrTemplateHelper.queryUsedExtDataModelIds(modelId, this.getFormCustomParam("group", 0L));
            // The not_in condition is added only when something is in use, so it never gets an
            // empty list.
            if(!usedExtDataModels.isEmpty()){
                filter.add("id", QCP.not_in, usedExtDataModels.keySet());
            }
        }
        // These conditions are appended to the event's existing custom filters rather than
        // replacing them.
        beforeF7SelectEvent.getCustomQFilters().addAll(filter.toList());
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        // The confirm is built with YesNo, and this branch fires only when the result equals Yes.
        if(messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
            this.setDataModel();
        }
    }

    /**
     * Reports a missing model with a tip and a plain return, not an exception, so the dialog stays
     * open.
     */
    private void setDataModel(){
        boolean isMergeUsage = "0".equals(this.getFormCustomParam("usage"));
        // 获取校验表单内 数据校验
        DynamicObject mergeNode = (DynamicObject) this.getModel().getValue("mergenode");
        DynamicObject seller = (DynamicObject) this.getModel().getValue("seller");
        DynamicObject purchaser = (DynamicObject) this.getModel().getValue("purchaser");
        // In merge usage all three models are required; in any other usage only the merge node is.
        if((isMergeUsage && (mergeNode == null || seller == null || purchaser == null) || (!isMergeUsage && mergeNode == null))){
            this.getView().showTipNotification(ResManager.loadKDString("必选数据模型不能为空。", "TemplateExtDataModelPlugin_2",  "fi-bcm-formplugin",  new Object[0]));
            return;
        }
        // 返回拓展维数据模型到父页面
        Map<String, Object> dataModelInfo = new HashMap<>();
        dataModelInfo.put("mergenode", mergeNode.getLong("id"));
        // 仅当合并用途时需携带 销售方、采购方
        if(isMergeUsage){
            dataModelInfo.put("seller", seller.getLong("id"));
            dataModelInfo.put("purchaser", purchaser.getLong("id"));
        }
        // 判断采购方模型是否有业务类型字段 采购
        if(isMergeUsage && !checkBizTypeFieldInDataModel(purchaser.getLong("id"))) {
            this.getView().showTipNotification(ResManager.loadKDString("采购方数据模型未包含“INTR_001 业务类型”成员，请先在拓展维中添加该成员到采购方数据模型或重新选择包含该成员的数据模型。", "TemplateExtDataModelPlugin_0", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        if (!checkBizTypeFieldInDataModel(mergeNode.getLong("id"))) {
            this.getView().showTipNotification(ResManager.loadKDString("合并方数据模型未包含“INTR_001 业务类型”成员，请先在拓展维中添加该成员到合并方数据模型或重新选择包含该成员的数据模型。", "TemplateExtDataModelPlugin_3", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        // The new area start is passed back with the ids so the parent receives the value the user
        // confirmed.
        dataModelInfo.put("newAreaPointStart",getFormCustomParam("newAreaPointStart"));
        returnDataToParent(dataModelInfo);
        // The view closes only after the data has been handed to the parent.
        this.getView().close();
    }

    /**
     * 判断选择的拓展维模型下是否有业务类型字段
     */
    private boolean checkBizTypeFieldInDataModel(long purchaser) {
        // Checks for a bcm_extmodelfield row that links the given model id to the field numbered
        // INTR_001; despite the parameter name, it is also called for the merge node.
        QFilter filter = new QFilter("extmodelid", QCP.equals, purchaser).and("extfield.number", QCP.equals, "INTR_001");
        return QueryServiceHelper.exists("bcm_extmodelfield", filter.toArray());
    }
}
