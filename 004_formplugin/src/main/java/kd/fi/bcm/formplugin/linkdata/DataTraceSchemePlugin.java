/*
 * Edits a data trace scheme: a name, number and description plus one row per process member, each
 * row carrying an optional expand path. When the form opens it loads the scheme whose key arrives
 * as a custom parameter, or starts a new one when there is none. It then fills a tree entry grid
 * from the model's process members and merges in the expand paths stored on the scheme. Selecting
 * a row and clicking the expand path button opens a modal picker, whose result is written back
 * into the grid. The OK button validates the input, rebuilds and saves the scheme, clears its
 * cache entry and returns "1" to the parent.
 */
package kd.fi.bcm.formplugin.linkdata;

import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.upgrade.DimensionNode;
import kd.fi.bcm.business.upgrade.DimensionTree;
import kd.fi.bcm.business.util.BCMNumberRule;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.cache.factory.CacheGenFactory;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.util.GlobalIdUtil;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;
import kd.fi.bcm.formplugin.linkdata.util.DataTraceSchemeUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * Also listens to its own progress bar, so that the first progress tick unlocks the grid that
 * afterCreateNewData locked.
 */
public class DataTraceSchemePlugin extends AbstractBaseFormPlugin implements ProgresssListener {

    /**
     * One key is used for the model entry, the grid control and the enable and disable calls.
     */
    private final static String TREE_ENTRY_ENTITY = "treeentryentity";
    private final static String BTN_OK = "btnok";
    /**
     * This key names both the button that opens the picker and the entry field that closedCallBack
     * fills with the picker's result.
     */
    private final static String EXPAND_PATH = "expandpath";

    @Override
    public void registerListener(EventObject e) {
        // Registering the progress listener here is what lets onProgress fire later; without it
        // the locked grid would stay disabled.
        addClickListeners(BTN_OK, EXPAND_PATH);
        ((ProgressBar) this.getControl("progressbarap")).addProgressListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        buildBasicInfo();
        initEntry();
        // Any scheme other than preScheme gets this lock, including a new scheme that has no
        // number loaded. The grid stays disabled until onProgress re-enables it on the first tick.
        if (!"preScheme".equals(this.getModel().getValue("number"))) {
            getView().setEnable(false, TREE_ENTRY_ENTITY);
            ((ProgressBar)this.getControl("progressbarap")).start();
            Map<String, Object> m = new HashMap<String, Object>(16);
            m.put("itime", 50);
            getView().updateControlMetadata("progressbarap", m);
        }
    }

    /**
     * 构建基本信息tab
     */
    private void buildBasicInfo() {
        // The custom parameter carries the key of the scheme being edited; when it is absent, the
        // form describes a new scheme.
        if (this.getView().getFormShowParameter().getCustomParam("bcm_datatracescheme") != null) {
            DynamicObject dy = BusinessDataServiceHelper.loadSingle(this.getView().getFormShowParameter().getCustomParam("bcm_datatracescheme"),
                    "bcm_datatracescheme");
            this.getModel().setValue("number", dy.getString("number"));
            this.getModel().setValue("name", dy.getString("name"));
            this.getModel().setValue("description", dy.getString("description"));
            // preScheme is opened read-only: its fields, the OK button and the grid are all
            // disabled.
            if ("preScheme".equals(dy.getString("number"))) {
                this.getView().setEnable(false, "number", "name", "description", BTN_OK, TREE_ENTRY_ENTITY);
            }
        }
    }

