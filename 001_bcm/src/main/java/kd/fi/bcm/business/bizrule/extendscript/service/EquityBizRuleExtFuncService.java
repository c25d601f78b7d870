/*
 * Script functions for equity worksheet extend models. insertRow queues converted column values
 * into save commands, which save later persists and logs. setColValue writes one field at once,
 * delRows removes matching rows, and getColValue reads one field. Each of the four row functions
 * resolves the extend model by number under the outline's model and finds rows through
 * ExtendService.queryInvestData, filtered by investor, invested org, change type and the dynamic
 * flag. Existing rows are matched by extend member, so saved columns carry their row id and update
 * that row rather than adding one.
 */
package kd.fi.bcm.business.bizrule.extendscript.service;

import java.math.BigDecimal;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.IntStream;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.fi.bcm.business.bizrule.ScriptBuiltinInvokeHelper;
import kd.fi.bcm.business.bizrule.extendscript.util.ExtendService;
import kd.fi.bcm.business.extdata.model.ExtField;
import kd.fi.bcm.business.extdata.model.ExtFieldEntry;
import kd.fi.bcm.business.extdata.model.ExtendsModel;
import kd.fi.bcm.business.extdata.model.FieldEntry;
import kd.fi.bcm.business.extdata.sql.EDColumn;
import kd.fi.bcm.business.invest.InvestServiceHelper;
import kd.fi.bcm.business.invest.extdim.InvExtDataSaveService;
import kd.fi.bcm.business.invest.extdim.InvExtDataServiceHelper;
import kd.fi.bcm.business.invest.extdim.model.InvEDResultSet;
import kd.fi.bcm.business.invest.extdim.model.InvEDSaveComInfo;
import kd.fi.bcm.business.invest.model.ChangeTypeModel;
import kd.fi.bcm.business.invest.sheet.log.IInvLimSheetLogServer;
import kd.fi.bcm.business.invest.sheet.log.InvLimSheetLogServer;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.constant.invest.invsheet.InvLimSheetLogConstant;
import kd.fi.bcm.common.constant.invest.sharerela.InvRelationTypeConstant;
import kd.fi.bcm.common.enums.DataTypeEnum;
import kd.fi.bcm.common.exception.BizRuleException;
import kd.fi.bcm.computing.datasource.IOutline;
import kd.fi.bcm.computing.member.ScriptMemberExtDimensionNode;
import kd.fi.bcm.fel.common.ArrayUtils;

