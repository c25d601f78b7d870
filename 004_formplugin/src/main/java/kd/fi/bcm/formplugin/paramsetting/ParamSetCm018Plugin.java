/*
 * Keeps the CM018 organization list of a parameter setting in step with a bcm_checkledgersetting
 * record for the same model. When the form opens in edit status with a nonzero model id,
 * afterCreateNewData copies that record's dentity entries into the form's dentity grid and adds a
 * pid looked up for each oid. Under the same condition, afterSave rewrites the record's entries
 * from the grid. The advcontoolbarap toolbar opens a modal member picker, and selectOrgMember
 * merges its result into the grid. validateMustInput rejects two range values on rows that carry a
 * pid.
 */
package kd.fi.bcm.formplugin.paramsetting;

import java.util.Date;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.epbs.business.paramsetting.model.ParamSettingModel;
import kd.epm.epbs.formplugin.param.edit.ParamSetEditOperation;
import kd.fi.bcm.business.serviceHelper.QueryMemberDetailsHelper;
import kd.fi.bcm.common.util.QFBuilder;

public class ParamSetCm018Plugin extends ParamSetEditOperation {

    private static final String ENTITY = "entity";
    private static final String RANGE_VALUE = "rangevalue";
    /**
     * Key of the organization grid on this form; the stored record uses the same key for its entry
     * collection.
     */
    public static final String SELECT_ORG_ENTITY_ID = "dentity";
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // 编辑状态下 加载旧表数据到新表
        if(getView().getFormShowParameter().getStatus()== OperationStatus.EDIT && getParamSettingModel().getModelId()!=0){
            QFBuilder cm018Builder = new QFBuilder("number","=","CM018");
            // The header is matched through its dentity entries flagged isshow. afterSave flags
            // every entry it writes, so a saved non-empty list is found here again. A saved empty
            // list is not found, and the grid stays empty.
            cm018Builder.add("dentity.isshow","=","1");
            cm018Builder.add("model","=",getParamSettingModel().getModelId());
            DynamicObject dy = QueryServiceHelper.queryOne("bcm_checkledgersetting", "id", cm018Builder.toArray());
            if (dy != null) {
                // queryOne returned only the id, so the full object with its entry collection is
                // loaded before the entries are read.
                dy = BusinessDataServiceHelper.loadSingle(dy.getLong("id"), "bcm_checkledgersetting");
                Set<Long> oids = (Set<Long>)dy.getDynamicObjectCollection("dentity")
                        .stream().map(member ->member.getLong("oid"))
                        .collect(Collectors.toSet());
                // Defined-property records for the member ids. Each id is mapped to its property
                // id, which becomes the row's pid. An oid without such a record gets a null pid,
                // which validateMustInput treats as a plain member.
                List<DynamicObject> definedDynamicObjects = QueryMemberDetailsHelper.getDefinedPropertyByIds(oids);
                // Keys are the id read as a string, so the lookup below also reads oid as a
                // string.
                Map<String, String> id2PidMap = definedDynamicObjects.stream().collect(Collectors.toMap(defined -> defined.getString("id"), definedValue -> definedValue.getString("propertyid.id")));
                dy.getDynamicObjectCollection("dentity").stream().forEach(entry -> {
                    // Rows are appended after any rows already in the grid, in the stored entry
                    // order.
                    int row = getModel().createNewEntryRow("dentity");
                    getModel().setValue("entity",entry.get("entity"),row);
                    getModel().setValue("oid",entry.get("oid"),row);
                    String pid = id2PidMap.get(entry.getString("oid"));

                    getModel().setValue("pid",pid,row);
                    getModel().setValue("num",entry.get("num"),row);
                    getModel().setValue("rangevalue",entry.get("rangevalue"),row);
                    getModel().setValue("remark",entry.get("remark"),row);
                });


            }
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // itemClick below handles the clicks from this toolbar.
        this.addItemClickListeners("advcontoolbarap");
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        switch (key) {
            // addrow opens the organization picker instead of adding a blank row; rows are only
            // created when the picker returns.
            case "addrow":
                showSelectOrgView();
                break;
            default:
                break;
        }
    }
    @Override
    protected boolean validateMustInput(){
        // The base checks run first; if they fail, false is returned without looking at any rows.
        if(super.validateMustInput()){
            DynamicObjectCollection dentity = getModel().getEntryEntity(SELECT_ORG_ENTITY_ID);
            for (int i = 0; i < dentity.size(); i++) {
                // A row whose pid is non-blank is a custom-property organization. Such a row may
                // not use range "110" or "90". A null pid is read as a plain member, like an
                // empty pid.
                if(getModel().getValue("pid",i) != null && !("" .equals(getModel().getValue("pid",i).toString().trim()) || getModel().getValue("pid",i).toString().trim().isEmpty())  &&
                        (getModel().getValue("rangevalue",i).equals("110") || getModel().getValue("rangevalue",i).equals("90"))){
                    // Row numbers in the message are one-based: a failing row at index 2 is
                    // reported as row 3 and named by its entity value. The first failing row ends
                    // the check.
                    getView().showTipNotification(String.format(ResManager.loadKDString("第%1$s行，组织“%2$s”为自定义属性，不能选择“所有_仅明细成员”或“所有_仅非明细成员”范围。", "RptParamConfigPlugin_2", "fi-bcm-formplugin", new Object[0]), (i+1),getModel().getValue("entity", i)));
                    return false;
                }
            }
        }
        else{
            return false;
        }
        return true;
    }

