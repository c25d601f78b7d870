package kd.fi.bcm.business.bizrule.extendscript.service;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.StringJoiner;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.olap.dataSources.OlapConnection;
import kd.bos.orm.query.QFilter;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.bizrule.BizRuleUtil;
import kd.fi.bcm.business.bizrule.extendscript.extendmodel.ExtendResultSet;
import kd.fi.bcm.business.bizrule.extendscript.util.ExtendService;
import kd.fi.bcm.business.extdata.model.ExtendsModel;
import kd.fi.bcm.business.extdata.sql.EDResultSetMetaData;
import kd.fi.bcm.business.extdata.sql.EDRow;
import kd.fi.bcm.business.permission.cache.MembRangeItem;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.ParamConstant;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.dimension.FieldTypeEnum;
import kd.fi.bcm.common.enums.dimension.SysDimensionEnum;
import kd.fi.bcm.common.exception.BizRuleException;
import kd.fi.bcm.computing.ComputingContext;
import kd.fi.bcm.computing.XDMDimensionFilterItem;
import kd.fi.bcm.computing.XDMScopeInfo;
import kd.fi.bcm.computing.bizrule.BizRuleExecParam;
import kd.fi.bcm.computing.datasource.IOutline;
import kd.fi.bcm.computing.datasource.Outline;
import kd.fi.bcm.computing.model.NormalFilterItem;
import kd.fi.bcm.computing.model.SpecialFilterItem;
import kd.fi.bcm.computing.model.WhenFilterItem;
import kd.fi.bcm.computing.util.RuleExecuteServiceHelper;
import kd.fi.bcm.spread.common.util.DateTimeUtils;

import org.apache.commons.collections.CollectionUtils;

public class AbstractBizRuleExtFuncService implements IBizRuleExtFuncService {
	private static final Pattern WHEN_EQUAL_PATTERN = Pattern.compile("s\\.[^.=]*=");

	private static final Pattern WHEN_IN_PATTERN = Pattern.compile("s\\.[^.=]*\\.in\\(.*\\)");

	private static final Pattern WHEN_SPECIAL_PATTERN = Pattern.compile("[ts]\\.[^.=]*=\\s*[ts]\\.[^.=]*");

