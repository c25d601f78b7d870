/*
 * Prepares the lookups used when importing static investment relationship settings for one model,
 * year and period. collectRelation reads the existing static relations and keys each one by its
 * orgunit, shareholder, investee company and relation type joined with "&". It also records the
 * highest relaseq per relation type, loads the relation type names and then rebuilds the template
 * caches. importNewTemplate and importTemplate read those caches to turn comma-separated template
 * codes from a JSON row into config rows, which they append to the caller's collection, and they
 * return the codes and exclusion flags that could not be matched. The instance keeps this state
 * between calls, so collectRelation must run first; before it does, the caches are empty and every
 * import code is reported as unknown.
 */
package kd.fi.bcm.business.invest.invratio;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.invest.InvSheetTemplateService;
import kd.fi.bcm.business.invest.helper.InvRelationTypeHelper;
import kd.fi.bcm.business.invest.helper.InvStaticStockRatioHelper;
import kd.fi.bcm.business.invest.service.InvShareholdingValidator;
import kd.fi.bcm.business.invest.service.InvValidateHelper;
import kd.fi.bcm.business.permission.perm.PermissionService;
import kd.fi.bcm.business.permission.perm.PermissionServiceImpl;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.constant.invest.sharerela.InvStaticStockRatioConstant;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.QFBuilder;

/**
 * 设置投资关系配置之前需要做的准备工作
 */
public class InvStaticRadioService {

    private final static WatchLogger log = BcmLogFactory.getWatchLogInstance(InvStaticRadioService.class);
    private static final String FI_BCM_FORM_PLUGIN = "fi-bcm-business";
    /**
     * 模型下清单数据的number与id的映射关系
     */
    private Map<String, Long> limTempNumber2Dy = new HashMap<>(16);

    /**
     * 模版number与所属清单分组的映射
     */
    private Map<String, Long> tempNumberToGroup = new HashMap<>(16);
    /**
     * 模型中所有可用的模版表格（表头号，行号）算一个表格
     */
    private final Table<String, String, Long> sheetEntryTable = HashBasedTable.create();

    /**
     * 投资关系下的层级-投资关系类型
     */
    private Map<String, Integer> relationType2Seq = new HashMap<>(16);

    /**
     * 投资关系下的类型number - 投资关系类型 name
     */
    private Map<String, String> relationTypeNumber2Name = new HashMap<>(16);

    /**
     * Returns the field itself rather than a copy, so callers see the values from the latest
     * collectRelation call, and any change they make alters this instance's map.
     */
    public Map<String, Integer> getRelationType2Seq() {
        return relationType2Seq;
    }

    /**
     * Filled by collectRelation through the relation type callback, which maps each type number to
     * the locale value of its name; this is the same live map, not a copy.
     */
    public Map<String, String> getRelationTypeNumber2Name() {
        return relationTypeNumber2Name;
    }

