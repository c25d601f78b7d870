package kd.fi.bcm.business.bizrule.extendscript.service;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.bizrule.BizRuleUtil;
import kd.fi.bcm.business.bizrule.extendscript.QueryCommand;
import kd.fi.bcm.business.bizrule.extendscript.SaveCommand;
import kd.fi.bcm.business.bizrule.extendscript.extendmodel.ExtendResultSet;
import kd.fi.bcm.business.extdata.ExtDataServiceHelper;
import kd.fi.bcm.business.extdata.sql.EDColumn;
import kd.fi.bcm.business.extdata.sql.EDResultSetMetaData;
import kd.fi.bcm.business.extdata.sql.EDRow;
import kd.fi.bcm.business.invest.extdim.model.InvEDSaveComInfo;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.exception.BizRuleException;
import kd.fi.bcm.common.util.ChineseUtil;
import kd.fi.bcm.computing.XDMDimensionFilterItem;
import kd.fi.bcm.computing.XDMScopeInfo;
import kd.fi.bcm.computing.datasource.IOutline;
import kd.fi.bcm.spread.common.util.DateTimeUtils;

public class AbstractBizRuleExtFuncService implements IBizRuleExtFuncService {

	private static String getFieldTypeNotMatchExpStr(String extModelNum, Object fielValue, String extField) {
		return String.format(ResManager.loadKDString("%1$s模型的save方法，保存数据[%2$s]，与字段[%3$s]数据类型不匹配。",
				"ScriptBuiltinExtHelper_23", "fi-bcm-business", new Object[0]), extModelNum, fielValue, extField);
	}

	/**
	 * Accepts three forms: digits split by CJK characters (for example, year-char, month-char,
	 * day-char), "yyyy/MM/dd", or a form handled by DateTimeUtils. Strings containing "T" are
	 * first converted from UTC text.
	 */
	public Date getDateByDateStr(String value, String description) throws ParseException {
		Date tempDate;
		if (ChineseUtil.hasChinese(value)) {
			// Exactly three numeric parts are required. A trailing CJK character leaves no empty
			// last element because split drops trailing empty strings.
			String[] split = value.split("[\u4e00-\u9fa5]");
			if (split.length != 3) {
				throw new BizRuleException(description);
			}
			int year = Integer.parseInt(split[0]);
			// Calendar中月份从0开始
			int month = Integer.parseInt(split[1]) - 1;
			int day = Integer.parseInt(split[2]);
			Calendar calendar = Calendar.getInstance();
			// Time fields are zeroed, but milliseconds keep the current Calendar value.
			calendar.set(year, month, day, 0, 0, 0);
			tempDate = calendar.getTime();
		} else if (value.contains("/")) {
			SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy/MM/dd");
			tempDate = simpleDateFormat.parse(value);
		} else {
			if (value.contains("T")) {
				value = DateTimeUtils.parseUTC(value);
			}
			tempDate = DateTimeUtils.parseDate(value);
		}
		return tempDate;
	}

	/**
	 * Builds the new row in metadata column order. Names missing from valueMap become null, and
	 * every Number is widened to BigDecimal so the key comparison can cast it.
	 */
	private List<Object> getNewValues(Map<String, Object> valueMap, ExtendResultSet extendResultSet) {
		EDResultSetMetaData metaData = extendResultSet.getEdResultSet().getMetaData();
		List<Object> values = new LinkedList<>();
		List<EDColumn> colMetaDatas = metaData.getColMetaDatas();
		for (EDColumn colMetaData : colMetaDatas) {
			Object value = valueMap.get(colMetaData.getMdName());
			if (value instanceof Number) {
				values.add(new BigDecimal(value.toString()));
			} else {
				values.add(value);
			}
		}

		return values;
	}