    public BigDecimal getColSum(String cube, String dataModel, String fieldNumber, Map<String, Pair<Long, String>> params, Map<String, String> dimScope, List<String> extScope) {
        ExtendsModel extendsModel = ExtendService.existExtendModel(dataModel, cube);
        IDNumberTreeNode entityNode = MemberReader.findEntityMemberById(cube, params.get(SysDimensionEnum.Entity.getNumber()).p1);
        // Cache key joins cube, data model, entity parent and entity numbers, then scenario, year,
        // period, currency and process numbers with "|", e.g. "C1|DM1|P|E|S|2024|M1|CNY|IRpt". It
        // is built from the entity's parent, so every entity is expected to have one; the
        // AuditTrail pair is not part of the key.
        String cacheKey = new StringJoiner("|").add(cube).add(dataModel).add(entityNode.getParent().getNumber()).add(entityNode.getNumber()).add(params.get(SysDimensionEnum.Scenario.getNumber()).p2)
                .add(params.get(SysDimensionEnum.Year.getNumber()).p2).add(params.get(SysDimensionEnum.Period.getNumber()).p2).add(params.get(SysDimensionEnum.Currency.getNumber()).p2).add(params.get(SysDimensionEnum.Process.getNumber()).p2).toString();
        // The map lives in the thread cache, so results are shared only by calls on the same
        // thread. The key is the extScope list itself, so later edits to that list would change
        // the key.
        Map<List<String>, ExtendResultSet> cacheMap = (Map<List<String>, ExtendResultSet>)ThreadCache.get(cacheKey, HashMap::new);
        ExtendResultSet extendResultSet = getSameExtScopeResult(cacheMap, extScope);
        Map<String, Set<String>> dimValuesMap = getDimValuesMap(cube, MemberReader.findModelIdByNum(cube), dimScope);
        IOutline outline = transferToOutline(cube, params);
        // The cached result set is reused only when extScope is empty; any non-empty scope
        // rebuilds the query and overwrites the cache entry, so the lookup above only saves work
        // for scope-less calls.
        if (extendResultSet == null || CollectionUtils.isNotEmpty(extScope)) {
            Set<String> extendsNumbers = extendsModel.getExtFieldEntry().stream().map(e -> e.getExtField().getNumber()).collect(Collectors.toSet());
            List<XDMScopeInfo> inScopeInfos = new ArrayList<XDMScopeInfo>();
            List<XDMScopeInfo> notInScopeInfos = new ArrayList<XDMScopeInfo>();
            for (String scopeStr : extScope) {
                // Each scope entry is "field@@code@@value"; with only two parts the value is
                // passed as null, which suits codes "9" and "10" (is null / is not null).
                String[] split = scopeStr.split("@@");
                if (split.length == 3) {
                    this.getCondition(split[0], split[1], split[2], inScopeInfos, notInScopeInfos, extendsModel);
                    continue;
                }
                this.getCondition(split[0], split[1], (String)null, inScopeInfos, notInScopeInfos, extendsModel);
            }
            // The AuditTrail parameter, when present, is always added as an "in" condition using
            // its number.
            if (params.get(SysDimensionEnum.AuditTrail.getNumber()) != null) {
                this.getCondition(SysDimensionEnum.AuditTrail.getNumber(), "1", params.get(SysDimensionEnum.AuditTrail.getNumber()).p2, inScopeInfos, notInScopeInfos, extendsModel);
            }
            XDMScopeInfo xdmScopeInfo = new XDMScopeInfo();
            XDMScopeInfo finalXdmScopeInfo = xdmScopeInfo;
            // Every include condition is merged into the one scope info through XDMScope, then
            // each exclude condition is removed with except, which returns a new object; that is
            // why xdmScopeInfo is reassigned while the lambda needs its own final copy.
            inScopeInfos.forEach(in -> finalXdmScopeInfo.XDMScope(extendsModel.getNumber(), extendsNumbers, new Object[]{in}));
            for (XDMScopeInfo no : notInScopeInfos) {
                xdmScopeInfo = (XDMScopeInfo)xdmScopeInfo.except(new Object[]{no});
            }
            checkValidXDMScopeInfo(extendsModel, xdmScopeInfo);
            Map<String, String[]> dimNumMap = new HashMap(16);
            Map<String, String> dimQcpMap = new HashMap<String, String>(16);
            QFilter qf = this.addXdmScopeFilter(extendsModel, xdmScopeInfo, outline, dimNumMap, dimQcpMap);
            extendResultSet = this.getExtendDataModel(extendsModel, outline, qf, dimNumMap, dimQcpMap, "ATTotal");
            cacheMap.put(extScope, extendResultSet);
        }
        return this.getSumResult(outline, fieldNumber, dimValuesMap, extendResultSet);
    }

    /**
     * 根据给的维归组织选择面，获取选择面的编码集合
     */
    private Map<String, Set<String>> getDimValuesMap(String cube, Long modelId, Map<String, String> dimScope) {
        Map<String, Set<String>> res = new HashMap<String, Set<String>>();
        String value;
        for (Map.Entry<String, String> entry : dimScope.entrySet()) {
            Set<String> numbers = new HashSet<String>();
            List<Map<String, String>> scopes = (List<Map<String, String>>) SerializationUtils.fromJsonString(entry.getValue(), List.class);
            for (Map<String, String> scope : scopes) {
                String id = scope.get("id");
                String number = scope.get("number");
                value = scope.get("scope");
                String entityNumber = MemberReader.getEntityNumberByDim(cube, entry.getKey());
                IDNumberTreeNode memberNode = MemberReader.findMemberByNumber(cube, entry.getKey(), number);
                if (SysDimensionEnum.InternalCompany.getNumber().equals(entry.getKey())) {
                    // For InternalCompany the set comes from matchItem4UnmodifiableSet and must
                    // not be added to later. For every dimension, each scope entry replaces the
                    // previous set, so only the last entry in the JSON list takes effect.
                    numbers = new MembRangeItem(entityNumber, memberNode.getId(), number, Integer.parseInt(value), false, modelId).matchItem4UnmodifiableSet();
                    continue;
                }
                Set<String> temp = new HashSet<String>();
                new MembRangeItem(entityNumber, memberNode.getId(), number, Integer.parseInt(value), false, modelId).matchItems(item -> temp.add(item.getNumber()));
                numbers = temp;
            }
            // Dimensions whose scope matched no members are left out, so they apply no restriction
            // to the sum.
            if (numbers.isEmpty()) continue;
            res.put(entry.getKey(), numbers);
        }
        return res;
    }