    /**
     * 将条件，功能，可用的模板表属性做映射
     *
     */
    private void effectTempCanUse(long modelId, long yearId, long periodId) {
        // limTempNumber2Dy and tempNumberToGroup are replaced by newly built maps, while
        // sheetEntryTable is final and has to be emptied and refilled in place.
        QFilter[] filters = {new QFilter("model", "=", modelId)};
        DynamicObjectCollection limTempDys = QueryServiceHelper.query("bcm_invelimtemplatebase", "id,number", filters);
        // If two elimination templates share a number, the merge function keeps the id of the
        // first row returned, so later duplicates cannot be selected by import.
        limTempNumber2Dy = limTempDys.stream().collect(Collectors.toMap(dy -> dy.getString("number"), dy -> dy.getLong("id"), (v1, v2) -> v1));
        // 模型所有清单模版
        DynamicObjectCollection sheetTemp = InvSheetTemplateService.querySheetTemp(modelId, yearId, periodId);
        // Maps each template number to its group. importNewTemplate reads this map and writes 0 as
        // the group when a template number is absent.
        tempNumberToGroup = sheetTemp.stream().collect(Collectors.toMap(dy -> dy.getString("number"), dy -> dy.getLong("group"), (v1, v2) -> v1));
        // 模型所有清单模版表格
        List<Long> sheetTempIds = sheetTemp.stream().map(dy -> dy.getLong("id")).collect(Collectors.toList());
        // Only entries belonging to the templates returned for this model, year and period are
        // loaded, so table cells from other periods never exist to be matched.
        QFBuilder qfSheetEntryBuilder = new QFBuilder("sheettemplate", "in", sheetTempIds);
        String selectFields = "id,number,sheettemplate.number";
        DynamicObjectCollection sheetEntries = QueryServiceHelper.query("bcm_invsheetttplentrys", selectFields, qfSheetEntryBuilder.toArray());
        sheetEntryTable.clear();
        for (DynamicObject dy : sheetEntries) {
            long sheetEntryId = dy.getLong("id");
            String sheetEntryNumber = dy.getString("number");
            // The row key is the template number read through the sheettemplate reference, which
            // is the part before "|" in an import code; the column key is the entry's own number,
            // the part after it.
            String tempNumber = dy.getString("sheettemplate.number");
            // sheetEntryTable is cleared before each rebuild, so only rows of this model and period
            // can match later imports.
            sheetEntryTable.put(tempNumber, sheetEntryNumber, sheetEntryId);
        }
    }

    /**
     * 静态投资关系 四元组合值
     *
     */
    private String generateKey(final DynamicObject dynamicObject) {
        // Uses the same join as the JSON overload below, so a stored row and an import row produce
        // equal keys when their four field strings are equal.
        return generateKey(dynamicObject.getString("orgunit"),
                dynamicObject.getString("shareholder"),
                dynamicObject.getString("investeecompany"),
                dynamicObject.getString("invrelatype"));
    }

    /**
     * 静态投资关系 四元组合值
     *
     */
    public static String generateKey(final JSONObject jsonObject) {
        return generateKey(jsonObject.getString("orgunit"),
                jsonObject.getString("shareholder"),
                jsonObject.getString("investeecompany"),
                jsonObject.getString("invrelatype"));
    }

    /**
     * For example, parts "M1", "S1", "I1" and "T1" give "M1&S1&I1&T1"; String.join writes a null
     * part as the text "null".
     */
    private static String generateKey(String merge, String shareholder, String investedCompany, String changeType) {
        return String.join("&", merge, shareholder, investedCompany, changeType);
    }

    /**
     * 易复用导入 JSON数据的校验器
     *
     * @param modelId 成员模型ID
     * @return 校验器
     */
    public static InvValidateHelper<JSONObject> jsonObjectValidateHelper(final Long modelId) {
        // Each add registers a deferred call on the shared validator in the order shown. The two
        // localized labels are loaded once and reused by the checks that take a display name.
        InvShareholdingValidator<JSONObject> validator = new InvShareholdingValidator<>(modelId);
        String investedCompanyPropName = ResManager.loadKDString("被投资单位", "InvStaticRadioService_1", FI_BCM_FORM_PLUGIN, new Object[0]);
        String shareholderPropName = ResManager.loadKDString("投资单位", "InvStaticRadioService_2", FI_BCM_FORM_PLUGIN, new Object[0]);
        return new InvValidateHelper<>(validator)
                .add(() -> validator.ratioBetween0To100("confirmscale", ResManager.loadKDString("确认持股比例", "InvStaticRadioService_3", FI_BCM_FORM_PLUGIN, new Object[0])))
                .add(() -> validator.independentOrg("shareholder", shareholderPropName))
                .add(() -> validator.independentOrg("investeecompany", investedCompanyPropName))
                .add(() -> validator.notEquals("shareholder", "investeecompany"))
                .add(() -> validator.uniqueComboByKey("invrelatype", "orgunit", "shareholder", "investeecompany"));
    }