    /**
     * 初始化过程分录，根据当前体系构建树形结构
     */
    private void initEntry() {
        //init process data
        Long modelId = getModelId();
        Long processNumberId = MemberReader.getDimensionIdByNum(getModelId(), DimTypesEnum.PROCESS.getNumber());
        MemberReader.getDimensionDynById(processNumberId);
        // Keeps the model's members whose long number starts with Process!CCTotal or Process!CT,
        // plus the members numbered Process and DIF, ordered by dseq.
        DynamicObjectCollection process = QueryServiceHelper.query("bcm_processmembertree",
                "id,name,number,parent,storagetype,isleaf,copyfrom,aggoprt,modifytime,modifier,dseq", 
                new QFilter("model", "=", modelId)
                .and(new QFilter("longnumber", "like", "Process!CCTotal%")
                        .or(new QFilter("longnumber", "like", "Process!CT%"))
                        .or(new QFilter("number","in", Arrays.asList("Process","DIF")))).toArray(),
                "dseq");
        //构建树形结构
        buildTreeEntry(this.getModel(), process, Collections.singletonList("process"));
        // Selects the first row so that the expand path button has a row to work on, and shows the
        // tree expanded.
        TreeEntryGrid treeEntry = getControl(TREE_ENTRY_ENTITY);
        treeEntry.selectRows(0);
        treeEntry.setCollapse(false);
    }

    /**
     * 构建过程树
     * @param dataModel DataModel
     * @param dync DynamicObjectCollection
     * @param entryFields field list
     */
    private void buildTreeEntry(IDataModel dataModel, DynamicObjectCollection dync, List<String> entryFields) {
        IDataModel model = this.getModel();
        // Clears any rows that already exist, so a rebuild never duplicates the grid.
        model.deleteEntryData(TREE_ENTRY_ENTITY);
        model.getDataEntity(true);
        DimensionTree<String, DimensionNode> tree = DimensionNode.createDimTreeWithShareRef(dync.toArray(new DynamicObject[0]));
        // If no tree can be built from the members, the grid is left empty.
        if (tree == null) {
            return;
        }
        Map<Long, String> bp2ExpandPath = new HashMap<Long, String>(16);
        if (this.getView().getFormShowParameter().getCustomParam("bcm_datatracescheme") != null) {
            DynamicObject scheme = BusinessDataServiceHelper.loadSingle(this.getView().getFormShowParameter().getCustomParam("bcm_datatracescheme"),
                    "bcm_datatracescheme");
            // Maps each stored process id to its saved expand path. Collectors.toMap throws
            // IllegalStateException if two entries share a process id.
            bp2ExpandPath = scheme.getDynamicObjectCollection("entryentity").stream().collect(
                    Collectors.toMap(d -> d.getLong("process.id"), d -> d.getString("expandpath")));
        }
        List<DimensionTree<String, DimensionNode>> children = tree.getChildren();
        // Sorts only the root's direct children, in place, by dseq.
        children.sort(Comparator.comparingInt(o -> o.getData().getDseq()));
        model.beginInit();
        // Creates one row per tree node in a single batch inside an init block. The count includes
        // the virtual root.
        model.batchCreateNewEntryRow(TREE_ENTRY_ENTITY, tree.count());
        model.endInit();
        Map<Long, String> finalBp2ExpandPath = bp2ExpandPath;

        // The traversal hands each node a running index that starts at 0, and node i fills row i.
        // The root fills row 0, and that row is removed afterwards. For example, a root with two
        // children gives 3 rows, and after the removal the children sit at rows 0 and 1.
        tree.dfsWithIdx((t, idx) -> {
            DimensionNode node = t.getData();
            DynamicObject rowObj = model.getEntryRowEntity(TREE_ENTRY_ENTITY, idx);
            // Stores the label as "number-name". showExpandPathForm takes the text before the
            // first "-" as the process number, so "CT-Total" yields "CT".
            rowObj.set("process", node.getNumber() + "-" + node.getDyn().get("name"));
            rowObj.set("expandpath", finalBp2ExpandPath.get(node.getId()));
            // id and pid link the rows into the tree the grid displays. id is also the process
            // value that saveScheme persists.
            rowObj.set("id", node.getId());
            rowObj.set("pid", node.getParent());
        }, 0);
        // 删除虚拟根
        model.getEntryEntity(TREE_ENTRY_ENTITY).remove(0);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        // If saveScheme throws a validation error, the return and the close are skipped and the
        // form stays open.
        if (BTN_OK.equals(key)) {
            saveScheme();
            getView().returnDataToParent("1");
            getView().close();
        } else if (EXPAND_PATH.equals(key)) {
            TreeEntryGrid treeView = (TreeEntryGrid) getView().getControl(TREE_ENTRY_ENTITY);
            int[] selectRows = treeView.getSelectRows();
            // Only the first selected row is used; with no selection the click does nothing.
            if (selectRows.length > 0) {
                showExpandPathForm(selectRows[0]);
            }
        }
    }