	private boolean buildSaveCommand(Map<String, Boolean> uniqueMap, ExtendResultSet extendResultSet,
			List<Object> values, SaveCommand saveCommand) {
		EDResultSetMetaData metaData = extendResultSet.getEdResultSet().getMetaData();
		QueryCommand queryCommand = extendResultSet.getQueryCommand();
		String[] extSelects = queryCommand.getExtselects();
		String[] dimselects = queryCommand.getDimselects();
		saveCommand.setCols(extSelects);
		saveCommand.setDims(dimselects);
		saveCommand.setFixDim(queryCommand.getFixDims());
		saveCommand.setParentOrg(queryCommand.getParentOrg());

		List<EDColumn> colMetaDatas = metaData.getColMetaDatas();
		StringBuilder tarRow = new StringBuilder();
		for (EDColumn colMetaData : colMetaDatas) {
			Boolean isUnique = uniqueMap.get(colMetaData.getMdName());
			int colIndex = colMetaData.getColIndex();
			Object tarValue = values.get(colIndex);
			// Unboxing throws NullPointerException when a column name is missing from uniqueMap,
			// so every metadata column must have an entry.
			if (isUnique) {
				if (tarValue == null) {
					// Null and empty-string unique values both map to "null", so they match each
					// other when rows are compared.
					tarRow.append("null").append("|");
					continue;
				}
				if (tarValue instanceof Number) {
					// 底层行号没有去除小数末尾无效的0
					// 按照行号去匹配时，需要保证相同的数值，需要去除无效的0的值才能匹配上
					tarRow.append(((BigDecimal) tarValue).stripTrailingZeros().toPlainString()).append("|");
				} else {
					tarRow.append(StringUtils.isEmpty(tarValue.toString()) ? "null" : tarValue.toString()).append("|");
				}
			}
		}
		boolean isUpdate = false;
		// 表不存在唯一值，直接添加数据
		if (StringUtils.isEmpty(tarRow.toString())) {
			// Values are laid out with dimension columns first, then the extension columns. This
			// depends on getColIndex following that order.
			List<String> dimValues = values.subList(0, dimselects.length).stream()
					.map(dim -> dim == null ? null : dim.toString()).collect(Collectors.toList());
			List<Object> extValues = values.subList(dimselects.length, values.size());
			saveCommand.addValue(extValues.toArray(), dimValues.toArray(new String[0]));
		} else {
			EDRow[] rows = extendResultSet.getEdResultSet().getRows();
			// Rows are keyed by StringBuilder, which uses identity equality, so lookups go through
			// the stream scan with contentEquals below. If two stored rows build the same key, the
			// one matched is not defined.
			Map<StringBuilder, EDRow> srcRows = new HashMap<>(16);
			for (EDRow row : rows) {
				StringBuilder temp = new StringBuilder();
				List<Object> rowValues = row.getValues();
				for (EDColumn colMetaData : colMetaDatas) {
					Boolean isUnique = uniqueMap.get(colMetaData.getMdName());
					int colIndex = colMetaData.getColIndex();
					Object tarValue = rowValues.get(colIndex);
					if (isUnique) {
						if (tarValue == null) {
							temp.append("null").append("|");
							continue;
						}
						if (tarValue instanceof Number) {
							// 底层行号没有去除小数末尾无效的0
							// 按照行号去匹配时，需要保证相同的数值，需要去除无效的0的值才能匹配上
							temp.append(((BigDecimal) tarValue).stripTrailingZeros().toPlainString()).append("|");
						} else {
							temp.append(StringUtils.isEmpty(tarValue.toString()) ? "null" : tarValue.toString())
									.append("|");
						}
					}
				}
				srcRows.put(temp, row);
			}

			Optional<StringBuilder> first = srcRows.keySet().stream()
					.filter(row -> row.toString().contentEquals(tarRow)).findFirst();
			isUpdate = first.isPresent();
			// 表存在唯一值，判断数据是否修改
			if (isUpdate) {
				EDRow edRow = srcRows.get(first.get());
				List<Object> finalValues = new LinkedList<>();
				// 需要更新的数据，新值非空时替换旧值
				List<Object> oldValues = edRow.getValues();
				List<EDColumn> cols = edRow.getMetaData().getColMetaDatas();
				for (EDColumn col : cols) {
					int colIndex = col.getColIndex();
					Object oldValue = oldValues.get(colIndex);
					Object newValue = values.get(colIndex);
					// On update, a null new value keeps the stored value, so a field cannot be
					// cleared to null this way.
					if (newValue == null) {
						finalValues.add(oldValue);
						continue;
					}
					finalValues.add(newValue);
				}
				List<String> dimValues = finalValues.subList(0, dimselects.length).stream()
						.map(dim -> dim == null ? null : dim.toString()).collect(Collectors.toList());
				List<Object> extValues = finalValues.subList(dimselects.length, finalValues.size());
				saveCommand.putUpdateValues(edRow.getPkId(), extValues.toArray(), dimValues.toArray(new String[0]));
			} else {
				List<String> dimValues = values.subList(0, dimselects.length).stream()
						.map(dim -> dim == null ? null : dim.toString()).collect(Collectors.toList());
				List<Object> extValues = values.subList(dimselects.length, values.size());
				saveCommand.addValue(extValues.toArray(), dimValues.toArray(new String[0]));
			}
		}
		return isUpdate;
	}