    /**
     * 新版界面导入DynamicObject构造的数据的校验器
     *
     * @param modelId 成员模型ID
     * @return 校验器
     */
    public static InvValidateHelper<DynamicObject> dynObjectValidateHelper(final Long modelId) {
        InvShareholdingValidator<DynamicObject> validator = new InvShareholdingValidator<>(modelId);
        String investedCompanyPropName = ResManager.loadKDString("被投资单位", "InvStaticRadioService_1", FI_BCM_FORM_PLUGIN, new Object[0]);
        String shareholderPropName = ResManager.loadKDString("投资单位", "InvStaticRadioService_2", FI_BCM_FORM_PLUGIN, new Object[0]);
        // The permission service and the Entity dimension id are resolved once, when the helper is
        // built, and are captured by the lambda, so every later run of the permission check reuses
        // them.
        PermissionService permissionService = PermissionServiceImpl.getInstance(modelId);
        Long dimensionId = MemberReader.getDimensionIdByNum(modelId, "Entity");
        return new InvValidateHelper<>(validator)
                .add(() -> validator.baseDataNotNull("shareholder", shareholderPropName))
                .add(() -> validator.staticStockInvestedCompanyNotNull("invrelatype", "investeecompany"))
                .add(() -> validator.entHavePerm("investeecompany", permissionService, dimensionId, investedCompanyPropName));
    }

    /**
     * 初始化投资关系,将所有范围内的符合条件的初始化投资关系从DB读取后进行映射，并记录各投资关系类型的最大层级
     *
     * @return Map 静态投资关系的组合值与投资关系的映射
     */
    public Map<String, DynamicObject> collectRelation(Long modelId, Long yearId, Long scenarioId, Long periodId, List<Long> baseIds) {
        // Relation type names and levels are reset before each collection, so entries from
        // earlier models do not remain.
        relationTypeNumber2Name.clear();
        relationType2Seq.clear();
        // The callback stores every type it is given and does not look at the isUse flag, so the
        // name map covers exactly the types the helper passes in.
        InvRelationTypeHelper.consumeStaticRelationsType(modelId, (number, name, isUse) -> {
            relationTypeNumber2Name.put(number, name.getLocaleValue());
        });
        DynamicObjectCollection dynamicObjects = InvStaticStockRatioHelper.loadRelationByF7(modelId, scenarioId,
                yearId, periodId, baseIds, InvStaticStockRatioConstant.selectFields("orgunit.number",
                        "shareholder.number", "investeecompany.number"));
        // peek runs for every loaded row, duplicates included, because collect consumes the whole
        // stream; when two rows produce the same key, the map keeps the first row.
        Map<String, DynamicObject> collect = dynamicObjects.stream()
                .peek(dy -> {
                    String relationType = dy.getString("invrelatype");
                    int seq = dy.getInt("relaseq");
                    // computeIfPresent returns null when the type has not been seen yet, and the
                    // put below then seeds it. For example, relaseq values 2, 5 and 3 for one type
                    // store 2, then 5, and 5 is kept.
                    Integer integer = relationType2Seq.computeIfPresent(relationType, (k, v) -> Math.max(v, seq));
                    if (Objects.isNull(integer)) {
                        relationType2Seq.put(relationType, seq);
                    }
                })
                .collect(Collectors.toMap(this::generateKey, e -> e, (v1, v2) -> v1));
        // 模板缓存
        effectTempCanUse(modelId, yearId, periodId);
        // The template caches are rebuilt before the map is returned, so imports made after this
        // call match against this model and period.
        return collect;
    }

