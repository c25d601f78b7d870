/*
 * Builds localized, readable audit messages for changes to static and dynamic shareholding ratios,
 * period copies and recalculations, holds them in memory, and writes them out as log records in
 * one save. Callers create an instance through one of the two factories, call the log or collect
 * methods once per changed row or operation, then call saveLogs with the operation kind. Every
 * message goes through put2LogCache into the shared logs map, keyed first by organisation id, then
 * by relation or change type number, then by operation kind. saveLogs turns each organisation's
 * messages into one bcm_invrelationlog record, so nothing is persisted until it is called.
 */
package kd.fi.bcm.business.invest.relation;

import com.google.common.collect.HashMultimap;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.StringJoiner;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.invest.helper.InvRelationTypeHelper;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.MultiLangEnumBridge;
import kd.fi.bcm.common.enums.invest.InvCopyModuleEnum;
import kd.fi.bcm.common.enums.invest.InvRelaTypeEnum;

public class InvRelationLogService {
    /**
     * Operation kinds serve as keys of both changeTypeMap and the innermost multimap. saveLogs
     * walks keys downward from changeTypeMap.size() + 1, so these must stay the consecutive values
     * 1 to 4 for every kind to be written.
     */
    private static final int NEW_ADD = 1;
    private static final int MODIFY = 2;
    private static final int DELETE = 3;
    private static final int OTHER_OP = 4;

    /**
     * Maps a relation type number to the label of the ratio field shown in static messages. Only
     * logWithStaticChange fills it, and types not found here fall back to a generic ratio label.
     */
    private final Map<String, String> rowNameMap;
    /**
     * Localized verb for each operation kind, filled in the constructor for all four kinds.
     */
    private final Map<Integer, String> changeTypeMap;
    /**
     * Maps a relation type number to its localized name, used as the type name part of static
     * messages. It stays empty for instances from logWithoutStaticChange, where the lookup returns
     * null.
     */
    private final Map<String, String> number2NameMap;

    /**
     * Pending messages: organisation id, then relation or change type number, then operation kind
     * to a set of message texts. Because it is a HashMultimap, an identical message added twice
     * under the same keys is kept once.
     */
    private final Map<Long, Map<String, HashMultimap<Integer, String>>> logs;
    /**
     * Supplies the model, scenario, year, period and base merge organisation, used for member
     * lookups, as the default organisation and in the saved record.
     */
    private final InvRelationLogContext ctx;

    /**
     * Creates an instance ready for static ratio logging. The indirect and multi types share one
     * label and the min and same-level types share another. The names of all static relation types
     * of the context's model are loaded into number2NameMap.
     */
    public static InvRelationLogService logWithStaticChange(InvRelationLogContext ctx) {
        InvRelationLogService invRelationLogService = new InvRelationLogService(ctx);
        invRelationLogService.rowNameMap.put(InvRelaTypeEnum.INDirectRelaType.getType(), ResManager.loadKDString("确认等效持股比例", "InvRelationLogService_1", "fi-bcm-business",new Object[0]));
        invRelationLogService.rowNameMap.put(InvRelaTypeEnum.DirectRelaType.getType(),ResManager.loadKDString("确认直接持股比例", "InvRelationLogService_2", "fi-bcm-business",new Object[0]));
        invRelationLogService.rowNameMap.put(InvRelaTypeEnum.MultiRelaType.getType(), ResManager.loadKDString("确认等效持股比例", "InvRelationLogService_1", "fi-bcm-business",new Object[0]));
        invRelationLogService.rowNameMap.put(InvRelaTypeEnum.MinRelaType.getType(), ResManager.loadKDString("联合持股比例", "InvRelationLogService_3", "fi-bcm-business",new Object[0]));
        invRelationLogService.rowNameMap.put(InvRelaTypeEnum.SameLevelRelaType.getType(), ResManager.loadKDString("联合持股比例", "InvRelationLogService_3", "fi-bcm-business",new Object[0]));

        // The callback receives each static relation type; if a number repeats, the last name seen
        // is kept.
        InvRelationTypeHelper.consumeStaticRelationsType(ctx.getModelId(), (number, name, isUse) -> {
            String s = invRelationLogService.number2NameMap.put(number, name.getLocaleValue());
        });
        return invRelationLogService;
    }

