package kd.fi.bcm.business.bizrule.extendscript.service;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.ParseException;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.script.jsengine.KRuntimeException;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.bizrule.BizRuleUtil;
import kd.fi.bcm.business.bizrule.extendscript.extendmodel.ExtendResultSet;
import kd.fi.bcm.business.extdata.model.ExtField;
import kd.fi.bcm.business.extdata.model.ExtFieldEntry;
import kd.fi.bcm.business.extdata.model.ExtendsModel;
import kd.fi.bcm.business.extdata.sql.EDRow;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DataTypeEnum;
import kd.fi.bcm.common.exception.BizRuleException;
import kd.fi.bcm.computing.XDMScopeInfo;
import kd.fi.bcm.computing.datasource.IOutline;
import kd.fi.bcm.computing.member.ScriptMemberExtDimensionNode;
import kd.fi.bcm.spread.common.util.DateTimeUtils;
import org.apache.commons.lang3.time.DateUtils;

/**
 * Validates and converts values written into extended data columns, with the
 * enum, text, date and numeric checks that go with them.
 */
public class AbstractBizRuleExtFuncService implements IBizRuleExtFuncService {

    @Override
    public void setColValue(IOutline outline, Map<String, ScriptMemberExtDimensionNode> extDimensionNodeMap, String datamodelNum, Object value, String colNumber, XDMScopeInfo xdmScopeInfo) {
        ScriptMemberExtDimensionNode node = extDimensionNodeMap.get(colNumber);
        if (node == null) {
            throw new BizRuleException(String.format(ResManager.loadKDString("拓展模型不存在编码为%s的字段成员。", "ScriptBuiltinExtHelper_19", "fi-bcm-business"), colNumber));
        }
        // Returns without writing anything when editing is not allowed. The unknown-column check
        // above still runs first, so an unknown column fails even in read-only scopes.
        if (!BizRuleUtil.canEditExtData(outline, xdmScopeInfo)) {
            return;
        }
        if (BizRuleUtil.isXDMScopeMultiDim(xdmScopeInfo)) {
            throw new BizRuleException(ResManager.loadKDString("拓展维规则背景维度不能有多个。", "ScriptBuiltinExtHelper_54", "fi-bcm-business"));
        }
        ExtendResultSet extendResultSet = getExtendModel(datamodelNum, outline, xdmScopeInfo, "EntityInput");
        checkEnable(extendResultSet);
        // Summed (aggregated) query results are not written. The call returns silently instead of
        // raising an error.
        if (extendResultSet.getQueryCommand().isNeedSum()) {
            return;
        }
        BizRuleUtil.validCanMergeOrgEditData(outline, extendResultSet.getEdResultSet(), extendResultSet.getQueryCommand());
        List<ExtFieldEntry> extFieldEntry = extendResultSet.getExtendsModel().getExtFieldEntry();
        for (ExtFieldEntry fieldEntry : extFieldEntry) {
            ExtField extField = fieldEntry.getExtField();
            // The loop only acts on the field whose id matches the column node. If no entry
            // matches, the value is written as given, with no type check.
            if(extField.getId() != node.getId()){
                continue;
            }
            // A null value skips all type checks and goes on to the required-field check below.
            // That check is the only place where null is rejected.
            if (value == null) {
                break;
            }
            String dataType = extField.getDataType();
            if (DataTypeEnum.ENUMTP.getOIndex().equals(dataType)) {
                if (extField.getEnumItemId() != 0) {
                    Object finalValue = value;
                    // Enum item and enum value lookups are cached per thread. The item is keyed by
                    // id, and the values are keyed by model number plus enum item id.
                    DynamicObject object = (DynamicObject) ThreadCache.get("enumitemid-" + extField.getEnumItemId(), () -> {
                        return QueryServiceHelper.queryOne("bcm_enumitem", "id,datatype", new QFilter("id", "=", extField.getEnumItemId()).toArray());
                    });
                    QFilter qf = new QFilter("enumitemid", "=", extField.getEnumItemId());
                    qf.and(new QFilter("model", "=", extendResultSet.getExtendsModel().getModelId()));
                    DynamicObjectCollection dyos = (DynamicObjectCollection) ThreadCache.get("enumvalue|" + outline.getModelNum() + "|" + extField.getEnumItemId(), () -> {
                        return QueryServiceHelper.query("bcm_enumvalue", "id,datatype,enumvalue", qf.toArray());
                    });
                    List<String> enumValues = dyos.stream().map(dyo -> dyo.getString("enumvalue")).collect(Collectors.toList());
                    // Datatypes "1", "5" and "2" are compared as numbers, and "4" is compared as a
                    // date. Any other datatype falls through to the string comparison below.
                    if (object.getString("datatype").equals("1") || object.getString("datatype").equals("5") || object.getString("datatype").equals("2")) {
                        Optional<String> first = enumValues.stream().filter(val -> {
                            // Matching uses BigDecimal.compareTo, not string equality, so scale is
                            // ignored. For example, a value of 1.0 matches a stored enum value of
                            // "1". Stored values that are not numeric throw NumberFormatException
                            // here instead of the mismatch error.
                            return new BigDecimal(val).compareTo(new BigDecimal(finalValue.toString())) == 0;
                        }).findFirst();
                        if (!first.isPresent()) {
                            throw new BizRuleException(ResManager.loadKDString("字段成员colCode的数据类型与设置的值类型不匹配。", "ScriptBuiltinExtHelper_20", "fi-bcm-business"));
                        } else {
                            value = new BigDecimal(value.toString());
                        }
                    } else if (object.getString("datatype").equals("4")) {
                        try {
                            if (value instanceof Date) {
                                Optional<String> optional = enumValues.stream().filter(val -> {
                                    try {
                                        // Dates are matched by calendar day only, so the time of
                                        // day in the value is ignored.
                                        return DateUtils.isSameDay((Date) finalValue, DateTimeUtils.parseDate(val));
                                    } catch (ParseException e1) {
                                        throw new BizRuleException(ResManager.loadKDString("字段成员colCode的数据类型与设置的值类型不匹配。", "ScriptBuiltinExtHelper_20", "fi-bcm-business"));
                                    }
                                }).findFirst();
                                if (!optional.isPresent()) {
                                    throw new BizRuleException(ResManager.loadKDString("字段成员colCode的数据类型与设置的值类型不匹配。", "ScriptBuiltinExtHelper_20", "fi-bcm-business"));
                                }
                            } else if (value instanceof String) {
                                Date tempDate = getDateByDateStr((String) value, ResManager.loadKDString("字段成员colCode的数据类型与设置的值类型不匹配。", "ScriptBuiltinExtHelper_20", "fi-bcm-business"));
                                Optional<String> optional = enumValues.stream().filter(val -> {
                                    try {
                                        return DateUtils.isSameDay(tempDate, DateTimeUtils.parseDate(val));
                                    } catch (ParseException e1) {
                                        throw new BizRuleException(ResManager.loadKDString("字段成员colCode的数据类型与设置的值类型不匹配。", "ScriptBuiltinExtHelper_20", "fi-bcm-business"));
                                    }
                                }).findFirst();
                                if (!optional.isPresent()) {
                                    throw new BizRuleException(ResManager.loadKDString("字段成员colCode的数据类型与设置的值类型不匹配。", "ScriptBuiltinExtHelper_20", "fi-bcm-business"));
                                }
                                // The parsed Date replaces the string, so the stored value is a
                                // Date rather than the original text.
                                value = tempDate;
                            } else {
                                throw new BizRuleException(ResManager.loadKDString("字段成员colCode的数据类型与设置的值类型不匹配。", "ScriptBuiltinExtHelper_20", "fi-bcm-business"));
                            }
                        } catch (ParseException e) {
                            throw new KRuntimeException(String.format(ResManager.loadKDString("%1$s不在%2$s的枚举值列表中。","ScriptBuiltinExtHelper_21","fi-bcm-business"), value, colNumber));
                        }
                    } else if (!enumValues.contains(value.toString()) && value.toString().trim().length() > 0) {
                        throw new KRuntimeException(String.format(ResManager.loadKDString("%1$s不在%2$s的枚举值列表中。", "ScriptBuiltinExtHelper_21", "fi-bcm-business"), value, colNumber));
                    }
                }
            } else if (DataTypeEnum.TXT.getOIndex().equals(dataType)) {
                if (!(value instanceof String)) {
                    throw new BizRuleException(ResManager.loadKDString("字段成员colCode的数据类型与设置的值类型不匹配。", "ScriptBuiltinExtHelper_20", "fi-bcm-business"));
                }
            } else if (DataTypeEnum.DATETP.getOIndex().equals(dataType)) {
                if (value instanceof String) {
                    try {
                        value = getDateByDateStr((String) value, ResManager.loadKDString("字段成员colCode的数据类型与设置的值类型不匹配。", "ScriptBuiltinExtHelper_20", "fi-bcm-business"));
                    } catch (ParseException e) {
                        throw new BizRuleException(ResManager.loadKDString("字段成员colCode的数据类型与设置的值类型不匹配。", "ScriptBuiltinExtHelper_20", "fi-bcm-business"));
                    }
                } else if (!(value instanceof Date)) {
                    throw new BizRuleException(ResManager.loadKDString("字段成员colCode的数据类型与设置的值类型不匹配。", "ScriptBuiltinExtHelper_20", "fi-bcm-business"));
                }
            } else if (DataTypeEnum.PROPORTION.getOIndex().equals(dataType) && value instanceof String) {
                String percent = (String) value;
                if (!percent.matches("\\d+(\\.\\d+)?%")) {
                    throw new BizRuleException(ResManager.loadKDString("字段成员colCode的数据类型与设置的值类型不匹配。", "ScriptBuiltinExtHelper_20", "fi-bcm-business"));
                }
                // Strips the trailing "%" and scales to a fraction, kept to 4 decimal places with
                // HALF_UP rounding. For example, "12.5%" becomes 0.1250 and "33.33333%" becomes
                // 0.3333. The regex above only admits unsigned decimal digits before the "%", so
                // inputs such as "-5%" or "5 %" are rejected before this line runs.
                value = new BigDecimal(percent.replace("%", "")).divide(new BigDecimal("100"), 4, RoundingMode.HALF_UP);
            } else {
                if (!(value instanceof Number)) {
                    throw new BizRuleException(ResManager.loadKDString("字段成员colCode的数据类型与设置的值类型不匹配。", "ScriptBuiltinExtHelper_20", "fi-bcm-business"));
                }
                // Numbers are normalised to BigDecimal via toString. A Double keeps its decimal
                // string form, for example 0.1 becomes 0.1, not its binary expansion.
                value = new BigDecimal(value.toString());
            }
        }

        //校验是否必录
        checkMustInputAndSame(extendResultSet, value, node.getId(), colNumber);

        // Builds a map from row primary key to column-to-value. Every row in the result set gets
        // the same value for this column, and rows that repeat a key share one map.
        Map<Long, Map<String, Object>> updateValues = new HashMap<>(16);
        EDRow[] rows = extendResultSet.getEdResultSet().getRows();
        for (EDRow row : rows) {
            row.getMetaData().getColIndex(colNumber);
            if (!updateValues.containsKey(row.getPkId())) {
                Map<String, Object> fieldToValueMap = new HashMap<>(1);
                fieldToValueMap.put(colNumber, value);
                updateValues.put(row.getPkId(), fieldToValueMap);
            } else {
                updateValues.get(row.getPkId()).put(colNumber, value);
            }
        }
        extendResultSet.setUpdateValues(updateValues);
        // 执行保存拓展数据方法
        extendResultSet.save();
    }