    /**
     * 保存方案
     */
    private void saveScheme() {
        DynamicObject dyn;
        // An existing scheme is reloaded so that its creator and sequence fields are kept. A new
        // scheme gets a fresh id and audit fields.
        if (this.getView().getFormShowParameter().getCustomParam("bcm_datatracescheme") != null) {
            dyn = BusinessDataServiceHelper.loadSingle(this.getView().getFormShowParameter().getCustomParam("bcm_datatracescheme"),
                    "bcm_datatracescheme");
        } else {
            dyn = BusinessDataServiceHelper.newDynamicObject("bcm_datatracescheme");
            dyn.set("id", GlobalIdUtil.genGlobalLongId());
            dyn.set("model", getModelId());
            dyn.set("creator", RequestContext.get().getCurrUserId());
            dyn.set("createtime", TimeServiceHelper.now());
            // seqnum counts the schemes this user already has in the model: with 2 existing, the
            // new one gets 2.
            dyn.set("seqnum", QueryServiceHelper
                    .query("bcm_datatracescheme", "id", new QFilter[] { new QFilter("model", "=", getModelId()), new QFilter("creator", "=", RequestContext.get().getCurrUserId()) }).size());
        }
        // Validation runs before any field is copied, so a rejected save leaves the loaded object
        // unchanged.
        validInput(dyn.getLong("id"));
        dyn.set("number", this.getModel().getValue("number"));
        dyn.set("name", this.getModel().getValue("name"));
        dyn.set("description", this.getModel().getValue("description"));
        dyn.set("modifier", RequestContext.get().getCurrUserId());
        dyn.set("modifytime", TimeServiceHelper.now());
        // The entry collection is rebuilt from the grid on every save, with new ids. It holds one
        // row per grid row, rows without an expand path included.
        DynamicObjectCollection doc = new DynamicObjectCollection();
        DynamicObjectCollection entryEntity = getModel().getEntryEntity(TREE_ENTRY_ENTITY);
        for (DynamicObject entry : entryEntity) {
            //处理过程+展开路径
            DynamicObject dynamicObject = new DynamicObject(dyn.getDynamicObjectCollection("entryentity").getDynamicObjectType(),
                    DB.genGlobalLongId());
            dynamicObject.set("process", entry.getLong("id"));
            dynamicObject.set("expandpath", entry.getString("expandpath"));
            doc.add(dynamicObject);
        }
        dyn.set("entryentity", doc);
        SaveServiceHelper.save(new DynamicObject[] { dyn });

        // The cache key is the model id concatenated with the scheme id: model 10 and scheme 55
        // give "1055".
        CacheGenFactory.getCommonCache().invalidateByKey(getModelId() + dyn.getString("id"));
    }