    /**
     * Creates an instance without the static type labels and names, which is enough for dynamic
     * rows, copy and recalculation messages.
     */
    public static InvRelationLogService logWithoutStaticChange(InvRelationLogContext ctx) {
        return new InvRelationLogService(ctx);
    }

    /**
     * Only the factories call this. It sets up empty buffers and the four operation verbs shared
     * by all message kinds.
     */
    private InvRelationLogService(InvRelationLogContext ctx) {
        this.ctx = ctx;
        this.logs = new HashMap<>(16);
        this.rowNameMap = new HashMap<>(16);
        this.changeTypeMap = new HashMap<>(16);
        this.number2NameMap = new HashMap<>(16);

        this.changeTypeMap.put(NEW_ADD, ResManager.loadKDString("新增", "InvRelationLogService_4", "fi-bcm-business",new Object[0]));
        this.changeTypeMap.put(MODIFY, ResManager.loadKDString("修改", "InvRelationLogService_5", "fi-bcm-business",new Object[0]));
        this.changeTypeMap.put(DELETE, ResManager.loadKDString("删除", "InvRelationLogService_6", "fi-bcm-business",new Object[0]));
        this.changeTypeMap.put(OTHER_OP, ResManager.loadKDString("其他记录范围的操作", "InvRelationLogService_7", "fi-bcm-business",new Object[0]));
    }

    /**
     * Logs one newly added dynamic ratio row under the organisation of its merge field and its
     * change type number. Shareholder and investee numbers come from the ...100 fields when the
     * row type has them.
     */
    public void logDynamicAddNew(DynamicObject dy, DynamicObject changeTypeDy) {
        String shareholderNumber = getShareNumber(dy);
        String investedCompanyNumber = getCompanyNumber(dy);
        String changeTypeName = getChangeTypeName(changeTypeDy);
        String changeTypeNumber = changeTypeDy.getString("number");
        // stripTrailingZeros plus toPlainString gives compact text with no exponent: 30.5000
        // becomes "30.5", and 100.00 becomes "100" rather than "1E+2".
        BigDecimal confirmScale = dy.getBigDecimal("confirmopenscale").stripTrailingZeros();
        BigDecimal confirmChangeScale = dy.getBigDecimal("confirmchangescale").stripTrailingZeros();

        // The text is: verb, dynamic label, type number-type name, shareholder->investee, then the
        // opening ratio label and value with %, then the change ratio label and value with %.
        String newAdd = String.format("%1$s %2$s %3$s-%4$s %5$s->%6$s %7$s%8$s%% %9$s%10$s%%",
                changeTypeMap.get(NEW_ADD), ResManager.loadKDString("动态股比", "InvRelationLogService_8", "fi-bcm-business",new Object[0]),
                changeTypeNumber, changeTypeName,
                shareholderNumber, investedCompanyNumber,
                ResManager.loadKDString("确认期初持股比例为", "InvRelationLogService_9", "fi-bcm-business",new Object[0]), confirmScale.toPlainString(),
                ResManager.loadKDString("确认变动持股比例", "InvRelationLogService_10", "fi-bcm-business",new Object[0]), confirmChangeScale.toPlainString());
        long unitOrgId = getUnitOrgNumber(dy, "merge");
        put2LogCache(unitOrgId, changeTypeNumber, NEW_ADD, newAdd);
    }