public class EquityBizRuleExtFuncService extends AbstractBizRuleExtFuncService {
    @Override
    public void insertRow(IOutline outline, String dataModelNum, List<InvEDSaveComInfo> saveCommands, String invCode,
                          String inveCode, String changeType, String colCodes, Object[] colValues, boolean isDynamic) {
        // Rejects investor or invested codes that are not leaf entity members, and a scope entity
        // that is a leaf, before any model or data is loaded.
        investMethodParamValidate("insertRow", outline, invCode, inveCode, changeType);
        ExtendsModel existExtendModel = ExtendService.existExtendModel(dataModelNum, outline.getModelNum());
        checkEnable(existExtendModel);
        List<ExtFieldEntry> extFieldEntry = existExtendModel.getExtFieldEntry();
        if (colCodes == null) {
            throw new BizRuleException(ResManager.loadKDString("拓展字段必须指定", "ScriptBuiltinExtHelper_45", "fi-bcm-business"));
        }
        // Field codes are split on commas without trimming, so "a, b" looks up " b" as the second
        // code.
        String[] mddim = colCodes.split(",");
        // With no values, each code gets a null, e.g. "a,b" gives [null, null]. Nulls skip type
        // conversion below and go into the columns as null.
        colValues = colValues == null ? new Object[mddim.length] : colValues;
        if (mddim.length != colValues.length) {
            throw new BizRuleException(String.format(ResManager.loadKDString("%s模型的insertRow方法中定义的数据个数与字段个数不一致。", "ScriptBuiltinExtHelper_25", "fi-bcm-business"), existExtendModel.getNumber()));
        }
        // Same array object as colValues, so the lambda below reads the values converted in place
        // by the next loop.
        final Object[] resetColValues = colValues;
        // Maps each extend field number to the data type used for its column. Type "6" is replaced
        // according to the mapped storage column: "4" if it contains dateext, "2" if it contains
        // numext, otherwise "3".
        Map<String, String> settingMPNTypeMap = new HashMap<>(16);
        for (ExtFieldEntry entry : extFieldEntry) {
            ExtField extField = entry.getExtField();
            settingMPNTypeMap.put(extField.getNumber(), extField.getDataType());
            if (extField.getDataType().equals("6")) {
                if (extField.getMapped().contains("dateext")) {
                    settingMPNTypeMap.put(extField.getNumber(), "4");
                } else if (extField.getMapped().contains("numext")) {
                    settingMPNTypeMap.put(extField.getNumber(), "2");
                } else {
                    settingMPNTypeMap.put(extField.getNumber(), "3");
                }
            }
        }
        int index = 0;
        // Converts each non-null value in place to the Java type its value column expects. An
        // unknown field code aborts the call before any command is changed.
        for (String string : mddim) {
            String mpnType = settingMPNTypeMap.get(string);
            if (mpnType == null) {
                throw new BizRuleException(String.format(ResManager.loadKDString("拓展模型不存在编码为%s的维度或字段。", "ScriptBuiltinExtHelper_37", "fi-bcm-computing"), string));
            }
            colValues[index] = colValues[index] == null ? null : getNewColValue(colValues[index], InvExtDataSaveService.getValueField(mpnType));
            index++;
        }

        // Reuses a queued command for the same model, change type and category (change_type when
        // dynamic, relation otherwise), matching its investOrg to inveCode and its sharehold to
        // invCode. This lets repeated insertRow calls merge into one save, and a new command is
        // built only when none matches.
        InvEDSaveComInfo saveCommand = null;
        if (saveCommands.size() != 0) {
            for (InvEDSaveComInfo edSaveComInfo : saveCommands) {
                if (edSaveComInfo.getDatamodel().equals(existExtendModel.getNumber()) && edSaveComInfo.getInvestOrg().equals(inveCode)
                        && edSaveComInfo.getSharehold().equals(invCode) && edSaveComInfo.getRelationType().equals(changeType)
                        && ((isDynamic && edSaveComInfo.getCategorized().equals(InvRelationTypeConstant.CatalogEnum.change_type.getCode()))
                        || (!isDynamic && edSaveComInfo.getCategorized().equals(InvRelationTypeConstant.CatalogEnum.relation.getCode())))) {
                    saveCommand = edSaveComInfo;
                    break;
                }
            }
            if (saveCommand == null) {
                saveCommand = ExtendService.getInvestSaveCommand(existExtendModel, outline, invCode, inveCode, changeType, isDynamic);
            }
        } else {
            saveCommand = ExtendService.getInvestSaveCommand(existExtendModel, outline, invCode, inveCode, changeType, isDynamic);
        }
        // Existing rows are read through ThreadCache under a key built from the model number, both
        // org codes, the change type and the dynamic flag.
        InvEDResultSet result = (InvEDResultSet) ThreadCache.get("queryInvestData|" + existExtendModel.getNumber() + "|" + invCode
                + "|" + inveCode + "|" + changeType + "|" + isDynamic, () -> ExtendService.queryInvestData(existExtendModel, outline,
                invCode, inveCode, changeType, isDynamic, Collections.emptyMap()));

        // Maps each extend member to its row id, so a field that already has a row is updated
        // rather than inserted again.
        Map<String, Long> oldDataMap = new HashMap<>(16);
        result.beforeFirst();
        while (result.next()) {
            oldDataMap.put(result.getExtendMember(), result.getRow().getLong("id"));
        }
        // Starts from the command's current columns, keyed by field code. Fields from earlier
        // calls are kept, and a field given again is replaced. Within one call, a repeated code
        // keeps its last value.
        Map<String, EDColumn> olds = new HashMap<>(16);
        if (!ArrayUtils.isEmpty(saveCommand.getCols())) {
            for (EDColumn col : saveCommand.getCols()) {
                olds.put(col.getMdName(), col);
            }
        }
        IntStream.range(0, mddim.length).forEach(in -> {
            // Each new column takes its type from the field map and the existing row id when one
            // exists.
            EDColumn edColumn = new EDColumn(mddim[in], settingMPNTypeMap.get(mddim[in]), resetColValues[in]);
            if (oldDataMap.containsKey(mddim[in])) {
                edColumn.setId(oldDataMap.get(mddim[in]));
            }
            olds.put(edColumn.getMdName(), edColumn);
        });
        saveCommand.setCols(olds.values().toArray(new EDColumn[0]));
        // contains relies on equals. A reused command is already in the list, and a new one is
        // appended for save to persist later.
        if (!saveCommands.contains(saveCommand)) {
            saveCommands.add(saveCommand);
        }
    }

