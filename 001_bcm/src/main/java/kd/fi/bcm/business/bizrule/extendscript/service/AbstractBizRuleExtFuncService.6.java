package kd.fi.bcm.business.bizrule.extendscript.service;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.StringJoiner;
import java.util.stream.Collectors;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.bizrule.BizRuleUtil;
import kd.fi.bcm.business.bizrule.extendscript.QueryCommand;
import kd.fi.bcm.business.bizrule.extendscript.SaveCommand;
import kd.fi.bcm.business.bizrule.extendscript.extendmodel.ExtendResultSet;
import kd.fi.bcm.business.bizrule.extendscript.util.ExtendService;
import kd.fi.bcm.business.extdata.model.ExtField;
import kd.fi.bcm.business.extdata.model.ExtendsModel;
import kd.fi.bcm.business.extdata.model.FieldEntry;
import kd.fi.bcm.business.extdata.sql.EDResultSetMetaData;
import kd.fi.bcm.business.extdata.sql.EDRow;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.enums.dimension.FieldTypeEnum;
import kd.fi.bcm.common.enums.dimension.SysDimensionEnum;
import kd.fi.bcm.common.exception.BizRuleException;
import kd.fi.bcm.computing.XDMDimensionFilterItem;
import kd.fi.bcm.computing.XDMScopeInfo;
import kd.fi.bcm.computing.datasource.IOutline;
import kd.fi.bcm.computing.util.ExpCommonValidateUtil;

import org.apache.commons.collections.CollectionUtils;