    /**
     * Only a null value is checked, and only against the required flag of the matching field.
     * Non-null values, including empty strings, always pass.
     */
    private void checkMustInputAndSame(ExtendResultSet extendResultSet, Object newValue, long colId, String colNum) {
        // 查询时如果有值中有null值需要判断 是否必录 因为只要有一行必录是不允许 value为null的。
        if (newValue == null) {
            ExtendsModel extendsModel = extendResultSet.getExtendsModel();
            List<ExtFieldEntry> fieldEntry = extendsModel.getExtFieldEntry();
            for (ExtFieldEntry extField : fieldEntry) {
                if (extField.getExtField().getId() == colId && extField.getIsNecessary()) {
                    throw new BizRuleException(String.format(ResManager.loadKDString("%s为必录字段不能为空。", "ScriptBuiltinExtHelper_51", "fi-bcm-business"), colNum));
                }
            }
        }
    }

    protected void checkEnable(ExtendResultSet extendResultSet){
        ExtendsModel extendsModel = extendResultSet.getExtendsModel();
        // A model counts as enabled only when its enable flag is exactly "1". Null or any other
        // value is treated as disabled.
        if (!"1".equals(extendsModel.getEnable())){
            throw new BizRuleException(ResManager.loadKDString("无法修改禁用状态的拓展数据模型数据。", "ScriptBuiltinExtHelper_22", "fi-bcm-business"));
        }
    }
    protected void checkEnable(ExtendsModel extendsModel){
        if (!"1".equals(extendsModel.getEnable())){
            throw new BizRuleException(ResManager.loadKDString("无法修改禁用状态的拓展数据模型数据。", "ScriptBuiltinExtHelper_22", "fi-bcm-business"));
        }
    }

