/*
 * Edits a parameter setting held as a grid in which each row pairs a scenario and a current period
 * with an exchange period, all members of the current model. setParams reads the stored JSON array
 * "entryentity", turns the stored member numbers back into ids and fills the grid rows.
 * getCustomParams and customParam write the grid back out as numbers, adding the current user and
 * a timestamp. validateMustInput returns false for incomplete rows or repeated scenario and
 * current period pairs. beforeF7Select limits each lookup to enabled members of the model, and
 * limits periods to those of the row's chosen scenario.
 */
package kd.fi.bcm.formplugin.paramsetting;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.epm.epbs.business.paramsetting.model.ParamSettingModel;
import kd.epm.epbs.business.paramsetting.model.PsResultModel;
import kd.epm.epbs.formplugin.param.edit.ParamSetEditOperation;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.util.PeriodUtils;

import org.apache.commons.collections.CollectionUtils;

/**
 * One instance serves as the F7 listener for all three lookup fields, and beforeF7Select tells
 * them apart by property name.
 */
public class ParamSetCm056Plugin extends ParamSetEditOperation implements BeforeF7SelectListener {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Clicks on items of this toolbar reach itemClick, which handles the "add" and "del" keys.
        this.addItemClickListeners("advcontoolbarap");
        BasedataEdit applyscenario = getControl("applyscenario");
        applyscenario.addBeforeF7SelectListener(this);
        BasedataEdit exchangeperiod = getControl("exchangeperiod");
        exchangeperiod.addBeforeF7SelectListener(this);