public class AbstractBizRuleExtFuncService implements IBizRuleExtFuncService {
	private SaveCommand getSaveCommand(IOutline outline, String colNumbers, Object[] values,
			ExtendResultSet extendResultSet, boolean isBatch,SaveCommand oldSaveCommand) {
		Map<String, Object> valueMap = new HashMap<>(8);
		ExtendsModel extendsModel = extendResultSet.getExtendsModel();
		String[] split = colNumbers.split(",");
		// Codes and values are paired by position, so their counts must match exactly.
		if (split.length != values.length) {
			throw new BizRuleException(String.format(ResManager.loadKDString(
					"%s模型的insertRow方法中定义的数据个数与字段个数不一致。", "ScriptBuiltinExtHelper_25", "fi-bcm-business", new Object[0]),
					extendResultSet.getExtendsModel().getNumber()));
		}
		Map<String, String> shortNums = MemberReader.getDimensionShortNumber2NumberMap(outline.getModelNum());
		for (int i = 0; i < split.length; i++) {
			String dimNumber = split[i].trim();
			Object dimValue = values[i];
			// A short dimension code is first mapped to its full number; anything that is then not
			// a dimension number is treated as a plain model field.
			if (shortNums.containsKey(dimNumber)) {
				dimNumber = shortNums.get(dimNumber);
			}
			// Dimension values must be member numbers as strings and must exist in the model; null
			// is allowed here and caught later if the field is required.
			if(shortNums.containsValue(dimNumber)) {
				valueMap.put(dimNumber, dimValue);
				if(dimValue != null) {
					if(!(dimValue instanceof String)) {
						throw new BizRuleException(ResManager.loadKDString("维度成员格式错误。", "ScriptBuiltinExtHelper_26", "fi-bcm-business", new Object[0]));
					}
					IDNumberTreeNode member = MemberReader.findMemberByNumber(outline.getModelNum(), dimNumber, dimValue.toString());
					if(member == IDNumberTreeNode.NotFoundTreeNode) {
						throw new BizRuleException(ResManager.loadKDString("维度成员不存在。", "ScriptBuiltinExtHelper_27", "fi-bcm-business", new Object[0]));
					} else if(member.getDimNumber().equals(SysDimensionEnum.AuditTrail.getNumber()) && (member.getStorageType() == StorageTypeEnum.LABEL || member.getStorageType() == StorageTypeEnum.DYNAMIC)) {
						// A row whose AuditTrail member is a label or dynamic member is not
						// stored: an empty SaveCommand is returned and all later field checks are
						// skipped.
						return new SaveCommand(extendsModel.getModelShowNumber(),extendsModel.getExtendsGroupNumber(),extendsModel.getNumber());
					}
				}
			}else {
				valueMap.put(dimNumber, dimValue);
			}
		}
		// Context dimensions come from the running rule and may not be overridden by the caller,
		// except where isEntityDimAndIntrOnly allows the entity.
		Set<String> contextDims = outline.getComputingContext().getScopeItems().keySet();
		for(String dimKey : valueMap.keySet()) {
			if(contextDims.contains(dimKey)) {
				if(!isEntityDimAndIntrOnly(dimKey)) {
					throw new BizRuleException(ResManager.loadKDString("insertRow(colCodes,valueArr)不能指定上下文维度字段。", "ScriptBuiltinExtHelper_28", "fi-bcm-business", new Object[0]));
				}
			}
		}
		Map<String,Boolean> uniqueMap = new HashMap<>(16);
		List<FieldEntry> fieldEntry = extendsModel.getFieldEntry();
		//去校验模型里的字段是否存在,判断入参的维度是否存在
		valueMap.forEach((field,value)->{

			Optional<FieldEntry> optional = fieldEntry.stream()
					.filter(entry -> entry.getNumber().equals(field)).findFirst();
			// Every given code must be a model field; AuditTrail is always accepted, and the
			// entity only when isEntityDimAndIntrOnly holds.
			if (!optional.isPresent() && !field.equals(DimTypesEnum.AUDITTRIAL.getNumber())) {
				if(isEntityDimAndIntrOnly(field)){
					return;
				}
				throw new BizRuleException(String.format(
						ResManager.loadKDString("拓展模型不存在编码为%s的维度或字段。",
								"ScriptBuiltinExtHelper_37",
								"fi-bcm-computing", new Object[0]),field));
			}
		});
		for (FieldEntry entry : fieldEntry) {
			// A required field present with a null value fails the same as a missing one.
			if (entry.getIsNecessary() && valueMap.get(entry.getNumber()) == null) {
				throw new BizRuleException(String.format(ResManager.loadKDString(
						"%s模型的insertRow方法中指定的字段缺失必录字段。", "ScriptBuiltinExtHelper_29", "fi-bcm-business", new Object[0]),
						extendResultSet.getExtendsModel().getNumber()));
			}
			if(valueMap.containsKey(entry.getNumber())) {
				Object value = valueMap.get(entry.getNumber());
				// Extension field values are converted by checkInsertRowDataType and the converted
				// value replaces the original.
				if(entry.getFieldType() == FieldTypeEnum.EXT_FIELD.getType() && value != null) {
					Object newValue = checkInsertRowDataType(extendsModel.getNumber(), extendsModel.getModelId(), entry.getExtField(), value);
					valueMap.put(entry.getNumber(), newValue);
				}
			}
			uniqueMap.put(entry.getNumber(), entry.getUniqueCheck());
		}
		//处理审计轨迹
		boolean think = uniqueMap.containsValue(Boolean.TRUE);
		uniqueMap.put(DimTypesEnum.AUDITTRIAL.getNumber(), think);
		uniqueMap.put(DimTypesEnum.ENTITY.getNumber(), think);
		// An AuditTrail value left unset defaults to "EntityInput", after uniqueness flags are
		// built so the default never affects the required-field check.
		valueMap.putIfAbsent(DimTypesEnum.AUDITTRIAL.getNumber(), "EntityInput");
		// The context entity value is stored as a pair whose second part is the number; a prefixed
		// form such as "P_E01" yields "E01", a value without "_" is used as is.
		String entity = (String) ((Pair) outline.getComputingContext().getScopeItems().get(DimTypesEnum.ENTITY.getNumber())).p2;
		valueMap.putIfAbsent(DimTypesEnum.ENTITY.getNumber(), entity.contains("_") ? entity.split("_")[1] : entity);
		// Batch inserts cannot dedupe rows, so any unique flag, including the derived AuditTrail
		// and Entity flags, rejects the call.
		if(isBatch) {
			for (Boolean isUnique : uniqueMap.values()) {
				if(isUnique) {
					throw new BizRuleException(ResManager.loadKDString("batchInsertRows(count ,colCodes,valueArr)不能有唯一性字段。", "ScriptBuiltinExtHelper_30", "fi-bcm-computing", new Object[0]));
				}
			}
		}
		SaveCommand saveCommand = new SaveCommand(extendsModel.getModelShowNumber(),extendsModel.getExtendsGroupNumber(),extendsModel.getNumber());
		if (this.isIntrOnlyExectype()) {
			saveCommand.setBizRule2InTrade(true);
			saveCommand.setKeepEntity(true);
			saveCommand.setPaperTemplateId((Long)outline.getBuiltin().getArgs().get("paperTemplateId"));
		}
		List<Object> newRowValues = getNewValues(valueMap, extendResultSet);
		boolean isUpdate = buildSaveCommand(uniqueMap, extendResultSet, newRowValues, saveCommand);
		// Rows already queued in an earlier command that clash on unique columns with this row are
		// dropped from it, so the newer values win; skipped when the row turned into an update.
		if(oldSaveCommand != null && !isUpdate){
			doubleCheckUnique(oldSaveCommand, uniqueMap, saveCommand);
		}
		return saveCommand;
	}
	/**
	 * Unique values are compared as a "|"-joined key over the unique positions, with cols placed
	 * before dims, so index 0 of dims maps to cols.length. A command with no unique column returns
	 * early and removes nothing.
	 */
	private void doubleCheckUnique(SaveCommand oldSaveCommand, Map<String, Boolean> uniqueMap, SaveCommand saveCommand) {
		String[] commandCols = oldSaveCommand.getCols();
		String[] commandDims = oldSaveCommand.getDims();
		List<Integer> uniqueIndex = new ArrayList<>();
		for(int i=0;i<commandCols.length;i++){
			String commandCol = commandCols[i];
			if(Boolean.TRUE.equals(uniqueMap.get(commandCol))){
				uniqueIndex.add(i);
			}
		}
		for(int i=0;i<commandDims.length;i++){
			String commandDim = commandDims[i];
			if(Boolean.TRUE.equals(uniqueMap.get(commandDim))){
				uniqueIndex.add(i + commandCols.length);
			}
		}
		if(CollectionUtils.isEmpty(uniqueIndex)){
			return;
		}
		Set<String> uniqueRowValue = new HashSet<>();
		saveCommand.getValue().forEach(row->{
			// Rows shorter than cols plus dims are ignored on both sides rather than read out of
			// bounds.
			if(row.length >= commandCols.length + commandDims.length) {
				StringJoiner stringJoiner = new StringJoiner("|");
				uniqueIndex.forEach(index->{
					stringJoiner.add(String.valueOf(row[index]));
				});
				uniqueRowValue.add(stringJoiner.toString());
			}
		});
		for(Iterator<Object[]> iterator = oldSaveCommand.getValue().iterator();iterator.hasNext();){
			Object[] cols = iterator.next();
			if(cols.length >= commandCols.length + commandDims.length) {
				StringJoiner stringJoiner = new StringJoiner("|");
				uniqueIndex.forEach(index->{
					stringJoiner.add(String.valueOf(cols[index]));
				});
				if(uniqueRowValue.contains(stringJoiner.toString())){
					iterator.remove();
				}
			}
		}
	}