    @Override
    public void setColValue(IOutline outline, Map<String, ScriptMemberExtDimensionNode> dimensionNodeMap, String dataModelNum,
                            Object value, String mpnCode, String investOrg, String investedOrg, String changeType, boolean isDynamic) {
        // The field code must be a node in the supplied map; otherwise the call fails before any
        // query.
        ScriptMemberExtDimensionNode extendMemberNode = dimensionNodeMap.get(mpnCode);
        if (extendMemberNode == null) {
            throw new BizRuleException(String.format(ResManager.loadKDString("拓展模型不存在编码为%s的字段成员。", "ScriptBuiltinExtHelper_19", "fi-bcm-business"), mpnCode));
        }
        ExtendsModel existExtendModel = ExtendService.existExtendModel(dataModelNum, outline.getModelNum());
        checkEnable(existExtendModel);
        // 查询符合条件的拓展数据
        InvEDResultSet investDatas = ExtendService.queryInvestData(existExtendModel, outline, investOrg, investedOrg, changeType, isDynamic,
                Collections.emptyMap());
        // Holds the first row whose extend member equals the field code, if any. Unlike insertRow,
        // this query does not go through ThreadCache.
        DynamicObject accountDy = null;
        investDatas.beforeFirst();
        while (investDatas.next()) {
            if (mpnCode.equals(investDatas.getExtendMember())) {
                accountDy = investDatas.getRow();
                break;
            }
        }
        InvEDSaveComInfo edSaveComInfo = ExtendService.getInvestSaveCommand(existExtendModel, outline, investOrg, investedOrg, changeType, isDynamic);
        IInvLimSheetLogServer logServer = buildInvLimSheetLogServer(outline);
        // Saves immediately rather than queuing. An existing row is updated under its own id, and
        // the value is converted to that row's stored data type.
        if (accountDy != null) {
            //已存在，更新原值
            String dataType = accountDy.getString("datatype");
            String mplValueColumn = InvExtDataSaveService.getValueField(dataType);
            // A null value throws here, because getNewColValue rejects null for every column type.
            value = getNewColValue(value, mplValueColumn);
            EDColumn ev = new EDColumn(mpnCode, dataType, value);
            ev.setId(accountDy.getLong("id"));
            edSaveComInfo.setCols(new EDColumn[]{ev});
            InvExtDataServiceHelper.saveData(Collections.singletonList(edSaveComInfo));
            logServer.logSheetDataSave(edSaveComInfo, ev, null);

        } else {
            // 不存在，拓展模型中取值
            FieldEntry fieldEntry = existExtendModel.getFieldEntryByNumber(mpnCode);
            if (fieldEntry != null) {
                String dataType = fieldEntry.getExtField().getDataType();
                if (dataType.equals("6")) {
                    if (fieldEntry.getExtField().getMapped().contains("dateext")) {
                        dataType = "4";
                    } else if (fieldEntry.getExtField().getMapped().contains("numext")) {
                        dataType = "2";
                    } else {
                        dataType = "3";
                    }
                }
                String mplValueColumn = InvExtDataSaveService.getValueField(dataType);
                value = getNewColValue(value, mplValueColumn);
                EDColumn ev = new EDColumn(mpnCode, dataType, value);
                edSaveComInfo.setCols(new EDColumn[]{ev});
                InvExtDataServiceHelper.saveData(Collections.singletonList(edSaveComInfo));
                logServer.logSheetDataSave(edSaveComInfo, ev, null);
            }
        }
        logServer.successLogAsync();
    }