	@Override
	public SaveCommand insertRow(IOutline outline, String datamodelNum, SaveCommand oldSaveCommand, String colNumbers,
			Object[] values) {
		// The query result is cached per thread for each model pair. Repeated insertRow calls in
		// one thread reuse the first result and do not see rows saved since.
		ExtendResultSet extendResultSet = (ExtendResultSet) ThreadCache.get(
				outline.getModelNum() + "|" + datamodelNum + "|" + "insertRow",
				() -> beforeInsertRow(outline, datamodelNum, colNumbers));

		// A 2-D array is treated as many rows, and each row is merged into the first SaveCommand.
		// Single-row input is merged only when a previous command exists.
		if (values instanceof Object[][]) {
			SaveCommand saveCommand = getSaveCommand(outline, colNumbers, (Object[]) ((Object[][]) values)[0],
					extendResultSet, false, oldSaveCommand);
			if (oldSaveCommand == null) {
				oldSaveCommand = saveCommand;
			}
			// Row 0 already produced oldSaveCommand when it was null, so merging starts from index
			// 1 to avoid adding row 0 twice.
			for (int i = 1; i < values.length; i++) {
				SaveCommand saveCommand1 = getSaveCommand(outline, colNumbers, (Object[]) ((Object[][]) values)[i],
						extendResultSet, false, oldSaveCommand);
				oldSaveCommand.getUpdateValues().putAll(saveCommand1.getUpdateValues());
				oldSaveCommand.getValue().addAll(saveCommand1.getValue());
			}
		} else {
			if (values != null) {
				SaveCommand saveCommand = getSaveCommand(outline, colNumbers, values, extendResultSet, false,
						oldSaveCommand);
				if (oldSaveCommand == null) {
					return saveCommand;
				}
				oldSaveCommand.getUpdateValues().putAll(saveCommand.getUpdateValues());
				oldSaveCommand.getValue().addAll(saveCommand.getValue());
			}
		}
		return oldSaveCommand;
	}

