/*
 * Provides static helpers for the report workbench. updateEntryEntity replaces all rows of an
 * entry grid with one row per map and writes only the fields the grid shows. getReportTMapsFromTab
 * turns the workbench tabs into status rows: it reads the status of every distinct report with one
 * query of bcm_reportentity, then filters and formats the tabs in their own order.
 */
package kd.fi.bcm.formplugin.report.workBench.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.enums.ReportStatusEnum;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.formplugin.report.multi.ReportTabInfo;

import org.apache.commons.collections.CollectionUtils;

/**
 * 报表工作台工具类
 */
public class ReportWorkBenchUtil {

    /** 状态分组页签初始化（ReportStatusTabsController 组装页签时）。 */
    public static final String INITCUSTOMSTATUSTABS = "initcustomstatustabs";
    /** 页签行中报表状态编码（A 未编制、B 编制中……）的标识。 */
    public static final String CUSTOMSTATUS = "customstatus";

    private ReportWorkBenchUtil() {
    }

    /**
     * 用报表行数据重建分录：先清空分录，每个 map 一行，map 中分录有的字段写入该行。
     *
     * @param pairs   报表行（字段标识 -> 值）
     * @param view    界面
     * @param modelId 体系
     * @param entryKey 分录标识
     */
    public static void updateEntryEntity(List<Map<String, Object>> pairs, IFormView view, long modelId, String entryKey) {
        IDataModel model = view.getModel();
        // The entry is cleared first, so a null or empty list leaves it empty, and the grid is
        // still refreshed below.
        model.deleteEntryData(entryKey);
        if (CollectionUtils.isNotEmpty(pairs)) {
            // When the control under entryKey is not an EntryGrid, the set is empty and every key
            // of every map is then written.
            Set<String> fields = getEntryFields(view, entryKey);
            model.beginInit();
            // Creates all rows at once; rows[i] is the new row for pairs.get(i). For example,
            // three maps give three rows.
            int[] rows = model.batchCreateNewEntryRow(entryKey, pairs.size());
            for (int i = 0; i < rows.length; i++) {
                for (Map.Entry<String, Object> value : pairs.get(i).entrySet()) {
                    // Skips keys the grid does not show. With grid fields {tabkey}, the map
                    // {tabkey, x} writes only tabkey.
                    if (fields.isEmpty() || fields.contains(value.getKey())) {
                        model.setValue(value.getKey(), value.getValue(), rows[i]);
                    }
                }
            }
            model.endInit();
        }
        // Refreshes the grid even when no rows were added.
        view.updateView(entryKey);
    }

    /** 分录的字段标识（分录控件上的字段控件）。 */
    private static Set<String> getEntryFields(IFormView view, String entryKey) {
        Set<String> fields = new HashSet<>(16);
        Control control = view.getControl(entryKey);
        if (control instanceof EntryGrid) {
            for (Control field : ((EntryGrid) control).getControls()) {
                fields.add(field.getKey());
            }
        }
        return fields;
    }

    /**
     * 页签对应报表的状态行：每个状态在 statuses 中的页签一行（tabkey、template 页签名、reportstatus 状态名、
     * customstatus 状态编码）。报表状态取自报表（bcm_reportentity）；没有报表的页签为未编制，
     * withoutReport 为 false 时不列出。scene 为调用场景（如 INITCUSTOMSTATUSTABS）。
     */
    public static List<Map<String, String>> getReportTMapsFromTab(List<ReportTabInfo> tabs, List<ReportStatusEnum> statuses,
            String scene, boolean withoutReport) {
        List<Map<String, String>> rows = new ArrayList<>(16);
        // A null or empty tab list returns an empty list without querying.
        if (CollectionUtils.isEmpty(tabs)) {
            return rows;
        }
        // The set removes repeated report ids, so a report shared by several tabs is queried once.
        Set<Long> reportIds = new HashSet<>(16);
        for (ReportTabInfo tab : tabs) {
            if (tab.getReportId() != null) {
                reportIds.add(LongUtil.toLong(tab.getReportId()));
            }
        }
        Map<Long, String> reportStatus = new HashMap<>(16);
        // The query is skipped when no tab has a report.
        if (!reportIds.isEmpty()) {
            for (DynamicObject report : QueryServiceHelper.query("bcm_reportentity", "id,reportstatus",
                    new QFilter[]{new QFilter("id", "in", reportIds)})) {
                reportStatus.put(report.getLong("id"), report.getString("reportstatus"));
            }
        }
        for (ReportTabInfo tab : tabs) {
            // Tabs without a report are dropped unless withoutReport is true.
            if (tab.getReportId() == null && !withoutReport) {
                continue;
            }
            String code = tab.getReportId() == null ? null : reportStatus.get(LongUtil.toLong(tab.getReportId()));
            // A tab whose report id matched no row also has a null code and so counts as UNWEAVE
            // (not yet compiled).
            ReportStatusEnum status = code == null ? ReportStatusEnum.UNWEAVE : ReportStatusEnum.getStatusEnumBy(code);
            // A null statuses list keeps every status. With [UNWEAVE] and withoutReport false,
            // only tabs that have a report id and are unweaved are kept.
            if (statuses != null && !statuses.contains(status)) {
                continue;
            }
            Map<String, String> row = new HashMap<>(8);
            // Each row holds the tab key, the tab name under "template", the status text and the
            // status code.
            row.put("tabkey", tab.getTabKey());
            row.put("template", tab.getTabName());
            row.put("reportstatus", status.text());
            row.put(CUSTOMSTATUS, status.status());
            rows.add(row);
        }
        return rows;
    }
}