    @Override
    public void delRows(IOutline outline, String dataModelNum, String invCode, String inveCode, String changeType, boolean isDynamic) {
        investMethodParamValidate("insertRow", outline, invCode, inveCode, changeType);
        ExtendsModel existExtendModel = ExtendService.existExtendModel(dataModelNum, outline.getModelNum());
        checkEnable(existExtendModel);
        // Collects the ids of every row matching the orgs, change type and dynamic flag and
        // deletes them in one call. With no matches, no delete is issued.
        InvEDResultSet result = ExtendService.queryInvestData(existExtendModel, outline, invCode, inveCode, changeType, isDynamic,
                Collections.emptyMap());
        List<Long> ids = new ArrayList<>(10);
        result.beforeFirst();
        while (result.next()) {
            ids.add(result.getId());
        }
        if (!ids.isEmpty()) {
            InvExtDataServiceHelper.deleteDataBySaveInfo(ids);
        }
    }

    @Override
    public Object getColValue(IOutline outline, long id, String dimension, String dataModelNum, String sharingOrg, String sharedOrgCode,
                              String changeType, boolean isDynamic, Map<String, String> extDim) {
        investMethodParamValidate("getColValue", outline, sharingOrg, sharedOrgCode, changeType);
        // 动态 支持，硬编码
        if (changeType != null && (isDynamic || ScriptBuiltinInvokeHelper.OWNER_TYPE_MAP.containsKey(changeType))) {
            if (isDynamic) {
                Map<String, ChangeTypeModel> typeModelMap = InvestServiceHelper.getInvChangetypeModel(MemberReader.findModelIdByNum(outline.getModelNum()));
                if (!typeModelMap.containsKey(changeType)) {
                    throw new BizRuleException(ResManager.loadKDString("getColValue函数必须指定股权数据类型参数，且只能是“D”（获取直接持股）、“A”（等效持股加法）、“M”（等效持股乘法）、“SLU”（本级联合持股）、“DLU”（跨级联合持股）、“UD1~UD20”（自定义股比1~20）、及动态股比类型编码。", "ScriptBuiltinExtHelper_50", "fi-bcm-business"));
                }
            }
            ExtendsModel existExtendModel = ExtendService.existExtendModel(dataModelNum, outline.getModelNum());
            InvEDResultSet result = ExtendService.queryInvestData(existExtendModel, outline, sharingOrg, sharedOrgCode, changeType, isDynamic, extDim);
            // Returns the value of the first row for the requested field. A null value becomes
            // BigDecimal.ZERO unless the row's type is TXT, DATETP or ENUMTP, and when no row
            // matches the result is null.
            Object res = null;
            result.beforeFirst();
            while (result.next()) {
                if (result.getExtendMember().equals(dimension)) {
                    res = result.getValue();
                    DataTypeEnum dataType = DataTypeEnum.valueOfBy(result.getRow().getString("datatype"));
                    if (res == null && dataType != DataTypeEnum.TXT && dataType != DataTypeEnum.DATETP && dataType != DataTypeEnum.ENUMTP) {
                        res = BigDecimal.ZERO;
                    }
                    break;
                }
            }

            return res;
        }
        throw new BizRuleException(ResManager.loadKDString("getColValue函数必须指定股权数据类型参数，且只能是“D”（获取直接持股）、“A”（等效持股加法）、“M”（等效持股乘法）、“SLU”（本级联合持股）、“DLU”（跨级联合持股）、“UD1~UD20”（自定义股比1~20）、及动态股比类型编码。", "ScriptBuiltinExtHelper_50", "fi-bcm-business"));
    }


    /**
     * Both org codes must resolve in the cube to leaf entity members, and the entity in the
     * computing scope must be found and must not be a leaf. The scope must hold a Pair for the
     * entity dimension whose p1 is the Long member id.
     */
    private void investMethodParamValidate(final String methodName, IOutline outline, String investorCode, String investedCode, String changeType) {
        String cube = outline.getModelNum();
        IDNumberTreeNode investOrg = MemberReader.findEntityMemberByNum(cube, investorCode);
        if (investOrg == IDNumberTreeNode.NotFoundTreeNode || !investOrg.isLeaf()) {
            throw new BizRuleException(String.format(ResManager.loadKDString("权益底稿模型的%s方法中指定了无效的投资单位编码或被投资单位编码", "ScriptBuiltinExtHelper_43", "fi-bcm-business"), methodName));
        }
        IDNumberTreeNode investedOrg = MemberReader.findEntityMemberByNum(cube, investedCode);
        if (investedOrg == IDNumberTreeNode.NotFoundTreeNode || !investedOrg.isLeaf()) {
            throw new BizRuleException(String.format(ResManager.loadKDString("权益底稿模型的%s方法中指定了无效的投资单位编码或被投资单位编码", "ScriptBuiltinExtHelper_43", "fi-bcm-business"), methodName));
        }
        Pair orgScopeItemPair = (Pair) outline.getComputingContext().getScopeItems().get(PresetConstant.ENTITY_DIM);

        Long orgId = (Long) orgScopeItemPair.p1;
        IDNumberTreeNode org = MemberReader.findEntityMemberById(cube, orgId);
        if (org == IDNumberTreeNode.NotFoundTreeNode || org.isLeaf()) {
            throw new BizRuleException(String.format(ResManager.loadKDString("权益底稿模型的所属组织必须为合并组织。", "ScriptBuiltinExtHelper_46", "fi-bcm-business"), methodName));
        }
    }

