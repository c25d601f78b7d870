/*
 * Exposes an extended data model to business-rule scripts as a single member object. A script
 * property name resolves to a per-field node, and script methods read, write, insert, delete and
 * copy rows. Reads go through the field nodes, while writes are dispatched by reflection to static
 * methods of a helper class named by string. Most methods branch on the group type: EQUITY models
 * take positional string arguments, and other models take a field number plus an optional
 * XDMScopeInfo. Row inserts build up in pending commands held on this object until save() writes
 * them and resets them, so save must be called after the inserts.
 */
package kd.fi.bcm.computing.member;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.script.ScriptObject;
import kd.bos.script.annotations.KSMethod;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.FiBcmErrorCode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.ExtendDimGroupType;
import kd.fi.bcm.common.enums.rule.BizRuleExecuteTypeEnum;
import kd.fi.bcm.common.exception.BizRuleException;
import kd.fi.bcm.common.util.InvokeUtils;
import kd.fi.bcm.computing.ScriptBuiltin;
import kd.fi.bcm.computing.ScriptMember;
import kd.fi.bcm.computing.XDMScopeInfo;
import kd.fi.bcm.computing.datasource.IOutline;
import kd.fi.bcm.fel.common.StringUtils;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;

public class ScriptAllMemberExtDimensionNode extends ScriptMember {
    /**
     * Field nodes keyed by field number, kept in the order of the constructor's node list and
     * unmodifiable afterwards; property lookup, getColumns and checkNumAndScope all read this map.
     */
    private final Map<String, ScriptMemberExtDimensionNode> extDimensionNodeMap;
    private final IOutline outline;
    private String datamodelNum;
    private Long datamodelId;
    /**
     * Used only as an argument to the helper's batchInsertRows.
     */
    private long extGroupId;
    /**
     * Pending insert command for non-equity models. Each insertRow call hands the current value to
     * the helper and keeps the returned one, so successive rows chain onto it. copy passes it
     * along, and save writes it and resets it to null.
     */
    private Object saveCommand;
    /**
     * Pending insert commands for equity models. The list object itself is passed to the helper's
     * insertRow, and save replaces it with a fresh list after writing.
     */
    private List<Object> invSaveCommands = new ArrayList<>(10);
    /**
     * Set once in the constructor from the group type string; when EQUITY, most script methods
     * switch to the equity argument forms and checks.
     */
    private ExtendDimGroupType groupType;

    public String getDatamodelNum() {
        return datamodelNum;
    }

    public void setDatamodelNum(String datamodelNum) {
        this.datamodelNum = datamodelNum;
    }

    public Long getDatamodelId() {
        return datamodelId;
    }

    public void setDatamodelId(Long datamodelId) {
        this.datamodelId = datamodelId;
    }

    public ExtendDimGroupType getGroupType() {
        return groupType;
    }

    /**
     * Builds one ScriptMemberExtDimensionNode per script member, keyed by its number and carrying
     * its dimension, its id converted with Long.valueOf, and the model number. If two members
     * share a number, the later node replaces the earlier one but keeps the earlier position,
     * because LinkedHashMap keeps the first insertion order on re-put.
     */
    public ScriptAllMemberExtDimensionNode(List<ScriptMember> allNodes, String datamodelNum,
            Long datamodelId, IOutline outline, long extGroupId, String groupType) {
        // The model number also serves as this member's own number in the parent class.
        super(datamodelNum);
        Map<String, ScriptMemberExtDimensionNode> map = new LinkedHashMap<>(allNodes.size());
        allNodes.forEach(node -> map
                .put(node.getNumber(),
                        new ScriptMemberExtDimensionNode(node.getNumber(),
                                node.getDimension(),
                                Long.valueOf(node.getId()),
                                datamodelNum)));
        extDimensionNodeMap = MapUtils.unmodifiableMap(map);
        this.datamodelNum = datamodelNum;
        this.datamodelId = datamodelId;
        this.extGroupId = extGroupId;
        this.outline = outline;
        // The group type string is resolved by index lookup; the result decides which argument
        // forms the script methods accept.
        this.groupType = ExtendDimGroupType.getEnumByIndex(groupType);
    }