    /**
     * 导入新版模版
     *
     * @param data          表单数据
     * @param effectTemps   策略模版
     * @return  无效模板号 与 无效排除状态
     */
    public Pair<Set<String>, Set<String>> importNewTemplate(JSONObject data, DynamicObjectCollection effectTemps) {
        // The first set collects template codes that could not be resolved, the second collects
        // exclusion flags that are not known codes; an entry lands in at most one of them.
        final Set<String> noThisTempNumbers = new HashSet<>(16);
        final Set<String> isExceptOutOfEnum = new HashSet<>(16);
        // If effectnewtempnumbers is absent, the loop runs zero times and both returned sets are
        // empty.
        final String[] numbers = Optional.ofNullable(data.getString("effectnewtempnumbers"))
                .map(templates -> templates.split(","))
                .orElseGet(() -> new String[0]);
        // 每项格式：表头号|表格号@排除标识
        for (String number : numbers) {
            // @后面的是排除标识
            String[] numberAndIsExceptConfig = number.split("@");
            // 表头号|表格号
            String[] tempNumbers;
            // 表头号
            String tempNumber;
            // 表格号
            String sheetEntryNumber;
            Long id;
            // For example, "T01|E02@X" splits into "T01|E02" and "X", then into "T01" and "E02",
            // and the table cell (T01, E02) supplies the id. Entries without "@" or "|", or with
            // no such cell, are treated as unknown. Because split without a limit drops trailing
            // empty strings, "T01|E02@" also counts as unknown.
            if (numberAndIsExceptConfig.length >= 2 &&
                    (tempNumbers = numberAndIsExceptConfig[0].split("\\|")).length >= 2
                    && (id = sheetEntryTable.get(tempNumber = tempNumbers[0], sheetEntryNumber = tempNumbers[1])) != null) {
                // 排除标识
                String isExcept = numberAndIsExceptConfig[1];
                // With an unknown flag, only the flag is recorded; no row is added, and the
                // template code is not reported.
                if (InvStaticStockRatioConstant.ExceptEnum.getExceptByCode(isExcept) == null) {
                    isExceptOutOfEnum.add(isExcept);
                } else {
                    DynamicObject configRow = effectTemps.addNew();
                    // A template that has table entries but no group mapping is written with group
                    // 0.
                    Long group = tempNumberToGroup.getOrDefault(tempNumber, 0L);
                    configRow.set("temtype", "bcm_invsheetttplentrys");
                    configRow.set("temp", id);
                    configRow.set("isexcept", isExcept);
                    configRow.set("group", group);
                    configRow.set("number", sheetEntryNumber);
                }
            } else {
                // The whole raw entry, including its "@" flag part, is reported here.
                noThisTempNumbers.add(number);
            }
        }
        return Pair.onePair(noThisTempNumbers, isExceptOutOfEnum);
    }
    /**
     * 导入策略模版
     *
     * @param data          表单数据
     * @param limTemplate   策略模版
     * @return  无效模板号 与 无效排除状态
     */
    public Pair<Set<String>, Set<String>> importTemplate(JSONObject data, DynamicObjectCollection limTemplate) {
        final Set<String> noThisTempNumbers = new HashSet<>(16);
        final Set<String> isExceptOutOfEnum = new HashSet<>(16);
        final String[] numbers = Optional.ofNullable(data.getJSONObject("invelimtemplate"))
                .map(jsonObject -> jsonObject.getString("number"))
                .map(templates -> templates.split(","))
                .orElseGet(() -> new String[0]);
        for (String number : numbers) {
            // An entry without "@" gets the APPLICABLE code as its flag.
            String isExcept = InvStaticStockRatioConstant.ExceptEnum.APPLICABLE.getCode();
            if(number.contains("@")){
                // The limit of -1 keeps a trailing empty part, so "A@" yields the flag "", which
                // is then checked against the enum. Parts after a second "@" are ignored; for
                // example, "A@X@Y" gives number "A" and flag "X".
                String[]split = number.split("@", -1);
                number = split[0];
                isExcept = split[1];
            }
            // Unlike importNewTemplate, an unknown number is reported without its "@" suffix, and
            // it is reported before the flag is checked.
            Long id = limTempNumber2Dy.get(number);
            if (id == null) {
                noThisTempNumbers.add(number);
            } else {
                if (InvStaticStockRatioConstant.ExceptEnum.getExceptByCode(isExcept) == null) {
                    isExceptOutOfEnum.add(isExcept);
                } else {
                    // These rows get only type, template id and flag; no group or number is set,
                    // unlike the rows from importNewTemplate.
                    DynamicObject configRow = limTemplate.addNew();
                    configRow.set("temtype", "bcm_invelimtemplatebase");
                    configRow.set("temp", id);
                    configRow.set("isexcept", isExcept);
                }
            }
        }
        return Pair.onePair(noThisTempNumbers, isExceptOutOfEnum);
    }


}