    /**
     * 保存方案前校验输入
     * @param id 方案id
     */
    private void validInput(long id) {
        String number = (String) getModel().getValue("number");
        if (StringUtils.isEmpty(number)) {
            throw new KDBizException(ResManager.loadKDString("请输入编码。","DataTraceSchemePlugin_1","fi-bcm-formplugin",new Object[0]));
        }
        if (!BCMNumberRule.checkNumber(number)) {
            throw new KDBizException(ResManager.loadKDString("方案编码不可包含半角数字、半角字母、半角小数点、半角横线和半角下划线以外的字符，不可以半角小数点、半角横线和半角下划线开头，小数点之间必须有其他字符，请修改后重试。","DataTraceSchemePlugin_8","fi-bcm-formplugin",new Object[0]));
        }
        QFilter qf = new QFilter("model", "=", getModelId());
        QFilter numberFilter = new QFilter("number", "=", number);
        // Excluding the scheme's own id lets an unchanged number or name pass when an existing
        // scheme is saved again.
        if (id != 0) {
            qf.and(new QFilter("id", "!=", id));
        }
        if (QueryServiceHelper.exists("bcm_datatracescheme", new QFilter[] { qf, numberFilter })) {
            throw new KDBizException(ResManager.loadKDString("当前体系下已存在相同编码的方案，请更换编码。","DataTraceSchemePlugin_2","fi-bcm-formplugin",new Object[0]));
        }
        if (StringUtils.isEmpty(this.getModel().getValue("name").toString())) {
            throw new KDBizException(ResManager.loadKDString("请输入名称。","DataTraceSchemePlugin_3","fi-bcm-formplugin",new Object[0]));
        }
        // Uniqueness of the name is checked only against its value in the current locale.
        QFilter nameFilter = new QFilter("name", "=", ((OrmLocaleValue) (getModel().getValue("name"))).getLocaleValue());
        if (QueryServiceHelper.exists("bcm_datatracescheme", new QFilter[] { qf, nameFilter })) {
            throw new KDBizException(ResManager.loadKDString("当前体系下已存在相同名称的方案，请更换名称。","DataTraceSchemePlugin_7","fi-bcm-formplugin",new Object[0]));
        }
    }

    /**
     * 展开路径弹框
     * @param selectRow 选中行
     */
    private void showExpandPathForm(int selectRow) {
        String processNumber = "";
        Object process = this.getModel().getValue("process", selectRow);
        if (process != null) {
            processNumber = process.toString().split("-")[0];
        }
        // When canExpandPath returns true, the row is refused with a tip and no picker opens.
        if (DataTraceSchemeUtils.canExpandPath(processNumber, DataTraceSchemeUtils.judgeOldModelByEJE(getModelId()))) {
            this.getView().showTipNotification(ResManager.loadKDString("此过程不可设置展开路径，请选择其他过程。","DataTraceSchemePlugin_4","fi-bcm-formplugin",new Object[0]));
            return;
        }
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("bcm_expandpathtree");
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        // The picker receives the model id, the process number and the row's current path, so it
        // can show the existing selection.
        formShowParameter.setCustomParam("KEY_MODEL_ID", String.valueOf(getModelId()));
        formShowParameter.setCustomParam("expandProcess", processNumber);
        formShowParameter.setCustomParam("expandPath", this.getModel().getValue("expandpath", selectRow));
        formShowParameter.setCaption(String.format(ResManager.loadKDString("%s 展开路径","DataTraceSchemePlugin_0","fi-bcm-formplugin",new Object[0]), process));
        // The action id set here is the one closedCallBack matches to recognise the picker's
        // return.
        CloseCallBack closeCallBack = new CloseCallBack(this, "bcm_expandpathtree");
        formShowParameter.setCloseCallBack(closeCallBack);
        this.getView().showForm(formShowParameter);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        String actionId = evt.getActionId();
        if ("bcm_expandpathtree".equals(actionId)) {
            Object returnData = evt.getReturnData();
            // A null return, such as a cancelled picker, leaves the path unchanged. Because no row
            // index is passed, the value goes to the entry's current row.
            if (returnData != null) {
                this.getModel().setValue(EXPAND_PATH, returnData);
            }
        }
    }

    @Override
    public void onProgress(ProgressEvent progressEvent) {
        // Runs on the first tick: it re-enables the grid, stops the bar and refreshes the grid so
        // the rows built during creation are shown.
        getView().setEnable(true, TREE_ENTRY_ENTITY);
        ((ProgressBar)this.getControl("progressbarap")).stop();
        getView().updateView(TREE_ENTRY_ENTITY);
    }
}