    /**
     * Compares a dynamic row after editing (dy) with its state before editing (dyOld) and logs
     * either a delete/add pair or a single modify. If nothing relevant changed, nothing is logged.
     */
    public void logDynamicModify(
            // 修改后数据
            DynamicObject dy, DynamicObject dyOld, DynamicObject changeTypeDy) {
        // 修改后
        String shareholderNumber = getShareNumber(dy);
        String investedCompanyNumber = getCompanyNumber(dy);
        String changeTypeNumber = changeTypeDy.getString("number");
        String changeTypeName = getChangeTypeName(changeTypeDy);
        BigDecimal confirmScale = dy.getBigDecimal("confirmopenscale").stripTrailingZeros();
        BigDecimal confirmChangeScale = dy.getBigDecimal("confirmchangescale").stripTrailingZeros();
        // 修改前
        String shareholderNumberOld = dyOld.getString("shareholder.number");
        String investedCompanyNumberOld = dyOld.getString("investeecompany.number");
        String changeTypeNumberOld = dyOld.getString("invchangetype.number");
        // If the old change type name is absent, it becomes an empty string so formatting still
        // succeeds.
        String changeTypeNameOld = Optional.ofNullable(dyOld.getLocaleString("invchangetype.name"))
                .map(ILocaleString::getLocaleValue)
                .orElseGet(() -> "");
        BigDecimal confirmScaleOld = dyOld.getBigDecimal("confirmopenscale").stripTrailingZeros();
        BigDecimal confirmChangeScaleOld = dyOld.getBigDecimal("confirmchangescale").stripTrailingZeros();
        // A different shareholder, investee or change type makes it a different row. It is
        // therefore logged as a delete of the old row plus an add of the new one, not as a modify.
        if (!StringUtils.equals(shareholderNumber, shareholderNumberOld) ||
                !StringUtils.equals(investedCompanyNumber, investedCompanyNumberOld) ||
                !StringUtils.equals(changeTypeNumber, changeTypeNumberOld)) {
            String delete = String.format("%1$s %2$s %3$s-%4$s %5$s->%6$s %7$s%8$s%% %9$s%10$s%%",
                    changeTypeMap.get(DELETE), ResManager.loadKDString("动态股比", "InvRelationLogService_8", "fi-bcm-business",new Object[0]),
                    changeTypeNumberOld, changeTypeNameOld,
                    shareholderNumberOld, investedCompanyNumberOld,
                    ResManager.loadKDString("确认期初持股比例为", "InvRelationLogService_9", "fi-bcm-business",new Object[0]), confirmScaleOld.toPlainString(),
                    ResManager.loadKDString("确认变动持股比例", "InvRelationLogService_10", "fi-bcm-business",new Object[0]), confirmChangeScaleOld.toPlainString());
            // Both halves use the organisation of the edited row, so the delete and the add land
            // in the same organisation's record, grouped under the old and the new change type
            // numbers.
            long unitOrgId = getUnitOrgNumber(dy, "merge");
            put2LogCache(unitOrgId, changeTypeNumberOld, DELETE, delete);

            String newAdd = String.format("%1$s %2$s %3$s-%4$s %5$s->%6$s %7$s%8$s%% %9$s%10$s%%",
                    changeTypeMap.get(NEW_ADD), ResManager.loadKDString("动态股比", "InvRelationLogService_8", "fi-bcm-business",new Object[0]),
                    changeTypeNumber, changeTypeName,
                    shareholderNumber, investedCompanyNumber,
                    ResManager.loadKDString("确认期初持股比例为", "InvRelationLogService_9", "fi-bcm-business",new Object[0]), confirmScale.toPlainString(),
                    ResManager.loadKDString("确认变动持股比例", "InvRelationLogService_10", "fi-bcm-business",new Object[0]), confirmChangeScale.toPlainString());
            put2LogCache(unitOrgId, changeTypeNumber, NEW_ADD, newAdd);
            return;
        }
        // 确认期初 or 确认变动持股比例发生了变化
        if (confirmScaleOld.compareTo(confirmScale) != 0 || confirmChangeScale.compareTo(confirmChangeScaleOld) != 0) {
            String modify = String.format("%1$s %2$s %3$s-%4$s %5$s->%6$s %7$s%8$s%% %9$s%10$s%%",
                    changeTypeMap.get(MODIFY), ResManager.loadKDString("动态股比", "InvRelationLogService_8", "fi-bcm-business",new Object[0]),
                    changeTypeNumber, changeTypeName,
                    shareholderNumber, investedCompanyNumber,
                    ResManager.loadKDString("确认期初持股比例为", "InvRelationLogService_9", "fi-bcm-business",new Object[0]), confirmScale.toPlainString(),
                    ResManager.loadKDString("确认变动持股比例", "InvRelationLogService_10", "fi-bcm-business",new Object[0]), confirmChangeScale.toPlainString());
            long unitOrgId = getUnitOrgNumber(dy, "merge");
            put2LogCache(unitOrgId, changeTypeNumber, MODIFY, modify);
        }
    }