    /**
     * Skipped while the setting is new or its model id is 0, matching the load condition in
     * afterCreateNewData.
     */
    protected  void afterSave(){
        // 同步表数据 到旧表
        // 获取当前配置的组织方案的模型id和模型下的编码
        if(getView().getFormShowParameter().getStatus() == OperationStatus.EDIT && getParamSettingModel().getModelId()!=0){
            ParamSettingModel model = getParamSettingModel();
            // Unlike the load query, this one has no isshow filter. A record whose entries were
            // all saved away is therefore still found and reused instead of being created a second
            // time.
            QFilter qFilter = new QFilter("number", "=", "CM018");
            qFilter.and("model", "=", model.getModelId());
            DynamicObject dy = QueryServiceHelper.queryOne("bcm_checkledgersetting", "id", qFilter.toArray());
            // 根据模板 获取案例信息  数据库有则加载，无则创建一条新数据
            if (dy != null) {
                dy = BusinessDataServiceHelper.loadSingle(dy.getLong("id"), "bcm_checkledgersetting");
            }
            // 为模型创建新数据  或 更改原有数据
            if (dy == null) {
                // A new record takes its number, name and description from the parameter setting
                // model. It is enabled and stamped with creation time, modification time and the
                // current user.
                dy = BusinessDataServiceHelper.newDynamicObject("bcm_checkledgersetting");
                dy.set("number", model.getNumber());
                dy.set("name", model.getName());
                dy.set("description", model.getDesc());
                dy.set("isenable", true);
                dy.set("model",model.getModelId());
                dy.set("modifytime", new Date());
                dy.set("createtime", new Date());
                dy.set("modifier", RequestContext.get().getCurrUserId());


            } else {
                // The existing entries are cleared so that the grid replaces the stored list
                // instead of adding to it.
                dy.getDynamicObjectCollection("dentity").clear();
                dy.set("modifytime", new Date());
                dy.set("modifier", RequestContext.get().getCurrUserId());
            }
            DynamicObjectCollection entrys = dy.getDynamicObjectCollection("dentity");
            // pid is not written; afterCreateNewData derives it again from oid on the next load.
            for(DynamicObject entry:getModel().getEntryEntity("dentity")){
                DynamicObject addNew = entrys.addNew();
                // isshow is set so that the load query in afterCreateNewData matches this record.
                addNew.set("isshow",true);
                addNew.set("entity",entry.get("entity"));
                addNew.set("oid",entry.get("oid"));
                addNew.set("num",entry.get("num"));
                addNew.set("rangevalue",entry.get("rangevalue"));
                addNew.set("remark",entry.get("remark"));
            }
            // The header and its rebuilt entries are saved in one call.
            SaveServiceHelper.save(new DynamicObject[]{dy});
        }
    }
    private void showSelectOrgView() {
        long modelId = getParamSettingModel().getModelId();
        getPageCache().put("KEY_MODEL_ID", String.valueOf(modelId));
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("bcm_mulmemberf7base_dis");
        formShowParameter.setCustomParam("dimension", "1");
        formShowParameter.setCaption(ResManager.loadKDString("成员选择 - 组织", "RptParamConfigPlugin_0", "fi-bcm-formplugin", new Object[0]));
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        // The picker's result comes back to closedCallBack under the action id selectmember.
        CloseCallBack closeCallBack = new CloseCallBack(this, "selectmember");
        formShowParameter.setCloseCallBack(closeCallBack);
        this.getView().showForm(formShowParameter);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        String actionId = e.getActionId();
        // The grid is read before the switch and passed on as the existing rows that new members
        // are compared against.
        DynamicObjectCollection olddoc = getModel().getEntryEntity(SELECT_ORG_ENTITY_ID);
        switch (actionId) {
            case "selectmember":
                // A null return adds nothing.
                if (e.getReturnData() != null) {
                    DynamicObjectCollection newdoc = (DynamicObjectCollection) e.getReturnData();
                    selectOrgMember(olddoc, newdoc);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Appends one grid row for each returned member not yet in the grid, then selects the new rows
     * together with the rows already selected. Returned members are read by position: 2 num, 3
     * entity, 4 oid, 5 range value, 6 pid.
     */
    private void selectOrgMember(DynamicObjectCollection olddoc, DynamicObjectCollection newdoc) {
        IDataModel model = getModel();
        boolean isexist = false;
        Set<Integer> list = new HashSet<>(16);
        EntryGrid eg = (EntryGrid) getControl(SELECT_ORG_ENTITY_ID);
        int[] rows = eg.getSelectRows();
        for (DynamicObject newone : newdoc) {
            isexist = false;
            for (DynamicObject oldone : olddoc) {
                // A member counts as present only when both its oid and its range value match a
                // row, so the same organization can be added again with another range.
                if (newone.get(4).equals(oldone.get("oid")) && newone.get(5).equals(oldone.get(RANGE_VALUE))) {
                    isexist = true;
                    break;
                }
            }
            if (!isexist) {
                int index = model.createNewEntryRow(SELECT_ORG_ENTITY_ID);
                model.setValue(ENTITY, newone.get(3), index);
                model.setValue(RANGE_VALUE, newone.get(5), index);
                model.setValue("oid", newone.get(4), index);
                model.setValue("pid", newone.get(6), index);
                model.setValue("num", newone.get(2), index);
                list.add(index);
            }
        }
        // Rows selected before the merge stay selected; the set keeps an index only once.
        for (int t : rows) {
            list.add(t);
        }
        // If nothing was added and nothing was selected, the selection is left as it is.
        if (list.size() == 0)
            return;
        rows = new int[list.size()];
        int index = 0;
        for (int row : list) {
            rows[index++] = row;
        }
        // Example: rows 0 and 1 exist, row 1 is selected, and two new members arrive. Rows 2 and 3
        // are created, and rows 1, 2 and 3 are selected. The focus goes to whichever index the
        // HashSet yields first, which is not necessarily the lowest.
        eg.selectRows(rows, rows[0]);
    }
}