	/**
	 * Validates a value for a new row and returns the converted value. The value is a BigDecimal
	 * for numeric enums or a Date for date strings; otherwise it is returned unchanged. A null
	 * value with any check-bearing type throws instead of passing.
	 */
	private Object checkInsertRowDataType(String extModelNum, final long modelId, ExtField extField, Object value) {
		Object newObj = value;
		String dataType = extField.getDataType();
		String pid = extField.getNumber();
		if (DataTypeEnum.ENUMTP.getOIndex().equals(dataType)) {
			if (extField.getEnumItemId() != 0) {
				Object finalValue = value;
				DynamicObject object = (DynamicObject) ThreadCache.get("enumitemid-" + extField.getEnumItemId(),
						() -> QueryServiceHelper.queryOne("bcm_enumitem", "id,datatype",
								new QFilter("id", "=", extField.getEnumItemId()).toArray()));
				QFilter qf = new QFilter("enumitemid", "=", extField.getEnumItemId());
				qf.and(new QFilter("model", "=", modelId));
				// The cache key resolves the model number from modelId, so it shares entries with
				// setColValue's outline-based key for the same model.
				DynamicObjectCollection dyos = (DynamicObjectCollection) ThreadCache.get(
						"enumvalue|" + MemberReader.findModelNumberById(modelId) + "|" + extField.getEnumItemId(),
						() -> QueryServiceHelper.query("bcm_enumvalue", "id,datatype,enumvalue", qf.toArray()));
				List<String> enumValues = dyos.stream().map(dyo -> dyo.getString("enumvalue"))
						.collect(Collectors.toList());
				if (object.getString("datatype").equals("1") || object.getString("datatype").equals("5")
						|| object.getString("datatype").equals("2")) {
					// Unlike setColValue, this check also accepts a value that is numerically zero
					// even when zero is not in the enum list. It still requires the list to be
					// non-empty, because findFirst gets nothing to test on an empty stream.
					Optional<String> first = enumValues.stream()
							.filter(val -> new BigDecimal(val).compareTo(new BigDecimal(finalValue.toString())) == 0
									|| (new BigDecimal(finalValue.toString())).equals(BigDecimal.ZERO))
							.findFirst();
					if (!first.isPresent()) {
						throw new BizRuleException(getFieldTypeNotMatchExpStr(extModelNum, value, pid));
					} else {
						newObj = new BigDecimal(value.toString());
					}
				} else if (object.getString("datatype").equals("4")) {
					try {
						if (value instanceof Date) {
							Optional<String> optional = enumValues.stream().filter(val -> {
								try {
									return DateUtils.isSameDay((Date) finalValue, DateTimeUtils.parseDate(val));
								} catch (ParseException e1) {
									throw new BizRuleException(getFieldTypeNotMatchExpStr(extModelNum, value, pid));
								}
							}).findFirst();
							if (!optional.isPresent()) {
								throw new BizRuleException(getFieldTypeNotMatchExpStr(extModelNum, value, pid));
							}
						} else if (value instanceof String) {
							Date tempDate = getDateByDateStr((String) value, getFieldTypeNotMatchExpStr(extModelNum, value, pid));
							Optional<String> optional = enumValues.stream().filter(val -> {
								try {
									return DateUtils.isSameDay(tempDate, DateTimeUtils.parseDate(val));
								} catch (ParseException e1) {
									throw new BizRuleException(getFieldTypeNotMatchExpStr(extModelNum, value, pid));
								}
							}).findFirst();
							if (!optional.isPresent()) {
								throw new BizRuleException(getFieldTypeNotMatchExpStr(extModelNum, value, pid));
							}
							newObj = tempDate;
						} else {
							throw new BizRuleException(getFieldTypeNotMatchExpStr(extModelNum, value, pid));
						}
					} catch (ParseException e) {
						throw new KRuntimeException(
								String.format(ResManager.loadKDString("%1$s不在%2$s的枚举值列表中。", "ScriptBuiltinExtHelper_21", "fi-bcm-business"),
										value, extField.getNumber()));
					}
				} else if (!enumValues.contains(value.toString()) && value.toString().trim().length() > 0) {
					throw new BizRuleException(
							String.format(ResManager.loadKDString("%1$s不在%2$s的枚举值列表中。", "ScriptBuiltinExtHelper_21", "fi-bcm-business"),
									value, extField.getNumber()));
				}
			}
		} else if (DataTypeEnum.TXT.getOIndex().equals(dataType)) {
			if (!(value instanceof String)) {
				throw new BizRuleException(getFieldTypeNotMatchExpStr(extModelNum, value, pid));
			}
		} else if (DataTypeEnum.DATETP.getOIndex().equals(dataType)) {
			if (value instanceof String) {
				try {
					newObj = getDateByDateStr((String) value, getFieldTypeNotMatchExpStr(extModelNum, value, pid));
				} catch (ParseException e) {
					throw new BizRuleException(getFieldTypeNotMatchExpStr(extModelNum, value, pid));
				}
			} else if (!(value instanceof Date)) {
				throw new BizRuleException(getFieldTypeNotMatchExpStr(extModelNum, value, pid));
			}
		} else if (!(value instanceof Integer) && !(value instanceof Double)
				&& !(value instanceof BigDecimal)) {
			throw new BizRuleException(getFieldTypeNotMatchExpStr(extModelNum, value, pid));
		}
		return newObj;
	}

}