    /**
     * Logs a removed dynamic row from its own reference fields. The row must carry its change
     * type, because its localized name is read directly.
     */
    public void logDynamicDelete(DynamicObject dy) {
        String shareholderNumber = dy.getString("shareholder.number");
        String investedCompanyNumber = dy.getString("investeecompany.number");
        String changeTypeName = dy.getLocaleString("invchangetype.name").getLocaleValue();
        String changeTypeNumber = dy.getString("invchangetype.number");
        BigDecimal confirmScale = dy.getBigDecimal("confirmopenscale").stripTrailingZeros();
        BigDecimal confirmChangeScale = dy.getBigDecimal("confirmchangescale").stripTrailingZeros();

        String delete = String.format("%1$s %2$s %3$s-%4$s %5$s->%6$s %7$s%8$s%% %9$s%10$s%%",
                changeTypeMap.get(DELETE), ResManager.loadKDString("动态股比", "InvRelationLogService_8", "fi-bcm-business",new Object[0]),
                changeTypeNumber, changeTypeName,
                shareholderNumber, investedCompanyNumber,
                ResManager.loadKDString("确认期初持股比例为", "InvRelationLogService_9", "fi-bcm-business",new Object[0]), confirmScale.toPlainString(),
                ResManager.loadKDString("确认变动持股比例", "InvRelationLogService_10", "fi-bcm-business",new Object[0]), confirmChangeScale.toPlainString());
        long unitOrgId = getUnitOrgNumber(dy, "merge");
        put2LogCache(unitOrgId, changeTypeNumber, DELETE, delete);
    }

    /**
     * Logs a static ratio row after saving. dynamicObjects holds the earlier versions of the same
     * entry and only the first is compared; an empty list means the row is new.
     */
    public void collectStaticChange(
            // 修改后
            DynamicObject dy,
            // 修改前，相同分录行数据
            List<DynamicObject> dynamicObjects) {
        // 修改后
        String shareholderNumber = getShareholderNumber(dy);
        String investedCompanyNumber = getInvestedCompanyNumber(dy);
        // Static rows use confirmscale and are grouped under their relation type number and the
        // organisation in their orgunit field.
        BigDecimal confirmScale = dy.getBigDecimal("confirmscale").stripTrailingZeros();
        String relationType = dy.getString("invrelatype");

        String name = number2NameMap.get(relationType);
        // For example, a direct relation type gets the direct-ratio label. A type missing from
        // rowNameMap, or any type on an instance built by logWithoutStaticChange, gets the generic
        // ratio label.
        String propName = rowNameMap.getOrDefault(relationType, ResManager.loadKDString("持股比例", "InvRelationLogService_11", "fi-bcm-business",new Object[0]));

        // 新增静态股比
        if (dynamicObjects.isEmpty()) {
            // Unlike the dynamic template, this template is itself loaded as a localized resource,
            // so translations can reorder or reword the text around the eight arguments.
            String newAdd = String.format(ResManager.loadKDString("%1$s %2$s %3$s-%4$s %5$s->%6$s %7$s 为%8$s%%", "InvRelationLogService_12", "fi-bcm-business",new Object[0]),
                    changeTypeMap.get(NEW_ADD), ResManager.loadKDString("静态股比", "InvRelationLogService_13", "fi-bcm-business",new Object[0]), relationType, name,
                    shareholderNumber, investedCompanyNumber,
                    propName, confirmScale.toPlainString());
            long unitOrgId = getUnitOrgNumber(dy, "orgunit");
            put2LogCache(unitOrgId, relationType, NEW_ADD, newAdd);
        }
        // 修改静态股比
        else {
            DynamicObject dynamicObject = dynamicObjects.get(0);
            String shareholderNumberOld = dynamicObject.getString("shareholder.number");
            String investedCompanyNumberOld = dynamicObject.getString("investeecompany.number");
            BigDecimal confirmScaleOld = dynamicObject.getBigDecimal("confirmscale").stripTrailingZeros();

            // A new shareholder or investee is logged as a delete of the old pair plus an add of
            // the new one. The relation type and its name come from the new row for both messages.
            if (!StringUtils.equals(shareholderNumber, shareholderNumberOld) ||
                    !StringUtils.equals(investedCompanyNumber, investedCompanyNumberOld)) {
                long unitOrgId = getUnitOrgNumber(dy, "orgunit");
                String delete = String.format(ResManager.loadKDString("%1$s %2$s %3$s-%4$s %5$s->%6$s %7$s 为%8$s%%", "InvRelationLogService_12", "fi-bcm-business",new Object[0]),
                        changeTypeMap.get(DELETE), ResManager.loadKDString("静态股比", "InvRelationLogService_13", "fi-bcm-business",new Object[0]), relationType, name,
                        shareholderNumberOld, investedCompanyNumberOld,
                        propName, confirmScaleOld.toPlainString());
                put2LogCache(unitOrgId, relationType, DELETE, delete);

                String newAdd = String.format(ResManager.loadKDString("%1$s %2$s %3$s-%4$s %5$s->%6$s %7$s 为%8$s%%", "InvRelationLogService_12", "fi-bcm-business",new Object[0]),
                        changeTypeMap.get(NEW_ADD), ResManager.loadKDString("静态股比", "InvRelationLogService_13", "fi-bcm-business",new Object[0]), relationType, name,
                        shareholderNumber, investedCompanyNumber,
                        propName, confirmScale.toPlainString());
                put2LogCache(unitOrgId, relationType, NEW_ADD, newAdd);
            } else if (confirmScaleOld.compareTo(confirmScale) != 0) {
                String modify = String.format(ResManager.loadKDString("%1$s %2$s %3$s-%4$s %5$s->%6$s %7$s 为%8$s%%", "InvRelationLogService_12", "fi-bcm-business",new Object[0]),
                        changeTypeMap.get(MODIFY), ResManager.loadKDString("静态股比", "InvRelationLogService_13", "fi-bcm-business",new Object[0]), relationType, name,
                        shareholderNumber, investedCompanyNumber,
                        propName, confirmScale.toPlainString());
                long unitOrgId = getUnitOrgNumber(dy, "orgunit");
                put2LogCache(unitOrgId, relationType, MODIFY, modify);
            }
        }
    }