        BasedataEdit currentperiod = getControl("currentperiod");
        currentperiod.addBeforeF7SelectListener(this);
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        switch (key) {
            case "add":
                // Appends an empty row; if it stays blank, validateMustInput later rejects it.
                getModel().createNewEntryRow("entryentity");
                break;
            case "del":
                deleteEntry();
                break;
            default:
                break;
        }
    }

    private void deleteEntry() {
        EntryGrid entryGrid = getControl("entryentity");
        int[] selectRows = entryGrid.getSelectRows();
        // With nothing selected, a tip is shown and no rows are deleted.
        if (selectRows.length == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择行再操作", "ConfigCM044EditPlugin_1", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        getModel().deleteEntryRows("entryentity", selectRows);
    }

    @Override
    protected void setParams() {
        super.setParams();
        ParamSettingModel model = getParamSettingModel();
        JSONObject psparams = (JSONObject) model.getParamsWithDateType();
        // Missing params or a missing "entryentity" key gives an empty array, so no rows are
        // created.
        JSONArray entry = (psparams != null && psparams.getJSONArray("entryentity") != null) ? psparams.getJSONArray("entryentity") : new JSONArray();

        // The stored data keeps member numbers rather than ids, so the model number is needed to
        // look them up.
        String modelNumber = MemberReader.findModelNumberById(getModelId());

        for (Object entryobj : entry) {
            JSONObject entryJson = (JSONObject) entryobj;
            // Stored numbers are turned back into member ids within the current model; rows with
            // a number missing from the model are skipped.
            IDNumberTreeNode scene = MemberReader.findScenaMemberByNum(modelNumber, entryJson.getString("sceario"));
            IDNumberTreeNode currentPeriod = MemberReader.findPeriodMemberByNum(modelNumber, entryJson.getString("currentPeriod"));
            IDNumberTreeNode exchangePeriod = MemberReader.findPeriodMemberByNum(modelNumber, entryJson.getString("exchangePeriod"));
            if (scene == null || currentPeriod == null || exchangePeriod == null) {
                continue;
            }
            // createNewEntryRow returns the new row's index, which the setValue calls below
            // target.
            int index = getModel().createNewEntryRow("entryentity");
            getModel().setValue("applyscenario", scene.getId(), index);
            getModel().setValue("currentperiod", currentPeriod.getId(), index);
            getModel().setValue("exchangeperiod", exchangePeriod.getId(), index);

            // User and time are copied as stored and are not checked against the model.
            getModel().setValue("user", entryJson.get("userId"), index);
            getModel().setValue("updatetime", entryJson.getDate("modifyTime"), index);
        }
    }

    @Override
    protected PsResultModel getCustomParams() {
        DynamicObjectCollection entryEntity = getModel().getEntryEntity("entryentity");
        // When the grid is empty, the base result is returned without this plugin's "entryentity"
        // array.
        if (CollectionUtils.isEmpty(entryEntity)) {
            return super.getCustomParams();
        }
        PsResultModel customParams = super.getCustomParams();
        Object params = customParams.getParams();
        // Only a Map result gets the array; any other shape is returned unchanged.
        if (params instanceof Map) {
            Map<String, Object> resMap = (Map<String, Object>) params;
            customParam(resMap);
        }
        return customParams;
    }

    protected void customParam(Map<String, Object> psparams) {
        // Each row's modifyTime is written as a string in this pattern, and setParams reads it
        // back with getDate.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        DynamicObjectCollection entryEntity = getModel().getEntryEntity("entryentity");
        JSONArray array = new JSONArray();
        entryEntity.forEach(dy -> {
            JSONObject obj = new JSONObject();
            obj.put("sceario", dy.get("applyscenario.number"));
            obj.put("currentPeriod", dy.get("currentperiod.number"));
            obj.put("exchangePeriod", dy.get("exchangeperiod.number"));
            // Each row is stamped with the current user and time on every call, so earlier values
            // loaded by setParams are replaced, even for unchanged rows.
            obj.put("userId", RequestContext.get().getCurrUserId());
            obj.put("modifyTime", format.format(new Date()));
            array.add(obj);
        });
        psparams.put("entryentity", array);
    }

    @Override
    protected boolean validateMustInput() {
        DynamicObjectCollection entryEntity = getModel().getEntryEntity("entryentity");
        // Maps a "scenario|currentPeriod" key to the index of the first row that used it.
        Map<String, Integer> map = new HashMap<>(16);
        for (int i = 0; i < entryEntity.size(); i++) {
            DynamicObject e = entryEntity.get(i);
            // Rows are checked in order, and the first incomplete row ends the check; the message
            // shows the 1-based row number.
            if (e.getDynamicObject("applyscenario") == null
                    || e.getDynamicObject("currentperiod") == null
                    || e.getDynamicObject("exchangeperiod") == null) {
                this.getView().showTipNotification(String.format
                        (ResManager.loadKDString("第 %s 行情景、当前期间、上年同期查询期间中存在为空的情况，请补充完整后再保存。",
                                "SamePeriodLastYearConfigPlugin_1", "fi-bcm-formplugin", new Object[0]), i + 1));
                return false;
            }
            String sceneNum = e.getDynamicObject("applyscenario").getString("number");
            String curNum = e.getDynamicObject("currentperiod").getString("number");
            // The exchange period is not part of the key, so two rows that differ only in exchange
            // period still clash. For example, rows 0 and 2 both keyed "S1|P1" produce a message
            // naming rows 1 and 3.
            String key = String.join("|", sceneNum, curNum);
            if (map.get(key) != null) {
                this.getView().showTipNotification(String.format
                        (ResManager.loadKDString("第 %1s 行和第 %2s 行的情景和当前期间一样，不支持多次设置。",
                                "SamePeriodLastYearConfigPlugin_2", "fi-bcm-formplugin", new Object[0]),
                                map.get(key) + 1, i + 1));
                return false;
            } else {
                map.put(key, i);
            }
        }
        return true;
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        ListShowParameter listShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
        // The model and enabled clauses apply to every lookup; the branches below add
        // field-specific clauses to the same filter object.
        QFilter qf = new QFilter("model", "=", getModelId()).and("enable", "=", "1");
        listShowParameter.getListFilterParameter().setFilter(qf);
        String key = beforeF7SelectEvent.getProperty().getName();
        if ("applyscenario".equals(key)) {
            // The member numbered "Scenario" is excluded from the scenario lookup.
            qf.and(new QFilter("number", "!=", "Scenario"));
        } else if ("currentperiod".equals(key) || "exchangeperiod".equals(key)) {
            // The scenario is read from the row being edited, so each row's period choices follow
            // its own scenario.
            DynamicObject scene = (DynamicObject) getModel().getValue("applyscenario", beforeF7SelectEvent.getRow());
            if (scene != null) {
                Set<Long> ids = PeriodUtils.getPeriodByScene(getModelId(), scene.getLong("id"));
                // An empty id set adds no id clause, so every enabled period of the model is
                // offered.
                if (CollectionUtils.isNotEmpty(ids)) {
                    qf.and(new QFilter("id", "in", ids));
                }
            } else {
                // no scenario chosen yet: offer no periods
                qf.and(new QFilter("1", "=", 0));
            }
        }
    }


}