    /**
     * 转换成outline
     */
    private IOutline transferToOutline(String cube, Map<String, Pair<Long, String>> params) {
        OlapConnection olapConnection = RuleExecuteServiceHelper.getOlapConnection(cube);
        Outline outline = new Outline(olapConnection);
        BizRuleExecParam bizRuleExecParam = new BizRuleExecParam(cube);
        params.forEach((k, v) -> bizRuleExecParam.addCommonParamPair(k, v));
        outline.setComputingContext(new ComputingContext(olapConnection, outline, bizRuleExecParam.getCommonParam()));
        return outline;
    }
    /**
     * 把取数条件构造成XRuns
     */
    private void getCondition(String item, String code, String value, List<XDMScopeInfo> inScopeInfos, List<XDMScopeInfo> notInScopeInfos, ExtendsModel extendsModel) {
        XDMDimensionFilterItem filterItem = new XDMDimensionFilterItem();
        filterItem.setName(item);
        // Odd codes (1, 3, 5, 7) and codes 9 and 10 go to the include list; codes 2, 4, 6 and 8 go
        // to the exclude list. Code "6" excludes "<" and code "8" excludes ">". An unknown code
        // sets no condition, but the item's values are still filled in below.
        switch (code) {
            case "1": {
                filterItem.setCondition("in");
                inScopeInfos.add(new XDMScopeInfo(Collections.singletonList(filterItem)));
                break;
            }
            case "2": {
                filterItem.setCondition("in");
                notInScopeInfos.add(new XDMScopeInfo(Collections.singletonList(filterItem)));
                break;
            }
            case "3": {
                filterItem.setCondition("like");
                inScopeInfos.add(new XDMScopeInfo(Collections.singletonList(filterItem)));
                break;
            }
            case "4": {
                filterItem.setCondition("like");
                notInScopeInfos.add(new XDMScopeInfo(Collections.singletonList(filterItem)));
                break;
            }
            case "5": {
                filterItem.setCondition(">");
                inScopeInfos.add(new XDMScopeInfo(Collections.singletonList(filterItem)));
                break;
            }
            case "6": {
                filterItem.setCondition("<");
                notInScopeInfos.add(new XDMScopeInfo(Collections.singletonList(filterItem)));
                break;
            }
            case "7": {
                filterItem.setCondition("<");
                inScopeInfos.add(new XDMScopeInfo(Collections.singletonList(filterItem)));
                break;
            }
            case "8": {
                filterItem.setCondition(">");
                notInScopeInfos.add(new XDMScopeInfo(Collections.singletonList(filterItem)));
                break;
            }
            case "9": {
                filterItem.setCondition("is null");
                inScopeInfos.add(new XDMScopeInfo(Collections.singletonList(filterItem)));
                break;
            }
            case "10": {
                filterItem.setCondition("is not null");
                inScopeInfos.add(new XDMScopeInfo(Collections.singletonList(filterItem)));
                break;
            }
        }
        // Values are converted by type only for extension fields; other fields get the raw string,
        // without being split on commas.
        if (extendsModel.getFieldEntryByNumber(item) != null && extendsModel.getFieldEntryByNumber(item).getFieldType() == FieldTypeEnum.EXT_FIELD.getType()) {
            extendsModel.getFieldEntryByNumber(item).getExtField();
            Object valueByType = this.getValueByType(extendsModel, item, value, code);
            if (valueByType instanceof List) {
                filterItem.setValues((List)valueByType);
            } else if (valueByType != null) {
                filterItem.setValues(Collections.singletonList(valueByType));
            }
        } else if (value != null) {
            filterItem.setValues(Collections.singletonList(value));
        }
    }
    /**
     * 根据配置转换对应的类型对象，如果含有逗号，则返回集合。
     */
    private Object getValueByType(ExtendsModel extendsModel, String field, String value, String code) {
        if (StringUtils.isEmpty(value)) {
            return null;
        }
        // A comma makes the value a list, e.g. "1,2.5" on a numeric field becomes [1, 2.5].
        boolean multiValue = value.contains(",");
        Object res;
        if (extendsModel.getFieldEntryByNumber(field).getExtField().getMapped().contains("dateext")) {
            try {
                if (multiValue) {
                    String[] splits = value.split(",");
                    // In a list, a date that cannot be parsed becomes a null element; a single
                    // unparsable date is kept as the raw string.
                    res = Arrays.stream(splits).map(s -> {
                        try {
                            return DateTimeUtils.parseDate(s);
                        } catch (ParseException e) {
                            return null;
                        }
                    }).collect(Collectors.toList());
                } else {
                    res = DateTimeUtils.parseDate(value);
                }
            } catch (ParseException e) {
                res = value;
            }
        } else if (extendsModel.getFieldEntryByNumber(field).getExtField().getMapped().contains("numext")) {
            if (multiValue) {
                String[] splits = value.split(",");
                // A non-numeric part throws NumberFormatException, which is not caught here.
                res = Arrays.stream(splits).map(BigDecimal::new).collect(Collectors.toList());
            } else {
                res = new BigDecimal(value);
            }
        } else if (multiValue) {
            String[] splits = value.split(",");
            res = Arrays.asList(splits);
        } else {
            // LIKE and NOT LIKE values without a "%" are wrapped on both sides, e.g. "abc" becomes
            // "%abc%". This happens only for single text values.
            if ((ParamConstant.MethodEnum.LIKE.getCode().equals(code) || ParamConstant.MethodEnum.NOT_LIKE.getCode().equals(code)) && !value.contains("%")) {
                value = "%" + value + "%";
            }
            res = value;
        }
        return res;
    }