    /**
     * Lets a script write model.fieldNumber to reach a field node. An empty or unknown name throws
     * a message that names both the property and the model number.
     */
    @Override
    public Object __getUndefinedProperty(String propertyName) {
        if (StringUtils.isNotEmpty(propertyName) && extDimensionNodeMap
                .containsKey(propertyName)) {
            return extDimensionNodeMap.get(propertyName);
        }
        throw new BizRuleException(
                String.format(ResManager
                        .loadKDString("%1$s字段不属于%2$s拓展数据模型",
                                "ScriptMemberExtDimensionNode_1",
                                "fi-bcm-computing"), propertyName, datamodelNum));
    }

    /**
     * For non-equity models, the model's dimension numbers come first, queried from
     * bcm_extmodeldim ordered by sequence, then the field numbers in map order. For example, 2
     * dimensions and 3 fields give an array of 5, with dimensions at 0–1 and fields at 2–4. Equity
     * models return only the field numbers.
     */
    @KSMethod
    public String[] getColumns() {
        int count = 0;
        String[] strs;
        if (groupType != ExtendDimGroupType.EQUITY) {
            QFilter qFilter = new QFilter("extmodelid", "=", datamodelId);
            // The query result is kept in the thread cache under the model id, so repeated calls
            // on the same thread reuse it instead of querying again.
            final DynamicObjectCollection dynamicObjects = (DynamicObjectCollection) ThreadCache
                    .get(datamodelId,
                            () -> QueryServiceHelper.query("bcm_extmodeldim",
                                    "dimension.number",
                                    new QFilter("extmodelid", "=", datamodelId).toArray(),
                                    "sequence"));
            strs = new String[extDimensionNodeMap.size() + dynamicObjects.size()];
            for (DynamicObject dyn : dynamicObjects) {
                strs[count] = dyn.getString("dimension.number");
                count++;
            }
        } else {
            strs = new String[extDimensionNodeMap.size()];
        }
        for (Map.Entry<String, ScriptMemberExtDimensionNode> entry : extDimensionNodeMap
                .entrySet()) {
            strs[count] = entry.getKey();
            count++;
        }
        return strs;
    }

    /**
     * Equity models require the execute type check and 4 to 6 arguments: the target field, the
     * investing unit, the invested unit and the share type, all strings. An optional fifth
     * argument is either a context string or a Boolean dynamic flag; a sixth argument is allowed
     * only as context string followed by flag. Other models take a field number and an optional
     * scope.
     */
    @KSMethod
    public Object getColValue(Object[] params) {
        paramsNotNull(params);
        if (groupType == ExtendDimGroupType.EQUITY) {
            checkInvestModelMethod("getColValue");
            if (params.length > 6) {
                throw new BizRuleException(
                        FiBcmErrorCode.create("fi.bcm.paramOverLimit"),
                        new Object[] { "getColValue", 6 });
            }
            if (params.length < 4) {
                throw new BizRuleException(ResManager.loadKDString(
                        "权益底稿模型的getColValue方法必须指定完整的参数，包括目标字段、投资单位、被投资单位和股比类型",
                        "ScriptMemberExtDimensionNode_23", "fi-bcm-computing"));
            }
            if (!(params[0] instanceof String) || !(params[1] instanceof String)
                    || !(params[2] instanceof String)
                    || !(params[3] instanceof String)) {
                throw new BizRuleException(
                        FiBcmErrorCode.create("fi.bcm.scriptParamError"));
            }
            boolean isDynamic = false;
            String ctxDimStr = "";
            // With five arguments, the type of the fifth decides its meaning: a String is the
            // dimension context and a Boolean is the dynamic flag. Any other type is rejected.
            if (params.length == 5) {
                if (params[4] instanceof String) {
                    ctxDimStr = (String) params[4];
                } else if (params[4] instanceof Boolean) {
                    isDynamic = (Boolean) params[4];
                } else {
                    throw new BizRuleException(
                            FiBcmErrorCode.create("fi.bcm.scriptParamError"));
                }
            } else if (params.length == 6) {
                if ((params[4] instanceof String) && (params[5] instanceof Boolean)) {
                    ctxDimStr = (String) params[4];
                    isDynamic = (Boolean) params[5];
                } else {
                    throw new BizRuleException(
                            FiBcmErrorCode.create("fi.bcm.scriptParamError"));
                }
            }
            Map<String, String> dimMap = new HashMap<>();
            if (StringUtils.isNotEmpty(ctxDimStr)) {
                // Each comma-separated part is split at its first '@' or '.' into a dimension and
                // a member. For example, "X@M1" gives dimension "X" and member "M1". The dimension
                // may be a full number or a short number of the model; it is stored under the full
                // number when the short-number map knows it.
                String[] dims = ctxDimStr.split(",");
                for (String dimStr : dims) {
                    String[] split = dimStr.split("[@.]", 2);
                    String dim = split[0];
                    List<String> scopeDims = Arrays.asList(
                            DimTypesEnum.ENTITY.getNumber(), DimTypesEnum.YEAR.getNumber(),
                            DimTypesEnum.PERIOD.getNumber(),
                            DimTypesEnum.SCENARIO.getNumber());
                    Map<String, String> shortNums = MemberReader
                            .getDimensionShortNumber2NumberMap(outline.getModelNum());
                    // Only entity, year, period and scenario are accepted, checked against both
                    // the raw text and its short-number mapping.
                    if (!scopeDims.contains(dim) && !scopeDims.contains(shortNums.get(dim))) {
                        throw new BizRuleException(ResManager.loadKDString(
                                "getColValue函数维度组合参数只能指定情景、财年、期间和组织。",
                                "ScriptAllMemberExtDimensionNode_1",
                                "fi-bcm-computing"));
                    }
                    String key = shortNums.get(dim) == null ? dim : shortNums.get(dim);
                    dimMap.put(key, split[1]);
                }
            }
            ScriptMemberExtDimensionNode node = extDimensionNodeMap
                    .get(params[0].toString());
            if (node == null) {
                throw new BizRuleException(ResManager.loadKDString(
                        "权益底稿模型的getColValue方法中指定了无效的拓展字段编码。",
                        "ScriptMemberExtDimensionNode_25", "fi-bcm-computing"));
            }
            // The three unit and share-type arguments are trimmed before the lookup; the context
            // map is empty when no context string was given.
            return node.getColValue(datamodelNum, params[1].toString().trim(),
                    params[2].toString().trim(), params[3].toString().trim(), isDynamic,
                    dimMap);
        }
        ScriptMemberExtDimensionNode node = checkNumAndScope(params, "getColValue");
        // Without a scope argument, an empty XDMScopeInfo is passed to the field node.
        XDMScopeInfo xdmScopeInfo =
                params.length == 2 ? (XDMScopeInfo) params[1] : new XDMScopeInfo();
        return node.getColValue(datamodelNum, xdmScopeInfo);
    }

