/*
 * Supplies the column definitions for exporting adjustment documents. Each method builds a fresh
 * ordered map from field key to a pair of localized column label and a flag, which is true for
 * every entry shown. getBaseFields covers header columns and getAmountFields covers amount
 * columns; the constants give several of those keys plus dotted variants.
 */
package kd.fi.bcm.business.adjust.model.export;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.fi.bcm.common.Pair;

public class AdjustExportConstant {

    public static final String DEBIT_CREDIT = "debit-credit";

    //导出的字段名
    public static final String CVTBEFORE = "cvtbefore";

    public static final String NAME = "name";

    public static final String BELONGORG = "belongorg";

    public static final String BELONGORG_NUMBER = "belongorg.number";
    public static final String BELONGORG_NAME = "belongorg.name";

    public static final String PERMISSION_NUMBER = "permission.number";

    public static final String TEMPLATECATALOG_NAME = "templatecatalog.name";

    public static final String MULTIPLECURRENCY = "multiplecurrency";

    public static final String CVTBEFORECURRENCY_NAME = "cvtbeforecurrency.name";

    /**
     * Twelve entries are put in display order, and the LinkedHashMap keeps that order on
     * iteration; the initial capacity of 12 matches the count. Labels are resolved through
     * ResManager.loadKDString by resource key, with the Chinese text as default, on every call, so
     * a new map and new labels come back each time.
     */
    public static Map<String, Pair<String, Boolean>> getBaseFields(){
        Map<String, Pair<String, Boolean>> baseFields = new LinkedHashMap<>(12);
        // The number, bussnesstype, journaltype, balancetype, linkcreatetype and description keys
        // are literals with no matching constant here.
        baseFields.put("number", Pair.onePair(
                ResManager.loadKDString("单据编号", "AdjustBatchExportPlugin_4", "fi-bcm-formplugin", new Object[0]),true));
        baseFields.put(NAME, Pair.onePair(
                ResManager.loadKDString("名称", "AdjustBatchExportPlugin_5", "fi-bcm-formplugin", new Object[0]),true));
        // The map uses the bare BELONGORG key; BELONGORG_NUMBER and BELONGORG_NAME are separate
        // constants not placed in either map.
        baseFields.put(BELONGORG, Pair.onePair(
                ResManager.loadKDString("所属组织", "AdjustBatchExportPlugin_6", "fi-bcm-formplugin", new Object[0]),true));
        baseFields.put("bussnesstype", Pair.onePair(
                ResManager.loadKDString("业务类型", "AdjustBatchExportPlugin_7", "fi-bcm-formplugin", new Object[0]),true));
        // Unlike the bare keys around it, this entry uses the dotted permission.number key.
        baseFields.put(PERMISSION_NUMBER, Pair.onePair(
                ResManager.loadKDString("权限类", "AdjustBatchExportPlugin_8", "fi-bcm-formplugin", new Object[0]),true));
        baseFields.put("journaltype", Pair.onePair(
                ResManager.loadKDString("分录类型", "AdjustBatchExportPlugin_9", "fi-bcm-formplugin", new Object[0]),true));
        baseFields.put("balancetype", Pair.onePair(
                ResManager.loadKDString("平衡类型", "AdjustBatchExportPlugin_10", "fi-bcm-formplugin", new Object[0]),true));
        baseFields.put("linkcreatetype", Pair.onePair(
                ResManager.loadKDString("联动生成方式", "AdjustBatchExportPlugin_11", "fi-bcm-formplugin", new Object[0]),true));
        baseFields.put(TEMPLATECATALOG_NAME, Pair.onePair(
                ResManager.loadKDString("分类", "AdjustBatchExportPlugin_12", "fi-bcm-formplugin", new Object[0]),true));
        baseFields.put("description", Pair.onePair(
                ResManager.loadKDString("说明", "AdjustBatchExportPlugin_13", "fi-bcm-formplugin", new Object[0]),true));
        baseFields.put(MULTIPLECURRENCY, Pair.onePair(
                ResManager.loadKDString("是否多币别", "AdjustBatchExportPlugin_14", "fi-bcm-formplugin", new Object[0]),true));
        baseFields.put(CVTBEFORECURRENCY_NAME, Pair.onePair(
                ResManager.loadKDString("输入币", "AdjustBatchExportPlugin_15", "fi-bcm-formplugin", new Object[0]),true));
        return baseFields;
    }

    /**
     * Four amount columns, in the order direction, amount, pre-conversion amount and rate;
     * capacity 4 matches the count, and a fresh map is built per call so a caller may change it.
     */
    public static Map<String, Pair<String, Boolean>> getAmountFields(){
        Map<String, Pair<String, Boolean>> amountFields = new LinkedHashMap<>(4);
        amountFields.put(DEBIT_CREDIT, Pair.onePair(
                ResManager.loadKDString("借贷", "AdjustBatchExportPlugin_16", "fi-bcm-formplugin", new Object[0]),true));
        amountFields.put("summoney", Pair.onePair(
                ResManager.loadKDString("金额", "AdjustBatchExportPlugin_17", "fi-bcm-formplugin", new Object[0]),true));
        amountFields.put(CVTBEFORE, Pair.onePair(
                ResManager.loadKDString("折算前", "AdjustBatchExportPlugin_18", "fi-bcm-formplugin", new Object[0]),true));
        amountFields.put("rate", Pair.onePair(
                ResManager.loadKDString("汇率", "AdjustBatchExportPlugin_19", "fi-bcm-formplugin", new Object[0]),true));
        return amountFields;
    }
}