    /**
     * 根据取数范围在map中查找结果集
     */
    private ExtendResultSet getSameExtScopeResult(Map<List<String>, ExtendResultSet> resultSetMap, List<String> extScope) {
        for (Map.Entry<List<String>, ExtendResultSet> entry : resultSetMap.entrySet()) {
            List<String> src = entry.getKey();
            if (!isSameExtScope(src, extScope)) continue;
            return entry.getValue();
        }
        return null;
    }

    /**
     * Lists match when they have the same size and every entry of src occurs in extScope, whatever
     * the order. Duplicates are not counted, so ["a","a"] matches ["a","b"].
     */
    private boolean isSameExtScope(List<String> src, List<String> extScope) {
        if (src.size() == extScope.size()) {
            for (String conditionStr : src) {
                Optional<String> first = extScope.stream().filter(scope -> scope.equals(conditionStr)).findFirst();
                if (!first.isPresent()) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    @Override
    public Object[] getColValue(IOutline outline, long id, String number, String datamodelNum, XDMScopeInfo xdmScopeInfo) {
        Map<String, String[]> dimNumMap = new HashMap<String, String[]>(16);
        Map<String, String> dimQcpMap = new HashMap<String, String>(16);
        ExtendsModel extendsModel = ExtendService.existExtendModel(datamodelNum, outline.getModelNum());
        if (extendsModel == null) {
            throw new BizRuleException(ResManager.loadKDString("getColValue函数参数中指定的拓展数据模型编码无效。",
                    "AbstractBizRuleExtFuncService_3", "fi-bcm-business", new Object[0]));
        }
        checkValidXDMScopeInfo(extendsModel, xdmScopeInfo);
        // Only one background dimension is allowed in the scope.
        if (BizRuleUtil.isXDMScopeMultiDim(xdmScopeInfo)) {
            throw new BizRuleException(ResManager.loadKDString("拓展维规则背景维度不能有多个。", "ScriptBuiltinExtHelper_54", "fi-bcm-business", new Object[0]));
        }
        QFilter qf = this.addXdmScopeFilter(extendsModel, xdmScopeInfo, outline, dimNumMap, dimQcpMap);
        ExtendResultSet extendResultSet = this.getExtendDataModel(extendsModel, outline, qf, dimNumMap, dimQcpMap, "ATTotal");
        // One result per row, in row order. Date values are formatted as yyyy/MM/dd strings, and
        // all other values are returned unchanged.
        Object[] results = new Object[extendResultSet.getEdResultSet().getRows().length];
        int count = 0;
        EDResultSetMetaData metaData = extendResultSet.getEdResultSet().getMetaData();
        for (EDRow row : extendResultSet.getEdResultSet().getRows()) {
            List<Object> values = row.getValues();
            results[count] = values.get(metaData.getColIndex(number));
            if (values.get(metaData.getColIndex(number)) instanceof Date) {
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd");
                results[count] = dateFormat.format((Date)results[count]);
            }
            ++count;
        }
        return results;
    }

	@Override
	public WhenFilterItem when(IOutline outline, Object[] args) {
		WhenFilterItem whenFilterItem = new WhenFilterItem();
		Map<String, String> shortNums = MemberReader.getDimensionShortNumber2NumberMap(outline.getModelNum());
		for (Object arg : args) {
			// Null and empty arguments are skipped. Each remaining argument must be a single
			// condition, so a comma outside in(...) is rejected.
			if (arg == null || arg.toString().isEmpty()) {
				continue;
			}
			String str = arg.toString();
			if (str.contains(",")) {
				throw new BizRuleException(
						String.format(
								ResManager.loadKDString(
										"函数xCopy(目标审计线索编码,目标拓展数据模型编码,目标拓展数据模型的字段,来源拓展数据模型编码,来源拓展数据模型的字段,[从源模型取数条件表达式])， %s",
										"ScriptBuiltinExtHelper_47",
										"fi-bcm-computing", new Object[0]),
								ResManager.loadKDString("指定了无效的条件参数，请检查格式或字段编码",
										"ScriptBuiltinExtHelper_53", "fi-bcm-computing", new Object[0])));
			}
			// The field-to-field form "t.X = s.Y" is checked first, because "s.X = s.Y" would also
			// match the equality pattern. The side with prefix "s" becomes the first constructor
			// argument, and short dimension numbers are mapped to full numbers where known.
			if (WHEN_SPECIAL_PATTERN.matcher(str).find()) {
				String[] splits = str.split("=");
				String left = splits[0];
				String right = splits[1];
				String[] lefts = left.split("\\.");
				String[] rights = right.split("\\.");
				SpecialFilterItem specialFilterItem;
				if ("s".equals(lefts[0])) {
					specialFilterItem = new SpecialFilterItem(
							shortNums.getOrDefault(lefts[1].trim(), lefts[1]).trim(), 
							shortNums.getOrDefault(rights[1].trim(), rights[1].trim()));
				} else {
					specialFilterItem = new SpecialFilterItem(
							shortNums.getOrDefault(rights[1].trim(), rights[1]).trim(), 
							shortNums.getOrDefault(lefts[1].trim(), lefts[1].trim()));
				}
				whenFilterItem.addSpecial(specialFilterItem);
			} else if (WHEN_EQUAL_PATTERN.matcher(str).find()) {
				String[] splits = str.split("=");
				String col = splits[0].split("\\.")[1].trim();
				NormalFilterItem normalFilterItem = new NormalFilterItem(shortNums.getOrDefault(col, col), "=");
				String value = splits[1].trim();
				if (value.contains("'")) {
					value = value.replaceAll("'", "");
				}
				normalFilterItem.setValue(value);
				whenFilterItem.addNormal(normalFilterItem);
			} else if (WHEN_IN_PATTERN.matcher(str).find()) {
				// For "s.field.in(a,b)", the text splits on "." so splits[2] holds "in(...)".
				// Values that contain a dot are therefore cut off, and a missing ")" throws
				// StringIndexOutOfBoundsException.
				String[] splits = str.split("\\.");
				NormalFilterItem normalFilterItem = new NormalFilterItem(shortNums.getOrDefault(splits[1].trim(), splits[1].trim()), "in");
				String valueStr = splits[2].substring(splits[2].indexOf("(") + 1, splits[2].indexOf(")"));
				for (String val : valueStr.split(",")) {
					String value = val.trim();
					if (value.contains("'")) {
						value = value.replaceAll("'", "");
					}
					normalFilterItem.addValue(value);
				}
				whenFilterItem.addNormal(normalFilterItem);
			} else {
				throw new BizRuleException(
						String.format(
								ResManager.loadKDString(
										"函数xCopy(目标审计线索编码,目标拓展数据模型编码,目标拓展数据模型的字段,来源拓展数据模型编码,来源拓展数据模型的字段,[从源模型取数条件表达式])， %s",
										"ScriptBuiltinExtHelper_47",
										"fi-bcm-computing", new Object[0]),
								ResManager.loadKDString("指定了无效的条件参数，请检查格式或字段编码",
										"ScriptBuiltinExtHelper_53", "fi-bcm-computing", new Object[0])));
			}
		}
		return whenFilterItem;
	}
}