	private SaveCommand getSaveCommand(IOutline outline, String colNumbers, Object[] values,
									   ExtendResultSet extendResultSet,boolean isBatch) {
		return getSaveCommand(outline,colNumbers,values,extendResultSet,isBatch,null);
	}

	private ExtendResultSet beforeInsertRow(IOutline outline, String dataModelNum, String colNumbers) {
		if (StringUtils.isEmpty(colNumbers)) {
			throw new BizRuleException(
					ResManager.loadKDString("字段编码不能为空。", "ScriptBuiltinExtHelper_31", "fi-bcm-business", new Object[0]));
		}
		if(ExpCommonValidateUtil.isContainChinese(colNumbers)) {
			throw new BizRuleException(
					ResManager.loadKDString("表达式中包含中文字符。", "ScriptBuiltinExtHelper_24", "fi-bcm-business", new Object[0]));
		}
		// Summing is switched off for this model on the current thread before the model is loaded.
		ThreadCache.put(dataModelNum+"neeSum", false);
		// The model is loaded over an empty scope with the "ATTotal" member.
		ExtendResultSet extendResultSet = getExtendModel(dataModelNum, outline, new XDMScopeInfo(), "ATTotal");
		checkEnable(extendResultSet);
		return extendResultSet;
	}

	@Override
	public void delRows(IOutline outline, String datamodelNum, XDMScopeInfo xdmScopeInfo) {
		// The public entry is silent when the scope is null or editing is not allowed; the private
		// overload throws on a null scope.
		if(xdmScopeInfo != null && BizRuleUtil.canEditExtData(outline, xdmScopeInfo)){
			delRows(outline, datamodelNum, xdmScopeInfo,true);
		}
	}

