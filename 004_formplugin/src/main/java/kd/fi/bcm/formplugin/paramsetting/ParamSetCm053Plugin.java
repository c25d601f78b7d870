/*
 * Edits the scene rows of the CM053 parameter, and of any other parameter this class serves,
 * inside the parameter's JSON params. setParams fills the entryentity grid from the saved params
 * and resolves each scene by number within the current model. getCustomParams writes the grid back
 * as a list of maps under entryentity. Scenes are picked through an F7 list whose close callback
 * fills rows without repeating a scene. propertyChanged rejects a scene already used on another
 * row, ties setting to type, and stamps the editing user and time.
 */
package kd.fi.bcm.formplugin.paramsetting;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.epm.epbs.business.paramsetting.model.ParamSettingModel;
import kd.epm.epbs.business.paramsetting.model.PsResultModel;
import kd.epm.epbs.formplugin.param.edit.ParamSetEditOperation;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.config.CM053SettingEnum;
import kd.fi.bcm.common.config.CM053TypeEnum;
import kd.fi.bcm.fel.common.StringUtils;

import org.apache.commons.collections.CollectionUtils;

public class ParamSetCm053Plugin extends ParamSetEditOperation implements BeforeF7SelectListener {


    private static final String ENTRYENTITY = "entryentity";