    /**
     * Logs a deleted static row, using the same template and grouping as collectStaticChange.
     */
    public void collectStaticDelete(DynamicObject dy) {
        String shareholderNumber = getShareholderNumber(dy);
        String investedCompanyNumber = getInvestedCompanyNumber(dy);
        BigDecimal confirmScale = dy.getBigDecimal("confirmscale").stripTrailingZeros();
        String relationType = dy.getString("invrelatype");
        long unitOrgId = getUnitOrgNumber(dy, "orgunit");

        String name = number2NameMap.get(relationType);
        String propName = rowNameMap.getOrDefault(relationType, ResManager.loadKDString("持股比例", "InvRelationLogService_11", "fi-bcm-business",new Object[0]));

        // 删除静态股比
        String delete = String.format(ResManager.loadKDString("%1$s %2$s %3$s-%4$s %5$s->%6$s %7$s 为%8$s%%", "InvRelationLogService_12", "fi-bcm-business",new Object[0]),
                changeTypeMap.get(DELETE), ResManager.loadKDString("静态股比", "InvRelationLogService_13", "fi-bcm-business",new Object[0]), relationType, name,
                shareholderNumber, investedCompanyNumber,
                propName, confirmScale.toPlainString());
        put2LogCache(unitOrgId, relationType, DELETE, delete);
    }