    /**
     * Rejects equity models, then sums the named field over the optional scope through its field
     * node.
     */
    @KSMethod
    public BigDecimal getColSum(Object[] params) {
        paramsNotNull(params);
        checkNormalModelMethod("getColSum");
        ScriptMemberExtDimensionNode node = checkNumAndScope(params, "getColSum");
        XDMScopeInfo xdmScopeInfo =
                params.length == 2 ? (XDMScopeInfo) params[1] : new XDMScopeInfo();
        return node.getColSum(datamodelNum, xdmScopeInfo);
    }

    /**
     * Same argument form and equity rejection as getColSum, but returns a script object built by
     * the field node.
     */
    @KSMethod
    public ScriptObject getColSumSet(Object[] params) {
        paramsNotNull(params);
        checkNormalModelMethod("getColSumSet");
        ScriptMemberExtDimensionNode node = checkNumAndScope(params, "getColSumSet");
        XDMScopeInfo xdmScopeInfo =
                params.length == 2 ? (XDMScopeInfo) params[1] : new XDMScopeInfo();
        return node.getColSumSet(datamodelNum, xdmScopeInfo);
    }

    /**
     * Builds a scope object from the model id, the model number, the set of field numbers and the
     * script's arguments; rejects equity models.
     */
    @KSMethod
    public XDMScopeInfo XDMScope(Object[] xdmScope) {
        checkNormalModelMethod("XDMScope");
        return XDMScopeInfo.create(datamodelId, datamodelNum, extDimensionNodeMap.keySet(),
                xdmScope);
    }

    /**
     * The no-argument form passes null as the scope arguments, still subject to the equity
     * rejection.
     */
    @KSMethod
    public XDMScopeInfo XDMScope() {
        return this.XDMScope(null);
    }