	private Pair<List<Long>, SaveCommand> delRows(IOutline outline, String datamodelNum, XDMScopeInfo xdmScopeInfo, boolean isRealTime) {
		if (xdmScopeInfo == null) {
			throw new BizRuleException(
					ResManager.loadKDString("模型范围不能为空。", "ScriptBuiltinExtHelper_32", "fi-bcm-business", new Object[0]));
		}
		if(BizRuleUtil.canEditExtData(outline, xdmScopeInfo)){
			Set<String> outLineDims = outline.getComputingContext().getScopeItems().keySet();
			// Filters on context dimensions are rejected because the context already fixes those
			// members.
			for(XDMDimensionFilterItem xdmFilter : xdmScopeInfo.getXdmFilters()) {
				if(outLineDims.contains(xdmFilter.getName())) {
					throw new BizRuleException(ResManager.loadKDString("不能delRows函数中指定上下文维度的成员范围。", "ScriptBuiltinExtHelper_33", "fi-bcm-business", new Object[0]));
				}
			}
			ExtendResultSet extendResultSet = getExtendModel(datamodelNum, outline, xdmScopeInfo, "ATTotal");
			checkEnable(extendResultSet);
			// A result set that needs summing returns null and nothing is deleted.
			if (extendResultSet.getQueryCommand().isNeedSum()) {
				return null;
			}
			// 只删除当前上下文实体的行
			String entity = (String) ((Pair) outline.getComputingContext().getScopeItems().get(PresetConstant.ENTITY_DIM)).p2;

			// Only rows of the current context entity are deleted; the number after the first "_"
			// is used, so "P_E01_X" gives "E01_X".
			final String ctxEntity = entity.contains("_") ? entity.split("_", 2)[1] : entity;
			List<Long> deleteIds = Arrays.stream(extendResultSet.getEdResultSet().getRows())
                                              .filter(row -> ctxEntity.equals(row.getOriginalValue(PresetConstant.ENTITY_DIM)))
                                              .map(EDRow::getPkId)
                                              .collect(Collectors.toList());
			QueryCommand queryCommand = extendResultSet.getQueryCommand();
			SaveCommand clearCommand = null;
			// The clear command is built only when rows match, so a Pair with a null command means
			// nothing to delete.
			if(CollectionUtils.isNotEmpty(deleteIds)){
				clearCommand = new SaveCommand(queryCommand.getShowNumber(), queryCommand.getExtGroup(),
						queryCommand.getDatamodel());
				clearCommand.setFixDim(queryCommand.getFixDims());
				clearCommand.setParentOrg(queryCommand.getParentOrg());
				clearCommand.setDims(queryCommand.getDimselects());
				clearCommand.setCols(queryCommand.getExtselects());
			}
			// When not real-time, the ids and command are only returned for the caller to apply.
			if(isRealTime && clearCommand != null){
				ExtendService.deleteDataBySaveInfo(deleteIds, clearCommand);
			}
			return Pair.onePair(deleteIds, clearCommand);
		}else{
			return null;
		}
	}