    /**
     * Records one summary message for a period copy. config must hold Long values for sceneId,
     * yearId and periodId, a copyway code, and Boolean flags mergenode, mergestruct, investref and
     * dynamictype. The all-structure flag may be absent, in which case it counts as off.
     */
    public void logCopy(Map<String, Object> config) {
        long srcSceneId = (long) config.get("sceneId");
        long srcYearId = (long) config.get("yearId");
        long srcPeriodId = (long) config.get("periodId");
        String copyWay = (String) config.get("copyway");

        // Copy way codes "1" to "3" map to their scope labels; any other code is formatted as
        // null.
        Map<String, String> copyWayMap = new HashMap<>(16);
        copyWayMap.put("1", ResManager.loadKDString("仅当前合并节点", "InvRelationLogService_14", "fi-bcm-business",new Object[0]));
        copyWayMap.put("2", ResManager.loadKDString("当前合并节点及所有下级", "InvRelationLogService_15", "fi-bcm-business",new Object[0]));
        copyWayMap.put("3", ResManager.loadKDString("Entity及所有下级", "InvRelationLogService_16", "fi-bcm-business",new Object[0]));

        boolean mergeNode = (boolean) config.get("mergenode");
        boolean mergeStruct = (boolean) config.get("mergestruct");
        // 全量架构信息 是否复制
        boolean copyAllStruct = config.get(InvCopyModuleEnum.COPY_ALL_STRUCT.type()) == null ? false : (boolean) config.get(InvCopyModuleEnum.COPY_ALL_STRUCT.type());
        // Each joiner collects the chosen parts separated by ";" and formats as an empty string
        // when nothing was chosen.
        StringJoiner includeMerge = new StringJoiner(";");
        if (mergeNode) {
            includeMerge.add(ResManager.loadKDString("合并节点信息", "InvRelationLogService_17", "fi-bcm-business",new Object[0]));
        }
        StringJoiner includeStruct = new StringJoiner(";");
        if (mergeStruct) {
            includeStruct.add(ResManager.loadKDString("有效架构信息", "InvRelationLogService_18", "fi-bcm-business",new Object[0]));
        }
        // 全量架构信息 日志增加
        if (copyAllStruct) {
            includeStruct.add(ResManager.loadKDString("全量架构信息", "InvRelationLogService_19", "fi-bcm-business",new Object[0]));
        }
        boolean investRef = (boolean) config.get("investref");
        boolean dynamicType = (boolean) config.get("dynamictype");

        StringJoiner includeRelaType = new StringJoiner(";");
        if (investRef) {
            includeRelaType.add(ResManager.loadKDString("静态股比信息", "InvRelationLogService_20", "fi-bcm-business",new Object[0]));
        }
        if (dynamicType) {
            includeRelaType.add(ResManager.loadKDString("动态股比信息", "InvRelationLogService_21", "fi-bcm-business",new Object[0]));
        }

        // The source scenario, year and period ids are turned into member numbers within the
        // context's model for the message.
        String srcSceneNumber = MemberReader.findScenaMemberById(ctx.getModelId(), srcSceneId).getNumber();
        String srcYearNumber = MemberReader.findFyMemberById(ctx.getModelId(), srcYearId).getNumber();
        String srcPeriodNumber = MemberReader.findPeriodMemberById(ctx.getModelId(), srcPeriodId).getNumber();

        String msg = ResManager.loadKDString("数据来源：%1$s情景 %2$s财年 %3$s期间;" +
                "合并节点：%4$s;" +
                "合并架构:%5$s;" +
                "持股比例：%6$s;" +
                "生效范围：%7$s;" +
                "合并节点：%4$s;" +
                "合并架构:%5$s;" +
                "持股比例：%6$s;" +
                "生效范围：%7$s", "InvRelationLogService_22", "fi-bcm-business",new Object[0]);
        // A copy summary is not tied to a row, so it goes under the base merge organisation with
        // the fixed type key "D" and the other-operation kind. saveLogs writes that kind before
        // deletes, modifies and adds.
        put2LogCache(ctx.getBaseMergeOrgId(), "D", OTHER_OP,
                String.format(msg, srcSceneNumber,
                        srcYearNumber, srcPeriodNumber,
                        includeMerge, includeStruct, includeRelaType, copyWayMap.get(copyWay)));
    }

    /**
     * Records one summary message for a recalculation: which ratio kinds were recalculated, the
     * method, the range, and whether rules were run.
     */
    public void logReCalculate(boolean isCalcStaticStock, boolean isCalcDynamicStock,
                               int calcType, int calcRange, boolean supportRuleExc) {
        StringJoiner includeRelaType = new StringJoiner(";");
        if (isCalcStaticStock) {
            includeRelaType.add(ResManager.loadKDString("静态股比", "InvRelationLogService_13", "fi-bcm-business",new Object[0]));
        }
        if (isCalcDynamicStock) {
            includeRelaType.add(ResManager.loadKDString("动态股比", "InvRelationLogService_8", "fi-bcm-business",new Object[0]));
        }
        // One lookup serves both arguments. Codes 1 and 2 name recalculation methods and codes 3
        // and 4 name ranges, so calcType and calcRange need those codes to get a label; other
        // values are formatted as null.
        Map<Integer, String> map = new HashMap<>(16);
        map.put(1, ResManager.loadKDString("全部重算", "InvRelationLogService_23", "fi-bcm-business",new Object[0]));
        map.put(2, ResManager.loadKDString("保留手动修改", "InvRelationLogService_24", "fi-bcm-business",new Object[0]));
        map.put(3, ResManager.loadKDString("当前合并节点及其所有下级", "InvRelationLogService_25", "fi-bcm-business",new Object[0]));
        map.put(4, ResManager.loadKDString("仅当前合并节点", "InvRelationLogService_14", "fi-bcm-business",new Object[0]));

        String msg = ResManager.loadKDString("重算内容：%1$s;重算方式：%2$s;重算范围：%3$s;是否执行规则：%4$s", "InvRelationLogService_26", "fi-bcm-business",new Object[0]);
        put2LogCache(ctx.getBaseMergeOrgId(), "D", OTHER_OP,
                String.format(msg, includeRelaType, map.get(calcType), map.get(calcRange),
                        supportRuleExc ? ResManager.loadKDString("是", "InvRelationLogService_27", "fi-bcm-business",new Object[0]) : ResManager.loadKDString("否", "InvRelationLogService_28", "fi-bcm-business",new Object[0])));
    }