    /**
     * The execute type is checked first, so an equity model outside an equity-only rule fails
     * before its arguments are read. Both branches hand the field-node map to the helper, which
     * resolves the field there.
     */
    @KSMethod
    public void setColValue(Object[] params) {
        paramsNotNull(params);
        checkExecuteType("setColValue");
        if (groupType == ExtendDimGroupType.EQUITY) {
            if (params.length > 6) {
                throw new BizRuleException(
                        FiBcmErrorCode.create("fi.bcm.paramOverLimit"),
                        new Object[] { "setColValue", 6 });
            }
            if (params.length < 5) {
                throw new BizRuleException(
                        FiBcmErrorCode.create("fi.bcm.paramLessLimit"),
                        new Object[] { "setColValue", 5 });
            }
            // params[0] is passed through with any type. params[1] to params[4] must be strings.
            // The optional sixth argument must read "true" or "false" in any letter case, so a
            // Boolean passes as well.
            if (!(params[1] instanceof String) || !(params[2] instanceof String)
                    || !(params[3] instanceof String)
                    || !(params[4] instanceof String)
                    || (params.length == 6 && (params[5] == null || (!"true"
                            .equalsIgnoreCase(params[5].toString()) && !"false"
                                    .equalsIgnoreCase(params[5].toString()))))) {
                throw new BizRuleException(
                        FiBcmErrorCode.create("fi.bcm.scriptParamError"));
            }
            boolean isCustomed =
                    (params.length == 6 && Boolean.parseBoolean(params[5].toString()));
            Object[] methodParams = new Object[] { outline, extDimensionNodeMap, datamodelNum,
                    params[0], params[1].toString(), params[2].toString(),
                    params[3].toString(), params[4].toString(), isCustomed };
            InvokeUtils.invokeStaticMethod(
                    "kd.fi.bcm.business.bizrule.extendscript.util.ScriptBuiltinExtHelper",
                    "setColValue", methodParams);
        } else {
            // Non-equity form: params[0] passes through, params[1] is a field number string, and
            // an optional third argument must be an XDMScopeInfo.
            if (params.length > 3) {
                throw new BizRuleException(
                        FiBcmErrorCode.create("fi.bcm.paramOverLimit"),
                        new Object[] { "setColValue", 3 });
            }
            if (params.length < 2) {
                throw new BizRuleException(
                        FiBcmErrorCode.create("fi.bcm.paramLessLimit"),
                        new Object[] { "setColValue", 2 });
            }
            Object number = params[1];
            if (!(number instanceof String)
                    || (params.length == 3) && !(params[2] instanceof XDMScopeInfo)) {
                throw new BizRuleException(
                        FiBcmErrorCode.create("fi.bcm.scriptParamError"));
            }
            XDMScopeInfo xdmScopeInfo =
                    params.length == 3 ? (XDMScopeInfo) params[2] : new XDMScopeInfo();
            InvokeUtils.invokeStaticMethod(
                    "kd.fi.bcm.business.bizrule.extendscript.util.ScriptBuiltinExtHelper",
                    "setColValue",
                    new Object[] { outline,
                            this.extDimensionNodeMap, this.datamodelNum,
                            params[0], params[1].toString(),
                            xdmScopeInfo });
        }
    }