    /**
     * Checks and converts a value for its value column. numext needs a Number, converted to
     * BigDecimal through its string form, so Double 0.1 gives exactly 0.1 and not its binary
     * expansion. dateext accepts a Date or a date String that parses, and any other column needs a
     * String. A null matches none of these and throws.
     */
    private Object getNewColValue(Object value, String mplValueColumn) {
        if (mplValueColumn.equals("numext")) {
            if (!(value instanceof Number)) {
                throw new BizRuleException(ResManager.loadKDString("字段成员colCode的数据类型与设置的值类型不匹配。", "ScriptBuiltinExtHelper_20", "fi-bcm-business"));
            }
            value = new BigDecimal(value.toString());
        } else if (mplValueColumn.equals("dateext")) {
            if (value instanceof String) {
                try {
                    value = getDateByDateStr((String) value, ResManager.loadKDString("字段成员colCode的数据类型与设置的值类型不匹配。", "ScriptBuiltinExtHelper_20", "fi-bcm-business"));
                } catch (ParseException e) {
                    throw new BizRuleException(ResManager.loadKDString("字段成员colCode的数据类型与设置的值类型不匹配。", "ScriptBuiltinExtHelper_20", "fi-bcm-business"));
                }
            } else if (!(value instanceof Date)) {
                throw new BizRuleException(ResManager.loadKDString("字段成员colCode的数据类型与设置的值类型不匹配。", "ScriptBuiltinExtHelper_20", "fi-bcm-business"));
            }
        } else if (!(value instanceof String)) {
            throw new BizRuleException(ResManager.loadKDString("字段成员colCode的数据类型与设置的值类型不匹配。", "ScriptBuiltinExtHelper_20", "fi-bcm-business"));
        }
        return value;
    }

    /**
     * Builds the sheet log writer from the model id and the scenario, year, period and entity ids
     * in the computing scope, tagged as a RULE operation. Each of these scope items must be
     * present, since its id is unboxed to long.
     */
    protected IInvLimSheetLogServer buildInvLimSheetLogServer(IOutline outline) {
        Long modelId = MemberReader.findModelIdByNum(outline.getModelNum());
        long scenarioId = (Long) ((Pair) outline.getComputingContext().getScopeItems().get(PresetConstant.SCENE_DIM)).p1;
        long yearId = (Long) ((Pair) outline.getComputingContext().getScopeItems().get(PresetConstant.FY_DIM)).p1;
        long periodId = (Long) ((Pair) outline.getComputingContext().getScopeItems().get(PresetConstant.PERIOD_DIM)).p1;
        long orgId = (Long) ((Pair) outline.getComputingContext().getScopeItems().get(PresetConstant.ENTITY_DIM)).p1;

        return InvLimSheetLogServer.buildInvLimSheetLogServer(modelId, scenarioId, yearId, periodId, orgId, InvLimSheetLogConstant.Operation.RULE);
    }

    @Override
    public void save(IOutline outline, List<InvEDSaveComInfo> saveCommand) {
        // Persists all queued commands in one call and only then logs each column of each command,
        // so a save that throws leaves nothing logged. successLogAsync is called once, after every
        // entry is added.
        IInvLimSheetLogServer logServer = buildInvLimSheetLogServer(outline);
        InvExtDataServiceHelper.saveData(saveCommand);
        saveCommand.forEach(cmd -> {
            for (EDColumn col : cmd.getCols()) {
                logServer.logSheetDataSave(cmd, col, null);
            }
        });
        logServer.successLogAsync();
    }
}