    /**
     * Writes everything held as one record per organisation, tagged with logType's code, in a
     * single save call; with nothing held, no save is made. The buffer is left as it is
     * afterwards, so calling this again writes the same messages again.
     */
    public void saveLogs(OperationEnum logType) {
        if (logs.isEmpty()) {
            return;
        }
        List<DynamicObject> list = new ArrayList<>(16);

        // The user and time are read once, so every record from this call shares the same creator
        // and creation time.
        final long currUserId = RequestContext.get().getCurrUserId();
        Date now = TimeServiceHelper.now();
        logs.forEach((mergeId, typeMap) -> {
            if (typeMap.isEmpty()) {
                return;
            }
            StringJoiner stringJoiner = new StringJoiner("\n");

            DynamicObject dy = new DynamicObject(EntityMetadataCache.getDataEntityType("bcm_invrelationlog"));
            dy.set("model", ctx.getModelId());
            dy.set("scenario", ctx.getScenarioId());
            dy.set("year", ctx.getFyId());
            dy.set("period", ctx.getPeriodId());
            // The organisation id is resolved to an entity member within the model before its id
            // is stored.
            dy.set("orgunit", MemberReader.findEntityMemberById(ctx.getModelId(), mergeId).getId());
            dy.set("operation", logType.getCode());
            dy.set("creator", currUserId);
            dy.set("createtime", now);
            typeMap.forEach((relationType, map) -> {
                if (map.isEmpty()) {
                    return;
                }
                // Walks operation kinds from 5 down to 1, so within each type group other
                // operations come first, then deletes, modifies and adds. Key 5 has no entries,
                // and HashMultimap.get returns an empty set for it, as for any absent kind.
                // Messages inside one kind follow hash-set order, and type groups follow hash-map
                // order.
                for (int i = changeTypeMap.size() + 1; i > 0; i--) {
                    Set<String> strings = map.get(i);
                    if (!strings.isEmpty()) {
                        String join = String.join("\n", strings);
                        stringJoiner.add(join);
                    }
                }
            });
            dy.set("opcontent", stringJoiner);
            list.add(dy);
        });
        SaveServiceHelper.save(list.toArray(new DynamicObject[0]));
    }

    /**
     * The change type name may be loaded as a multilingual value, which is read in the current
     * locale, or as a plain string.
     */
    private String getChangeTypeName(DynamicObject changeTypeDy) {
        // 国际化
        Object name = changeTypeDy.get("name");
        if (name instanceof OrmLocaleValue) {
            return changeTypeDy.getLocaleString("name").getLocaleValue();
        }
        return changeTypeDy.getString("name");
    }

    /**
     * investeecompany may hold a loaded reference object or a raw id. For an id, the number is
     * looked up among the model's entity members.
     */
    private String getInvestedCompanyNumber(DynamicObject dy) {
        if (dy.get("investeecompany") instanceof DynamicObject) {
            return dy.getDynamicObject("investeecompany").getString("number");
        }
        return MemberReader.findEntityMemberById(ctx.getModelId(), dy.getLong("investeecompany")).getNumber();
    }

    /**
     * Works like getInvestedCompanyNumber, except that a raw shareholder id is looked up among the
     * model's bcm_icmembertree members.
     */
    private String getShareholderNumber(DynamicObject dy) {
        if (dy.get("shareholder") instanceof DynamicObject) {
            return dy.getDynamicObject("shareholder").getString("number");
        }
        return MemberReader.findMemberById(ctx.getModelId(), "bcm_icmembertree", dy.getLong("shareholder")).getNumber();
    }