    /**
     * Equity models take 5 or 6 arguments and add to invSaveCommands. Non-equity models accept
     * three forms: a comma-separated column list with one value array or an array of row arrays;
     * arguments that are all arrays, one row each; or arguments that are all non-arrays, forming
     * one row.
     */
    @KSMethod
    public void insertRow(Object[] params) {
        paramsNotNull(params);
        checkExecuteType("insertRow");
        if (groupType == ExtendDimGroupType.EQUITY) {
            if (params.length > 6) {
                throw new BizRuleException(
                        FiBcmErrorCode.create("fi.bcm.paramOverLimit"),
                        new Object[] { "insertRow", 6 });
            }
            if (params.length < 5) {
                throw new BizRuleException(
                        FiBcmErrorCode.create("fi.bcm.paramLessLimit"),
                        new Object[] { "insertRow", 5 });
            }
            // Because && binds tighter than ||, a non-array fifth argument is rejected only when
            // the fourth argument contains a comma. A list of several items therefore needs an
            // array of values.
            if (!(params[0] instanceof String) || !(params[1] instanceof String)
                    || !(params[2] instanceof String) || !(params[3] instanceof String)
                    || !((params[4] instanceof Object[])) && params[3].toString()
                            .contains(",")
                    || (params.length == 6 && (params[5] == null
                            || (!"true".equalsIgnoreCase(params[5].toString())
                                    && !"false".equalsIgnoreCase(params[5].toString()))))) {
                throw new BizRuleException(
                        FiBcmErrorCode.create("fi.bcm.scriptParamError"));
            }
            boolean isCustomed =
                    (params.length == 6 && Boolean.parseBoolean(params[5].toString()));
            Object[] methodParams =
                    new Object[] { outline, datamodelNum, invSaveCommands, params[0], params[1],
                            params[2], params[3],
                            params[4].getClass().isArray() ? params[4]
                                    : new Object[] { params[4] },
                            isCustomed };
            InvokeUtils.invokeStaticMethod(
                    "kd.fi.bcm.business.bizrule.extendscript.util.ScriptBuiltinExtHelper",
                    "insertRow", methodParams);
        } else {
            // Classifies the arguments. An empty argument list leaves both flags true and takes
            // the all-arrays branch, whose loop then runs zero times, so no row is added.
            boolean isAllArray = true;
            boolean isAllNotArray = true;
            for (Object param : params) {
                if (!(param instanceof Object[])) {
                    isAllArray = false;
                } else {
                    isAllNotArray = false;
                }
            }
            // The explicit column-list form is tested before the mixed-type check. For example,
            // insertRow("F1,F2", [[1,2],[3,4]]) makes two helper calls, and insertRow("F1,F2",
            // [1,2]) makes one.
            if ((params.length == 2) && (params[0] instanceof String)
                    && params[0].toString().contains(",")
                    && (params[1] instanceof Object[])) {
                String colNumbers = params[0].toString();
                if (((Object[]) params[1])[0] instanceof Object[]) {
                    for (Object param : (Object[]) params[1]) {
                        saveCommand = InvokeUtils.invokeStaticMethod(
                                "kd.fi.bcm.business.bizrule.extendscript.util.ScriptBuiltinExtHelper",
                                "insertRow",
                                new Object[] { outline, datamodelNum,
                                        saveCommand, colNumbers, param });
                    }
                } else {
                    saveCommand = InvokeUtils.invokeStaticMethod(
                            "kd.fi.bcm.business.bizrule.extendscript.util.ScriptBuiltinExtHelper",
                            "insertRow",
                            new Object[] { outline, datamodelNum, saveCommand,
                                    colNumbers, params[1] });
                }
            } else if (isAllArray || isAllNotArray) {
                // Without a column list, the columns are "AuditTrail" followed by the helper's
                // list of all field numbers for the model, giving a string such as
                // "AuditTrail,F1,F2".
                String colNumbers = new StringJoiner(",").add("AuditTrail").add(
                        (CharSequence) InvokeUtils.invokeStaticMethod(
                                "kd.fi.bcm.business.bizrule.extendscript.util.ScriptBuiltinExtHelper",
                                "getExtModelAllFieldNumStr",
                                new Object[] { datamodelId })).toString();
                if (isAllArray) {
                    for (Object param : params) {
                        Object[] temp = (Object[]) param;
                        saveCommand = InvokeUtils.invokeStaticMethod(
                                "kd.fi.bcm.business.bizrule.extendscript.util.ScriptBuiltinExtHelper",
                                "insertRow",
                                new Object[] { outline, datamodelNum,
                                        saveCommand, colNumbers, temp });
                    }
                } else {
                    saveCommand = InvokeUtils.invokeStaticMethod(
                            "kd.fi.bcm.business.bizrule.extendscript.util.ScriptBuiltinExtHelper",
                            "insertRow",
                            new Object[] { outline, datamodelNum, saveCommand,
                                    colNumbers, params });
                }
            } else {
                // Arguments that mix arrays and non-arrays outside the two-argument column-list
                // form are rejected.
                throw new BizRuleException(
                        FiBcmErrorCode.create("fi.bcm.scriptParamError"));
            }
        }
    }

    /**
     * Writes whatever the insertRow calls have accumulated since the last save; without it,
     * pending rows are not written by this object.
     */
    @KSMethod
    public void save() {
        if (saveCommand != null) {
            InvokeUtils.invokeStaticMethod(
                    "kd.fi.bcm.business.bizrule.extendscript.util.ScriptBuiltinExtHelper",
                    "save",
                    new Object[] { outline, saveCommand });
            // Cleared so that the next insertRow starts a new command instead of extending rows
            // that were already written.
            saveCommand = null;
        }
        // The equity command list is saved when it is non-empty, or whenever the builtin args
        // carry "paperTemplateNumber" even if the list is empty; a new list then takes the next
        // inserts, so a later save does not write the same rows again.
        if (!CollectionUtils.isEmpty(invSaveCommands) || outline.getBuiltin().getArgs()
                .get("paperTemplateNumber") != null) {
            InvokeUtils.invokeStaticMethod(
                    "kd.fi.bcm.business.bizrule.extendscript.util.ScriptBuiltinExtHelper",
                    "save", new Object[] { outline,
                            invSaveCommands });
            invSaveCommands = new ArrayList<>(10);
        }
    }

