/*
 * Dialog for batch workbench operations in which the user picks report tabs in a tree grid and
 * returns the selection to the calling form. afterCreateNewData fills the tree from the serialized
 * data parameter, hides panels and columns according to the actionId parameter, and shows any tip
 * text. Row clicks cascade the selection through the tree. Clicking btn_save validates the
 * selection, returns a map to the parent and closes the dialog.
 */
package kd.fi.bcm.formplugin.report.workBench;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.Control;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.fi.bcm.common.enums.report.WorkBenchButtonEnum;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;
import kd.fi.bcm.formplugin.report.workBench.util.ReportWorkBenchUtil;
import kd.fi.bcm.formplugin.util.TreeEntryEntityUtil;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 报表批量操作多选界面
 */
public class ReportMultiSelectPLugin extends AbstractBaseFormPlugin
{

    private static final String CHECKMERGE = "checkmerge";
    /**
     * Model field that receives the tips custom parameter when the form is created.
     */
    private static final String TIPNOTIFICATION = "tipnotification";

    @Override
    public void registerListener(EventObject e) {

        super.registerListener(e);

        this.addClickListeners("btn_save");
        TreeEntryGrid treeentry = (TreeEntryGrid) this.getControl("treeentryentity");
        // 增加树形控制点击事件，实现级联勾选
        treeentry.addRowClickListener(new RowClickEventListener() {
            @Override
            public void entryRowClick(RowClickEvent evt) {
                TreeEntryEntityUtil.cascaderSelection(ReportMultiSelectPLugin.this.getView(), "treeentryentity", evt);
            }

            @Override
            public void entryRowDoubleClick(RowClickEvent evt) {
                TreeEntryEntityUtil.cascaderSelection(ReportMultiSelectPLugin.this.getView(), "treeentryentity", evt);
            }
        });

    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String opkey = ((Control)evt.getSource()).getKey();

        if ("btn_save".equals(opkey)) {
            Object actionId = this.getFormCustomParam("actionId");
            // Without an actionId parameter the save button does nothing. The dialog closes only
            // after validation passes and the data has been returned.
            if (actionId != null && checkBeforeSave(actionId.toString())) {
                returnDataToParent(collectSelectMap(actionId.toString()));
                this.getView().close();
            }
        }
    }

    /**
     * 校验数据
     **/
    private boolean checkBeforeSave(String actionId) {

        // At least one selected row must carry a non-empty tabkey. The batch save-version action
        // additionally needs a version number.
        if (CollectionUtils.isEmpty(getSelectTabs())) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择操作数据行。","ReportListPlugin_29", "fi-bcm-formplugin", new Object[0]));
            return false;
        }

        if (WorkBenchButtonEnum.BTN_BATCH_SAVEVERSION.getNumber().equals(actionId) && getModel().getValue("versionnumber") == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请先填充好版本号。", "ReportMultiSelectPLugin_0", "fi-bcm-formplugin", new Object[0]));
            return false;
        }

        return true;
    }

    /**
     * 返回选中报表key
     **/
    private List<String> getSelectTabs() {

        // 获取树形分录对象
        List<String> tabs = new ArrayList<>(16);
        TreeEntryGrid treeEntry = (TreeEntryGrid)getView().getControl("treeentryentity");
        int[] selectRows = treeEntry.getSelectRows();

        // getSelectRows yields row indexes. Rows whose tabkey is null or empty are skipped, so the
        // list can be shorter than the selection.
        for (int row : selectRows) {

            Object value = getModel().getValue("tabkey", row);
            if (value != null && StringUtils.isNotEmpty(value.toString())) {
                tabs.add(value.toString());
            }
        }

        return tabs;
    }

    /**
     * 收集选中数据，回传到父界面进行处理
     **/
    private Map<String, Object> collectSelectMap(String actionId) {

        // The map always contains selectTabs. Batch merge adds checkmerge, and batch save-version
        // adds versionname and versionnumber; any other action returns only selectTabs.
        Map<String, Object> map = new HashMap<>(16);
        if (WorkBenchButtonEnum.BTN_BAT_MERGESUM.getNumber().equals(actionId)) {
            map.put("checkmerge", getModel().getValue("checkmerge"));
        } else if (WorkBenchButtonEnum.BTN_BATCH_SAVEVERSION.getNumber().equals(actionId)) {
            map.put("versionname", getModel().getValue("versionname"));
            map.put("versionnumber", getModel().getValue("versionnumber"));
        }
        map.put("selectTabs", getSelectTabs());

        return map;

    }

    @Override
    public void afterCreateNewData(EventObject e) {

        super.afterCreateNewData(e);
        Object data = getFormCustomParam("data");
        Object modelIdStr = getFormCustomParam("modelid");
        // Both data and modelid are required. Data is a serialized string of row maps decoded by
        // ObjectSerialUtil, and an empty list leaves the grid unchanged.
        if (data != null && modelIdStr != null) {

            List<Map<String, Object>> maps = (List<Map<String, Object>>) ObjectSerialUtil.deSerializedBytes(data.toString());
            if (CollectionUtils.isNotEmpty(maps)) {
                ReportWorkBenchUtil.updateEntryEntity(maps, getView(), LongUtil.toLong(modelIdStr), "treeentryentity");
            }
        }
        Object actionId = this.getFormCustomParam("actionId");
        if (actionId != null) {
            hideControl(actionId.toString());
        }
        Object tips = this.getFormCustomParam("tips");
        if (tips != null) {
            this.getModel().setValue(TIPNOTIFICATION, tips);
        }
    }

    @Override
    public long getModelId() {
        // The model id comes from the same modelid custom parameter that afterCreateNewData uses
        // to fill the tree.
        return LongUtil.toLong(this.getFormCustomParam("modelid"));
    }

    /**
     * 隐藏工具栏控件
     **/
    private void hideControl(String actionId) {

        // 隐藏控件
        Set<String> cols = new HashSet<>(16);

        // Each batch action hides the panels and columns it does not use. For example,
        // btn_bat_mergesum keeps checkmerge visible, which collectSelectMap reads, and hides
        // chkresult and datacollectstatus. Any unlisted action hides checkmerge, flexpanelap,
        // datacollectstatus and chkresult.
        switch (actionId) {
            // 批量勾稽
            case "btn_bat_checkupchk":
                cols.add("flexpanelap2");
                cols.add("flexpanelap");
                cols.add("datacollectstatus");
                break;
            // 批量采集
            case "btn_bat_datacollect":
                cols.add("flexpanelap");
                cols.add("chkresult");
                cols.add("checkmerge");
                break;
            // 批量合并
            case "btn_bat_mergesum":
                cols.add("flexpanelap");
                cols.add("chkresult");
                cols.add("datacollectstatus");
                break;
            // 批量版本化
            case "btn_batch_saveversion":
                cols.add("chkresult");
                cols.add("datacollectstatus");
                cols.add("checkmerge");
                break;
            // 默认还原
            default:
                cols.add("checkmerge");
                cols.add("flexpanelap");
                cols.add("datacollectstatus");
                cols.add("chkresult");
        }

        this.getView().setVisible(false, cols.toArray(new String[0]));

    }

}