    /**
     * Prefers the investeecompany100 reference when the row's entity type declares that property;
     * otherwise it uses the investeecompany field.
     */
    private String getCompanyNumber(DynamicObject dy) {
        for (IDataEntityProperty next : dy.getDataEntityType().getProperties()) {
            if (next.getName().equals("investeecompany100")) {
                return dy.getString("investeecompany100.number");
            }
        }
        return getInvestedCompanyNumber(dy);
    }

    /**
     * Returns the organisation id from the named field, which may hold a raw Long or a reference
     * object. If the row type has no such field, the context's base merge organisation is used.
     * Callers pass "merge" for dynamic rows and "orgunit" for static rows.
     */
    private long getUnitOrgNumber(DynamicObject dy, String unitOrgKey) {
        for (IDataEntityProperty next : dy.getDataEntityType().getProperties()) {
            if (next.getName().equals(unitOrgKey)) {
                Object merge = dy.get(unitOrgKey);
                if (merge instanceof Long) {
                    return (Long) merge;
                }
                return ((DynamicObject) merge).getLong("id");
            }
        }
        return ctx.getBaseMergeOrgId();
    }

    /**
     * Prefers the shareholder100 reference when the row's entity type declares that property;
     * otherwise it falls back to getShareholderNumber.
     */
    private String getShareNumber(DynamicObject dy) {
        for (IDataEntityProperty next : dy.getDataEntityType().getProperties()) {
            if (next.getName().equals("shareholder100")) {
                return dy.getString("shareholder100.number");
            }
        }
        return getShareholderNumber(dy);
    }

    /**
     * Creates the organisation and type levels on first use, then adds the message to the set for
     * its operation kind.
     */
    private void put2LogCache(long unitOrgId, String changeTypeNumber, Integer logKey, String logMsg) {
        Map<String, HashMultimap<Integer, String>> typeMap = logs.computeIfAbsent(unitOrgId, key -> new HashMap<>(16));
        HashMultimap<Integer, String> map = typeMap.computeIfAbsent(changeTypeNumber, key -> HashMultimap.create());
        map.put(logKey, logMsg);
    }

    /**
     * Operation that triggered the logging; saveLogs stores its code in the record's operation
     * field.
     */
    public enum OperationEnum {

        PAGE_SAVE(1, new MultiLangEnumBridge("页面保存", "InvRelationLogService_29", "fi-bcm-business")),
        IMPORT_STATIC(2, new MultiLangEnumBridge("导入静态股比", "InvRelationLogService_30", "fi-bcm-business")),
        IMPORT_DYNAMIC(3, new MultiLangEnumBridge("导入动态股比", "InvRelationLogService_31", "fi-bcm-business")),
        COPY(4, new MultiLangEnumBridge("期间复制", "InvRelationLogService_32", "fi-bcm-business")),
        CALCULATE(5, new MultiLangEnumBridge("股权重算", "InvRelationLogService_33", "fi-bcm-business")),
        DISPATCH_COPY(6, new MultiLangEnumBridge("智能调度期间复制", "InvRelationLogService_34", "fi-bcm-business")),
        DISPATCH_CALCULATE(7, new MultiLangEnumBridge("智能调度重算", "InvRelationLogService_35", "fi-bcm-business")),

        MS_API_COPY(8, new MultiLangEnumBridge("二开接口期间复制", "InvRelationLogService_36", "fi-bcm-business")),
        MS_API_CALCULATE(9, new MultiLangEnumBridge("二开接口股权重算", "InvRelationLogService_37", "fi-bcm-business")),

        /**
         * This entry uses code 0, outside the run of 1 to 9 used by the other entries.
         */
        MS_API_ADDRELATION(0, new MultiLangEnumBridge("二开添加股比关系", "InvRelationLogService_38", "fi-bcm-business")),
        ;

        private int code;
        private MultiLangEnumBridge desc;

        OperationEnum(int code, MultiLangEnumBridge desc) {
            this.code = code;
            this.desc = desc;
        }

        public int getCode() {
            return code;
        }

        /**
         * Resolves the description in the current language each time it is called.
         */
        public String getDesc() {
            return desc.loadKDString();
        }
    }
}