    private static final String TYPE = "type";
    private static final String SCENE = "scene";
    private static final String SETTING = "setting";
    private static final String USER = "user";
    private static final String UPDATETIME = "updatetime";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addItemClickListeners("advcontoolbarap");
        // The scene field gets this class as its F7 listener so that beforeF7Select can filter the
        // list and attach the selectScene callback.
        BasedataEdit source = (BasedataEdit) this.getControl("scene");
        source.addBeforeF7SelectListener(this);
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        switch (key) {
            case "add":
                // A new row starts with setting 0. CM053 rows default to the APPLY type, and rows
                // of any other parameter default to EXCEPTION.
                int row = getModel().createNewEntryRow(ENTRYENTITY);
                if (isCM053()) {
                    getModel().setValue(TYPE, CM053TypeEnum.APPLY.getValue(), row);
                    getModel().setValue(SETTING, "0", row);
                } else {
                    getModel().setValue(TYPE, CM053TypeEnum.EXCEPTION.getValue(), row);
                    getModel().setValue(SETTING, "0", row);
                }
                break;
            case "del":
                deleteEntry();
                break;
            default:
                break;
        }

    }

    private boolean isCM053() {
        // The comparison ignores case, so a number written as cm053 also counts.
        return "CM053".equalsIgnoreCase(getParamSettingModel().getNumber());
    }

    private void deleteEntry() {
        EntryGrid entryGrid = this.getControl(ENTRYENTITY);
        int[] selectRows = entryGrid.getSelectRows();
        // Without a selection nothing is deleted, and the user gets a tip instead.
        if (selectRows.length == 0) {
            getView().showTipNotification(ResManager.loadKDString("请选择行再操作", "ConfigCM044EditPlugin_1", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        this.getModel().deleteEntryRows(ENTRYENTITY, selectRows);
    }

    @Override
    protected void setParams() {
        // super.setParams runs first, then the visibility of the setting column is set before the
        // saved rows are added.
        super.setParams();

        //根据编码判断是CM053还是CM044 CM053!!!需要显示档位列
        setFieldSettingHide();
        //获取已配置的数据
        ParamSettingModel model = getParamSettingModel();
        // Loads saved rows. Each scene is stored by number and looked up in the current model;
        // rows whose number is missing from the model are skipped.
        JSONObject params = (JSONObject) model.getParamsWithDateType();
        // With no saved params the grid is left as it is; a missing entryentity array is read as
        // empty.
        if (params != null) {
            boolean config = params.getBoolean("config");
            JSONArray entry = params.getJSONArray("entryentity") == null ? new JSONArray() : params.getJSONArray("entryentity");
            // Scene numbers are looked up per model, so the model number is fetched once before
            // the loop.
            String modelNumber = MemberReader.findModelNumberById(getModelId());
            for (Object row : entry) {
                JSONObject data = (JSONObject) row;
                IDNumberTreeNode sceneMember = MemberReader.findScenaMemberByNum(modelNumber, data.getString("sceneNumber"));
                if (sceneMember == null) {
                    continue;
                }
                int index = getModel().createNewEntryRow(ENTRYENTITY);
                // user and updatetime are restored from the saved userId and modifyTime, so the
                // last-change stamp survives a reload.
                getModel().setValue(TYPE, data.get(TYPE), index);
                getModel().setValue(SCENE, sceneMember.getId(), index);
                getModel().setValue(SETTING, data.get(SETTING), index);
                getModel().setValue(USER, data.get("userId"), index);
                getModel().setValue(UPDATETIME, data.getDate("modifyTime"), index);
            }

        }
    }


    @Override
    protected PsResultModel getCustomParams() {
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(ENTRYENTITY);
        // With an empty grid the base result is returned untouched and no entryentity list is
        // added.
        if (CollectionUtils.isEmpty(entryEntity)) {
            return super.getCustomParams();
        }
        PsResultModel customParams = super.getCustomParams();
        Object params = customParams.getParams();
        // Only a Map of params receives the rows; any other params object is returned without
        // them.
        if (params instanceof Map) {
            customParam((Map) params);
        }

        return customParams;
    }


    /**
     * Every saved row keeps the user and time of its last change (propertyChanged stamps them).
     * setParams reads these back into the user and updatetime columns.
     */
    protected void customParam(Map<String, Object> params) {

        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(ENTRYENTITY);
        List<Map<String, Object>> list = new ArrayList<>();

        // Scenes are stored by number rather than id, and setParams resolves that number against
        // the model on load.
        entryEntity.forEach(dy -> {
            Map<String, Object> map = new HashMap<>();
            map.put("type", dy.get("type"));
            map.put("setting", dy.get("setting"));
            map.put("sceneNumber", dy.get("scene.number"));
            map.put("userId", dy.get(USER));
            map.put("modifyTime", dy.get(UPDATETIME));
            list.add(map);
        });
        params.put(ENTRYENTITY, list);

    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        // Only the first change in the set is examined, and its row index is used for every value
        // set below.
        ChangeData changeData = e.getChangeSet()[0];
        Object oldValue = changeData.getOldValue();
        Object newValue = changeData.getNewValue();
        int currentRowIndex = changeData.getRowIndex();

        // Changes to user or updatetime fall outside this check, so the stamping at the end does
        // not trigger itself again.
        if (TYPE.equals(key) || SETTING.equals(key) || SCENE.equals(key)) {
            // Clearing a value sets nothing and keeps the old stamp.
            if (null != newValue) {
                if (SCENE.equals(key)) {
                    DynamicObject newScene = (DynamicObject) newValue;
                    long newSceneId = newScene.getLong("id");
                    // 获取所有已选场景
                    List<Long> selectScenePkIds = getSelectScenePkIds();
                    boolean isExist = false;
                    int existIndex = 0;
                    for (int i = 0; i < selectScenePkIds.size(); i++) {
                        // 启用检查 新设的场景行不用判断
                        if (currentRowIndex != i) {
                            // Example: row 0 holds scene 100 and row 1 is changed to 100. The
                            // match at index 0 reverts the change, and the tip names row 1.
                            if (selectScenePkIds.get(i) == newSceneId) {
                                existIndex = i;
                                isExist = true;
                                break;
                            }
                        }

                    }
                    if (isExist) {
                        // The previous scene is put back and the method returns before stamping
                        // the row.
                        getModel().setValue(key, oldValue);
                        getView().showTipNotification(String.format(ResManager.loadKDString("第 %s 行已存在新设的情景。", "ConfigCM044EditPlugin_0", "fi-bcm-formplugin", new Object[0]), (existIndex + 1)));
                        return;
                    }
                }

                if (TYPE.equals(key)) {
                    String newType = (String) newValue;
                    boolean isEnable = true;
                    // An EXCEPTION row is forced to ONLY_TIP and its setting cell is locked. Any
                    // other type unlocks the cell without changing the setting.
                    if (CM053TypeEnum.EXCEPTION.getValue().equals(newType)) {
                        getModel().setValue(SETTING, CM053SettingEnum.ONLY_TIP.getValue(), currentRowIndex);
                        isEnable = false;
                    }
                    getView().setEnable(isEnable, currentRowIndex, new String[]{SETTING});
                }


                // Every accepted change of type, setting or scene records the current user and
                // time on its row, and customParam saves them with the row.
                getModel().setValue(USER, RequestContext.getOrCreate().getCurrUserId(), currentRowIndex);
                getModel().setValue(UPDATETIME, TimeServiceHelper.now(), currentRowIndex);
            }
        }

    }

    @Override
    protected boolean validateMustInput() {
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(ENTRYENTITY);
        for (DynamicObject dy : entryEntity) {
            // The first row without a scene number ends the check with a tip.
            if (StringUtils.isBlank(dy.getString("scene.number"))) {
                getView().showTipNotification(ResManager.loadKDString("情景不能为空。", "CheckTmplBatchImportPlugin_2", "fi-bcm-formplugin", new Object[0]));
                return false;
            }
        }
        return true;
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        //接收情景,并降重后填写值
        String actionId = closedCallBackEvent.getActionId();
        // Only the scene picker's callback is handled here.
        if ("selectScene".equals(actionId)) {
            ListSelectedRowCollection returnData = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
            fillBackScene(returnData);
        }
    }

    /**
     * Writes the picked scenes into the grid and skips any scene whose number is already on a row.
     * The first new scene goes into the selected row (row 0 without a selection) if that row has
     * no scene. Otherwise a new row is created, and every later scene also gets a new row because
     * the row just filled now has a scene. For CM053, each filled row gets setting NOT_CONTROL.
     */
    private void fillBackScene(ListSelectedRowCollection returnData) {
        if (returnData == null) {
            return;
        }
        DynamicObjectCollection currentData = this.getModel().getEntryEntity(ENTRYENTITY);
        // Numbers present before the picker closed; scenes that are picked again are ignored.
        Set<String> sceneNumberSet = currentData.stream().map(r -> r.getString("scene.number")).collect(Collectors.toSet());
        int currentRow = getCurrentRowIndex();
        for (ListSelectedRow sceneData : returnData) {
            if (!(sceneNumberSet.contains(sceneData.getNumber()))) {
                Object currentScene = getModel().getValue(SCENE, currentRow);
                if (currentScene != null) {
                    currentRow = getModel().createNewEntryRow(ENTRYENTITY);
                }
                this.getModel().setValue(SCENE, sceneData.getPrimaryKeyValue(), currentRow);
                if (isCM053()) {
                    this.getModel().setValue(SETTING, CM053SettingEnum.NOT_CONTROL.getValue(), currentRow);
                }
            }
        }
    }

    private int getCurrentRowIndex() {
        EntryGrid entryGrid = this.getControl(ENTRYENTITY);
        int[] selectRows = entryGrid.getSelectRows();
        // With no selection this falls back to row 0; with several selected rows only the first
        // one counts.
        int currentRow = 0;
        if (selectRows.length > 0) {
            currentRow = selectRows[0];
        }
        return currentRow;
    }

    private void setFieldSettingHide() {
        this.getView().setVisible(isCM053(), new String[]{"setting"});

    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {

        String key = beforeF7SelectEvent.getProperty().getName();
        if (SCENE.equals(key)) {
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            // Lists only this model's scenes, without the one numbered Scenario, ordered by dseq,
            // with the scenes already in the grid preselected. The close callback sends the choice
            // to fillBackScene.
            QFilter qFilter = new QFilter("model.id", "=", getModelId());
            qFilter.and("number", "!=", "Scenario");
            showParameter.setListFilterParameter(new ListFilterParameter(Lists.newArrayList(qFilter), "dseq asc"));
            showParameter.setCloseCallBack(new CloseCallBack(this, "selectScene"));
            showParameter.setSelectedRows(getSelectScenePkIds().toArray());
        }
    }

    /**
     * 获取所有已选场景
     *
     * @return 已选场景PKId
     */
    private List<Long> getSelectScenePkIds() {
        // One entry per grid row in row order, so index i matches grid row i, which
        // propertyChanged relies on when it skips the current row.
        DynamicObjectCollection currentData = this.getModel().getEntryEntity(ENTRYENTITY);
        return currentData.stream().map(r -> r.getLong("scene.id")).collect(Collectors.toList());
    }

}
