/*
 * Maintains, per model, the mapping from decimal fields of bd_exrate_tree to exchange-rate
 * accounts, stored as bcm_ratefieldsetting rows. When a new form opens with a positive
 * KEY_MODEL_ID custom parameter, the id is cached in the page and the saved rows are loaded in
 * dseq order. After binding, the source dropdown is rebuilt from exchange-rate metadata, and the
 * target F7 is limited to that model's accounts under Account!ExchangeRate. Toolbar buttons add
 * and delete rows. OK validates the grid, replaces all of the model's settings in one transaction,
 * and closes the form.
 */
package kd.fi.bcm.formplugin.exchangeRate;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.property.BigIntProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;

import org.apache.commons.compress.utils.Sets;

/**
 * 汇率表中的汇率自定义字段导入数据字段映射关系
 *
 */
public class ExchangeRateImportFieldMappingPlugin extends AbstractBaseFormPlugin {
    private static final String ENTRYENTITY = "entryentity";
    private static final String BTN_ADD = "add";
    private static final String BTN_DELETE = "delete";
    private static final String BTN_CANCEL = "btncancel";
    private static final String BTN_OK = "btnok";
    private static final String TOOL_BAR = "advcontoolbarap";
    private static final String BOS_BD_EXRATE = "bd_exrate_tree";
    /**
     * These fields are excluded from the source dropdown even though they pass the decimal-type
     * check.
     */
    private static final Set<String> BOS_BD_EXRATE_EXCLUDE = Sets.newHashSet("masterid", "precision");

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addItemClickListeners(TOOL_BAR);
        this.addClickListeners(BTN_OK, BTN_CANCEL);
        // The listener is attached to the "target" field despite the variable name, so
        // beforeF7Select can filter the account picker.
        BasedataEdit source = this.getControl("target");
        source.addBeforeF7SelectListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The custom parameter must be a Long or absent; any other type fails the cast.
        Long modelId = (Long) getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID");
        if (modelId != null && modelId > 0) {// 如果模型不为空
            // The page cache holds the id as a string across later requests of this form.
            getPageCache().put("KEY_MODEL_ID", String.valueOf(modelId));
            loadSettingData(modelId);
        }
    }

    /**
     * loadSettingData:加载数据映射设置. <br>
     *
     * @param modelId
     */
    private void loadSettingData(long modelId) {
        QFilter filter = new QFilter("model", QCP.equals, modelId);

        // Sorting by dseq restores rows in the order saveSetting numbered them.
        DynamicObjectCollection settingList = QueryServiceHelper.query("bcm_ratefieldsetting", "sourcefield,rateaccount.id", filter.toArray(), "dseq");
        if (settingList.size() > 0) {
            for (DynamicObject record : settingList) {
                int index = getModel().createNewEntryRow(ENTRYENTITY);
                getModel().setValue("source", record.getString("sourcefield"), index);
                getModel().setValue("target", record.getLong("rateaccount.id"), index);
            }
        } else {
            // With no saved mapping, the entry grid is emptied.
            getModel().deleteEntryData(ENTRYENTITY);
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Combo items are not stored with the data, so they are rebuilt after every bind.
        initSourceComboItem();
    }

    /**
     * initSourceComboItem:初始化源字段的下拉项. <br>
     */
    private void initSourceComboItem() {
        ComboEdit comboEdit = this.getControl("source");
        List<ComboItem> data = new ArrayList<>(10);
        LinkedHashMap<String, LocaleString> sourceFieldInfoMap = getSourceFieldInfoMap();
        for (Map.Entry<String, LocaleString> entry : sourceFieldInfoMap.entrySet()) {
            data.add(new ComboItem(entry.getValue(), entry.getKey()));
        }
        comboEdit.setComboItems(data);
    }

    /**
     * getSourceFieldInfoMap:汇率表中的字段的key和描述名map. <br>
     */
    private LinkedHashMap<String, LocaleString> getSourceFieldInfoMap() {
        LinkedHashMap<String, LocaleString> sourceFieldMap = new LinkedHashMap<>(16);
        DataEntityPropertyCollection properties = EntityMetadataCache.getDataEntityType(BOS_BD_EXRATE).getProperties();
        for (IDataEntityProperty property : properties) {
            // Only decimal properties qualify, BigIntProp is excluded explicitly, and the excluded
            // names are skipped. Options follow metadata order, with the display name as caption
            // and the property name as value.
            if (property instanceof DecimalProp && !(property instanceof BigIntProp) && !BOS_BD_EXRATE_EXCLUDE.contains(property.getName())) {
                sourceFieldMap.put(property.getName(), property.getDisplayName());
            }
        }
        return sourceFieldMap;

    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String key = beforeF7SelectEvent.getProperty().getName();
        if ("target".equals(key)) { // 选择科目
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            QFilter qFilter = new QFilter("model.id", QCP.equals, getModelId());
            // Restricts the picker to accounts in the current model whose long number lies under
            // Account!ExchangeRate, listed in dseq order.
            qFilter.and("longnumber", QCP.like, "Account!ExchangeRate!%");
            showParameter.setListFilterParameter(new ListFilterParameter(Lists.newArrayList(qFilter), "dseq asc"));
            // Selection returns through closedCallBack under action id "selectAccount".
            showParameter.setCloseCallBack(new CloseCallBack(this, "selectAccount"));
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        String actionId = closedCallBackEvent.getActionId();
        if ("selectAccount".equals(actionId)) {
            ListSelectedRowCollection returnData = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
            if (returnData != null) {
                // Only the first selected account is used. It is written to the first selected
                // grid row, or to row 0 when no row is selected.
                getModel().setValue("target", returnData.get(0).getPrimaryKeyValue(), getCurrentRowIndex());
            }
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        switch (key) {
            case BTN_ADD:
                addEntry();
                break;
            case BTN_DELETE:
                deleteEntry();
                break;
            default:
                break;
        }
    }


    private int getCurrentRowIndex() {
        EntryGrid entryGrid = this.getControl(ENTRYENTITY);
        int[] selectRows = entryGrid.getSelectRows();

        // Defaults to row 0 when nothing is selected, so a pick never fails for lack of a
        // selection.
        int currentRow = 0;
        if (selectRows.length > 0) {
            currentRow = selectRows[0];
        }
        return currentRow;
    }

    /**
     * addEntry:增行. <br>
     */
    private void addEntry() {
        getModel().createNewEntryRow(ENTRYENTITY);
    }

    /**
     * deleteEntry:删行. <br>
     */
    private void deleteEntry() {
        EntryGrid entryGrid = this.getControl(ENTRYENTITY);
        int[] selectRows = entryGrid.getSelectRows();
        // Deleting needs at least one selected row; otherwise a tip is shown and the grid is left
        // unchanged.
        if (selectRows.length == 0) {
            getView().showTipNotification(ResManager.loadKDString("请选择行再操作。", "ExchangeRateImportFieldMappingPlugin_1", "fi-bcm-formplugin"));
            return;
        }
        getModel().deleteEntryRows(ENTRYENTITY, selectRows);

    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        if (BTN_OK.equals(key)) {
            saveSetting();
        }
    }

    private void saveSetting() {
        if (checkForSave()) {
            long modelId = getModelId();
            DynamicObjectCollection currentData = getModel().getEntryEntity(ENTRYENTITY);
            DynamicObjectCollection allList = new DynamicObjectCollection();
            if (currentData.size() > 0) {
                // Sequence numbers start at 0 in grid order, which loadSettingData uses to restore
                // the row order.
                int seq = 0;
                for (DynamicObject data : currentData) {
                    DynamicObject newData = BusinessDataServiceHelper.newDynamicObject("bcm_ratefieldsetting");
                    newData.set("model", modelId);
                    newData.set("sourcefield", data.getString("source"));
                    newData.set("rateaccount", data.getLong("target.id"));
                    newData.set("dseq", seq++);
                    newData.set("creator", RequestContext.getOrCreate().getCurrUserId());
                    newData.set("createtime", TimeServiceHelper.now());
                    allList.add(newData);
                }
            }
            // Deleting the old rows and saving the new ones share one transaction, so a failed
            // save leaves the previous mapping in place. An empty grid deletes the model's whole
            // mapping.
            try (TXHandle tx = TX.required()) {
                try {// 将之前的删除
                    QFilter filter = new QFilter("model", QCP.equals, modelId);
                    DeleteServiceHelper.delete("bcm_ratefieldsetting", filter.toArray());
                    SaveServiceHelper.save(allList.toArray(new DynamicObject[0]));
                } catch (Exception e) {
                    // The rollback is marked and the method returns before close, so the form
                    // stays open with the error shown.
                    tx.markRollback();
                    this.getView().showErrorNotification(e.getMessage());
                    return;
                }
            }
            // The form closes only after the save succeeded.
            this.getView().close();
        }

    }

    /**
     * checkForSave:保存前的检测. <br>
     *
     * @return true ok false not ok
     */
    private boolean checkForSave() {
        boolean isOk = true;
        DynamicObjectCollection currentData = getModel().getEntryEntity(ENTRYENTITY);
        int count = currentData.size();
        List<String> emptyRowIndex = new ArrayList<>(10);
        for (int i = 0; i < count; i++) {
            DynamicObject currentRow = currentData.get(i);
            String source = currentRow.getString("source");
            String target = currentRow.getString("target.number");
            // A row needs both a source field and a target account. Missing rows are reported by
            // 1-based number; for example, empty rows at indexes 1 and 3 produce "2,4".
            if (null == source || null == target) {
                emptyRowIndex.add(String.valueOf(i + 1));
            }
        }

        if (!emptyRowIndex.isEmpty()) {
            isOk = false;
            this.getView().showTipNotification(String.format(ResManager.loadKDString("第 %s 行数据源值字段和汇率科目不能为空，请选择填写完整。", "ExchangeRateImportFieldMappingPlugin_2", "fi-bcm-formplugin"), String.join(",", emptyRowIndex)));
        }

        // 判断科目不能重复选择
        if (isOk && count > 1) {
            for (int i = 1; i < count; i++) {
                DynamicObject currentRow = currentData.get(i);
                String targetNumber = currentRow.getString("target.number");
                for (int j = 0; j < i; j++) {// 往前找到相同的数据
                    DynamicObject lastRow = currentData.get(j);
                    String lastTargetNumber = lastRow.getString("target.number");
                    if (targetNumber.equals(lastTargetNumber)) {
                        isOk = false;
                        this.getView().showTipNotification(String.format(ResManager.loadKDString("第 %1$s 行和第 %2$s 行记录映射同一个汇率科目，请重新选择汇率科目。", "ExchangeRateImportFieldMappingPlugin_0", "fi-bcm-formplugin"), (i + 1), (j + 1)));
                    }
                }
            }
        }

        return isOk;
    }

}