	@Override
	public void copy(IOutline outline, String dataModelNum, String tarATCode, String ctxDimStr,
			SaveCommand oldSaveCommand) {

		// 校验是否指定了有效的目标审计线索成员
		String tarATMembrNumber;
		// The target is either a plain member number or "prefix@number". Only the part after the
		// first "@" is checked and used.
		if (!tarATCode.contains("@")) {
			if (MemberReader.findMemberByNumber(outline.getModelNum(), "AuditTrail",
					tarATCode) == IDNumberTreeNode.NotFoundTreeNode) {
				throw new BizRuleException(ResManager.loadKDString("拓展数据模型的copy函数必须指定有效的目标审计线索成员。",
						"ScriptBuiltinExtHelper_47", "fi-bcm-business", new Object[0]));
			}
			tarATMembrNumber = tarATCode;
		} else {
			String[] split = tarATCode.split("@", 2);
			IDNumberTreeNode memberByNumber = MemberReader.findMemberByNumber(outline.getModelNum(), "AuditTrail",
					split[1]);
			if (memberByNumber == IDNumberTreeNode.NotFoundTreeNode) {
				throw new BizRuleException(ResManager.loadKDString("拓展数据模型的copy函数必须指定有效的目标审计线索成员。",
						"ScriptBuiltinExtHelper_47", "fi-bcm-business", new Object[0]));
			}
			tarATMembrNumber = split[1];
		}

		Map<String, String> srcDimMap = BizRuleUtil.parseDimStr(outline.getModelNum(), ctxDimStr);

		// 获取当前上下文维度
		HashMap<String, String> ctxDimMap = new HashMap<>(16);
		outline.getComputingContext().getScopeItems().forEach((k, v) -> {
			String s = ctxDimMap.put(k, v.p2);
		});
		ctxDimMap.put("AuditTrail", tarATMembrNumber);
		// The current context always gets the target audit trail. The source gets it only when
		// ctxDimStr names none, in which case copying still needs another dimension to differ.
		srcDimMap.putIfAbsent("AuditTrail", tarATMembrNumber);
		// 维度组合相同时，异常
		if (isSameDimensions(srcDimMap, ctxDimMap)) {
			throw new BizRuleException(ResManager.loadKDString(
					"拓展数据模型的copy函数必须指定来源数据的上下文维度组合或审计线索，且至少有一个上下文维度成员与当前上下文维度成员不一致。",
					"ScriptBuiltinExtHelper_48", "fi-bcm-business", new Object[0]));
		}

		Collection<XDMDimensionFilterItem> xdmFilters = new ArrayList<>(10);
		srcDimMap.forEach((k, v) -> {
			ArrayList<Object> values = new ArrayList<>(1);
			values.add(v);
			XDMDimensionFilterItem filter = new XDMDimensionFilterItem(k, "in", values);
			xdmFilters.add(filter);
		});
		XDMScopeInfo xdmScopeInfo = new XDMScopeInfo(xdmFilters);
		xdmScopeInfo.setExtendsmodelNumber(dataModelNum);

		Collection<XDMDimensionFilterItem> xdmDelFilters = new ArrayList<>(1);
		xdmDelFilters.add(new XDMDimensionFilterItem("AuditTrail", "in",
				Lists.newArrayList(new Object[] { tarATMembrNumber })));
		XDMScopeInfo delXdmScopeInfo = new XDMScopeInfo(xdmDelFilters);
		delXdmScopeInfo.setExtendsmodelNumber(dataModelNum);

		ExtendResultSet xdmSet = (ExtendResultSet) getXDMSet(new Object[] { xdmScopeInfo }, 1, outline);

		// With no source rows, the target audit trail data is deleted and nothing is inserted.
		// This leaves the target empty.
		if (xdmSet.getEdResultSet().getRows().length < 1) {
			delRows(outline, dataModelNum, delXdmScopeInfo, true);
			return;
		}

		// The column list and row parameters both skip the context dimension columns so that their
		// positions stay aligned.
		String colNumbers = buildColNumbersStr(xdmSet, outline.getComputingContext().getScopeItems().keySet());
		Object[][] params = buildInsertRowParam(xdmSet, outline.getComputingContext().getScopeItems().keySet(),
				tarATMembrNumber);
		// The insert only runs when delRows returns parameters. The delete and the insert are then
		// applied together by overwrite.
		Pair<List<Long>, SaveCommand> delParms = delRows(outline, dataModelNum, delXdmScopeInfo, false);
		if (delParms != null) {
			SaveCommand saveCommand = insertRow(outline, dataModelNum, oldSaveCommand, colNumbers, params);
			if (saveCommand == null) {
				return;
			}
			overwrite(outline, delParms, saveCommand);
		}
	}