	@Override
	public BigDecimal getColSum(IOutline outline, String number, String dataModelNum, XDMScopeInfo xdmScopeInfo) {
		ExtendsModel extendsModel = ExtendService.existExtendModel(dataModelNum, outline.getModelNum());
		if(extendsModel == null) {
			throw new BizRuleException(ResManager.loadKDString("getColSum函数参数中指定的拓展数据模型编码无效。", "AbstractBizRuleExtFuncService_2", "fi-bcm-business", new Object[0]));
		}
		checkValidXDMScopeInfo(extendsModel,xdmScopeInfo);
		FieldEntry fieldEntry = extendsModel.getFieldEntryByNumber(number);
		ExtField extField = fieldEntry.getExtField();
		// Only fields mapped to a numeric column can be summed.
		if(extField.getMapped().contains("numext")) {
			Map<String, Set<String>> bigMembersInData = getBigMembersInData(xdmScopeInfo);
			if(!bigMembersInData.isEmpty()){
				// Filters on dimensions listed by getBigMembersInData are removed from the query
				// and applied per row in getSumResult instead.
				xdmScopeInfo.getXdmFilters().removeIf(filter -> bigMembersInData.containsKey(filter.getName()));
			}
			boolean xdmScopeMultiDim = BizRuleUtil.isXDMScopeMultiDim(xdmScopeInfo);
			if(xdmScopeMultiDim){
				throw new BizRuleException(ResManager.loadKDString("拓展维规则背景维度不能有多个。", "ScriptBuiltinExtHelper_54", "fi-bcm-business", new Object[0]));
			}
			Map<String, String[]> dimNumMap = new HashMap<>(16);
			Map<String, String> dimQcpMap = new HashMap<>(16);
			QFilter qf = addXdmScopeFilter(extendsModel, xdmScopeInfo, outline, dimNumMap, dimQcpMap);
			ExtendResultSet extendResultSet = getExtendDataModel(extendsModel, outline, qf, dimNumMap, dimQcpMap, "ATTotal");
			return getSumResult(outline, number, bigMembersInData, extendResultSet);
		}else {
			throw new BizRuleException(String.format(ResManager.loadKDString("字段%s非数据类型，无法获取合计数。", "ScriptBuiltinExtHelper_34", "fi-bcm-business", new Object[0]), number));
		}
	}

	/**
	 * Rows are added only if, for every such dimension present in the result, the row value is in
	 * the allowed set; dimensions missing from the columns are ignored. An empty result sums to
	 * zero.
	 */
	private BigDecimal getSumResult(IOutline outline, String number, Map<String, Set<String>> bigMembersInData,
			ExtendResultSet extendResultSet) {
		BigDecimal sum = BigDecimal.ZERO;
		EDResultSetMetaData metaData = extendResultSet.getEdResultSet().getMetaData();
		EDRow[] rows = extendResultSet.getEdResultSet().getRows();
		for(EDRow row:rows) {
			List<Object> values = row.getValues();
			boolean matchAll = true;
			for(Map.Entry<String, Set<String>> entry:bigMembersInData.entrySet()) {
				String key = entry.getKey();
				Set<String> valueSet = entry.getValue();
				int colIndex = metaData.getColIndex(key);
				if(colIndex<0) {
					continue;
				}
				if(!valueSet.contains(values.get(colIndex).toString())) {
					matchAll = false;
					break;
				}
			}
			if(!matchAll) {
				continue;
			}
			sum = sum.add((BigDecimal)values.get(metaData.getColIndex(number)));
		}
		return sum;
	}
}