    /**
     * Goes straight to the helper with the model id and group id. It does not use the pending
     * commands on this object and performs no group-type or execute-type check.
     */
    @KSMethod
    public void batchInsertRows(int count, String colNumbers, Object[] values) {
        InvokeUtils.invokeStaticMethod(
                "kd.fi.bcm.business.bizrule.extendscript.util.ScriptBuiltinExtHelper",
                "batchInsertRows",
                new Object[] { outline, this.datamodelNum,
                        this.datamodelId, this.extGroupId, colNumbers, values, count });
    }

    /**
     * Equity models take three strings plus an optional "true" or "false" flag. Other models take
     * either null, meaning an empty scope, or exactly one XDMScopeInfo. The execute type is
     * checked before any argument.
     */
    @KSMethod
    public void delRows(Object[] params) {
        checkExecuteType("delRows");
        if (groupType == ExtendDimGroupType.EQUITY) {
            paramsNotNull(params);
            if (params.length > 4) {
                throw new BizRuleException(
                        FiBcmErrorCode.create("fi.bcm.paramOverLimit"),
                        new Object[] { "delRows", 4 });
            }
            if (params.length < 3) {
                throw new BizRuleException(
                        FiBcmErrorCode.create("fi.bcm.paramLessLimit"),
                        new Object[] { "delRows", 3 });
            }
            if (!(params[0] instanceof String) || !(params[1] instanceof String)
                    || !(params[2] instanceof String)
                    || (params.length == 4 && (params[3] == null
                            || (!"true".equalsIgnoreCase(params[3].toString())
                                    && !"false".equalsIgnoreCase(params[3].toString()))))) {
                throw new BizRuleException(
                        FiBcmErrorCode.create("fi.bcm.scriptParamError"));
            }
            boolean isCustomed =
                    (params.length == 4 && Boolean.parseBoolean(params[3].toString()));
            InvokeUtils.invokeStaticMethod(
                    "kd.fi.bcm.business.bizrule.extendscript.util.ScriptBuiltinExtHelper",
                    "delRows", new Object[] { outline, datamodelNum, params[0],
                            params[1], params[2], isCustomed });
        } else {
            XDMScopeInfo xdmScopeInfo = new XDMScopeInfo();
            if (params != null) {
                if (params.length > 1) {
                    throw new BizRuleException(
                            FiBcmErrorCode.create("fi.bcm.paramOverLimit"),
                            new Object[] { "delRows", 1 });
                }
                if (!(params[0] instanceof XDMScopeInfo)) {
                    throw new BizRuleException(
                            FiBcmErrorCode.create("fi.bcm.scriptParamError"));
                }
                xdmScopeInfo = (XDMScopeInfo) params[0];
            }
            InvokeUtils.invokeStaticMethod(
                    "kd.fi.bcm.business.bizrule.extendscript.util.ScriptBuiltinExtHelper",
                    "delRows",
                    new Object[] { outline,
                            this.datamodelNum, xdmScopeInfo });
        }
    }

    /**
     * Deletes with an empty scope, which reaches the helper the same way as passing null.
     */
    @KSMethod
    public void delRows() {
        delRows(new Object[] { new XDMScopeInfo() });
    }

    /**
     * Not available for equity models. The pending saveCommand is passed to the helper, and copy
     * does not clear it.
     */
    @KSMethod
    public void copy(String tarATCode, String ctxDimStr) {
        if (groupType == ExtendDimGroupType.EQUITY) {
            throw new BizRuleException(ResManager.loadKDString(
                    "拓展数据模型的copy函数暂不支持权益类拓展数据模型",
                    "ScriptMemberExtDimensionNode_27", "fi-bcm-computing"));
        }
        InvokeUtils.invokeStaticMethod(
                "kd.fi.bcm.business.bizrule.extendscript.util.ScriptBuiltinExtHelper", "copy",
                new Object[] { outline, datamodelNum, tarATCode, ctxDimStr, saveCommand });
    }