	private String buildColNumbersStr(ExtendResultSet xdmSet, Set<String> dimKeys) {
		EDRow[] rows = xdmSet.getEdResultSet().getRows();
		if (rows == null || rows.length < 1) {
			return "";
		}

		return rows[0].getMetaData().getColMetaDatas().stream().map(EDColumn::getMdName)
				.filter(mdName -> !dimKeys.contains(mdName)).collect(Collectors.joining(","));
	}

	/**
	 * Assumes at least one row, because rows[0] supplies the column layout; copy checks this
	 * before calling.
	 */
	private Object[][] buildInsertRowParam(ExtendResultSet xdmSet, Set<String> dimKeys, String tarAT) {
		EDRow[] rows = xdmSet.getEdResultSet().getRows();
		List<Object[]> params = new ArrayList<>(rows.length);
		Set<Integer> indexSet = new HashSet<>(10);
		// If there is no AuditTrail column, ATIndex stays -1 and no value is replaced.
		int ATIndex = -1;
		int index = 0;
		for (EDColumn c : rows[0].getMetaData().getColMetaDatas()) {
			if (dimKeys.contains(c.getMdName())) {
				indexSet.add(index);
			}
			if (c.getMdName().equals("AuditTrail")) {
				ATIndex = index;
			}
			index++;
		}

		for (EDRow row : rows) {
			List<Object> values = row.getValues();
			List<Object> filterValues = new ArrayList<>(values.size());
			for (int i = 0; i < values.size(); i++) {
				if (indexSet.contains(i)) {
					continue;
				}
				// The source audit trail value is replaced with the target so that the copied rows
				// land under it.
				if (i == ATIndex) {
					filterValues.add(tarAT);
				} else {
					filterValues.add(values.get(i));
				}
			}
			params.add(filterValues.toArray());
		}
		return params.toArray(new Object[0][]);
	}

	/**
	 * Returns true when the source map is empty, because nothing differs.
	 */
	private boolean isSameDimensions(Map<String, String> srcDimMap, Map<String, String> ctxDimMap) {
		for (Map.Entry<String, String> entry : srcDimMap.entrySet()) {
			if (!ctxDimMap.containsKey(entry.getKey())
					|| !ctxDimMap.get(entry.getKey()).equals(entry.getValue())) {
				return false;
			}
		}

		return true;
	}

	private void overwrite(IOutline outline, Pair<List<Long>, SaveCommand> delParms, SaveCommand saveCommand) {
		ExtDataServiceHelper.overwrite(outline, delParms, saveCommand);
	}

	@Override
	public void save(IOutline outline, SaveCommand saveCommand) {
		BizRuleUtil.validCanMergeOrgEditData(outline, saveCommand);
		ExtDataServiceHelper.saveData(saveCommand);
	}

	/**
	 * This overload does nothing.
	 */
	@Override
	public void save(IOutline outline, List<InvEDSaveComInfo> saveCommand) {

	}

	@Override
	public void batchInsertRows(IOutline outline, String datamodelNum, long datamodelId, long extGroupId,
			String colNumbers, Object[] values, int count) {
		ExtendResultSet extendResultSet = beforeInsertRow(outline, datamodelNum, colNumbers);
		SaveCommand saveCommand = getSaveCommand(outline, colNumbers, values, extendResultSet, true);
		List<Object[]> value = saveCommand.getValue();
		if (!value.isEmpty()) {
			Object[] one = value.get(0);
			// After this loop the first row appears count + 1 times.
			for (int i = 0; i < count; i++) {
				value.add(one);
			}

		}
		ExtDataServiceHelper.saveData(saveCommand);
	}

}