    /**
     * Delegates to getColumns, so for non-equity models it may run the dimension query when the
     * thread cache is empty.
     */
    @Override
    public String toString() {
        String[] columns = getColumns();
        return Arrays.toString(columns);
    }

    /**
     * Requires both an EQUITY model and an executeType argument that is exactly the EQUITY_ONLY
     * constant. The == comparison means an equal string or a missing value fails.
     */
    private void checkInvestModelMethod(String methodName) {
        if (groupType != ExtendDimGroupType.EQUITY) {
            throw new BizRuleException(ResManager.loadKDString("该方法仅适用于权益底稿数据模型。",
                    "ScriptMemberExtDimensionNode_22", "fi-bcm-computing"));
        }
        ScriptBuiltin builtin = outline.getBuiltin();
        Object executeTypeValue = builtin.getArgs().get("executeType");
        if (executeTypeValue != BizRuleExecuteTypeEnum.EQUITY_ONLY) {
            throw new BizRuleException(
                    String.format(
                            ResManager.loadKDString(
                                    "权益底稿模型的%s方法只能定义在执行类型是'仅权益底稿'的业务规则中",
                                    "ScriptMemberExtDimensionNode_24",
                                    "fi-bcm-computing"),
                            methodName));
        }
    }

    /**
     * Only rejects EQUITY models; it does not look at the execute type.
     */
    private void checkNormalModelMethod(String methodName) {
        if (groupType == ExtendDimGroupType.EQUITY) {
            throw new BizRuleException(
                    String.format(ResManager.loadKDString("%s方法仅适用于非权益底稿数据模型",
                            "ScriptMemberExtDimensionNode_26", "fi-bcm-computing"),
                            methodName));
        }
    }

    /**
     * Turns a null argument array into a script parameter error.
     */
    private void paramsNotNull(Object[] params) {
        if (params == null) {
            throw new BizRuleException(
                    FiBcmErrorCode.create("fi.bcm.scriptParamError"));
        }
    }

    /**
     * Enforces at most two arguments: a string field number and an optional XDMScopeInfo. It
     * returns the matching field node and throws a message naming the number when there is no
     * match.
     */
    private ScriptMemberExtDimensionNode checkNumAndScope(Object[] params,
            String methodName) {
        if (params.length > 2) {
            throw new BizRuleException(
                    FiBcmErrorCode.create("fi.bcm.paramOverLimit"),
                    new Object[] { methodName, 2 });
        }
        Object number = params[0];
        if (!(number instanceof String)
                || (params.length == 2) && !(params[1] instanceof XDMScopeInfo)) {
            throw new BizRuleException(
                    FiBcmErrorCode.create("fi.bcm.scriptParamError"));
        }
        ScriptMemberExtDimensionNode node = extDimensionNodeMap.get(number);
        if (node == null) {
            throw new BizRuleException(
                    String.format(
                            ResManager.loadKDString("拓展模型不存在编码为%s的字段成员。",
                                    "ScriptMemberExtDimensionNode_4", "fi-bcm-computing"),
                            number));
        }
        return node;
    }

    /**
     * Pairs the model kind with the rule's execute type. Equity models require EQUITY_ONLY, and
     * other models must not run under it. A missing executeType lets non-equity models pass and
     * makes equity models fail.
     */
    private void checkExecuteType(String methodName) {
        Object executeTypeValue = outline.getBuiltin().getArgs().get("executeType");
        if (groupType != ExtendDimGroupType.EQUITY
                && executeTypeValue == BizRuleExecuteTypeEnum.EQUITY_ONLY) {
            throw new BizRuleException(
                    String.format(
                            ResManager.loadKDString(
                                    "非权益底稿模型的%s方法不能定义在执行类型是'仅权益底稿'的业务规则中",
                                    "ScriptMemberExtDimensionNode_29",
                                    "fi-bcm-computing"),
                            methodName));
        }
        if (groupType == ExtendDimGroupType.EQUITY
                && executeTypeValue != BizRuleExecuteTypeEnum.EQUITY_ONLY) {
            throw new BizRuleException(
                    String.format(
                            ResManager.loadKDString(
                                    "权益底稿模型的%s方法只能定义在执行类型是'仅权益底稿'的业务规则中",
                                    "ScriptMemberExtDimensionNode_24",
                                    "fi-bcm-computing"),
                            methodName));
        }
    }

}
