package kd.fi.bcm.business.bizrule.extendscript.service;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.bizrule.BizRuleUtil;
import kd.fi.bcm.business.bizrule.extendscript.extendmodel.ExtendResultSet;
import kd.fi.bcm.business.bizrule.extendscript.util.ExtendService;
import kd.fi.bcm.business.dimension.helper.DimensionServiceHelper;
import kd.fi.bcm.business.extdata.model.ExtFieldEntry;
import kd.fi.bcm.business.extdata.model.ExtendsModel;
import kd.fi.bcm.business.extdata.model.FieldEntry;
import kd.fi.bcm.business.extdata.sql.EDColumn;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DataTypeEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.dimension.FieldTypeEnum;
import kd.fi.bcm.common.exception.BizRuleException;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.computing.XDMDimensionFilterItem;
import kd.fi.bcm.computing.XDMScopeInfo;
import kd.fi.bcm.computing.datasource.IOutline;
import kd.fi.bcm.fel.FelEngine;
import kd.fi.bcm.spread.common.util.DateTimeUtils;

public class AbstractBizRuleExtFuncService implements IBizRuleExtFuncService{
    // 支持的关系运算符
    private static final Set<String> compareConditions = Sets.newHashSet("<=", "<", ">", ">=");


    /**
     * 给定一个上下文（筛选项+目标范围），生成完整维度字符串
     * @param targetDimMap 目标维度{ 科目:1001 币种:LC }
     * @param modelId 模型id
     * @param scopeItems 上下文{ BDefault:{BCM:BDefault} PYear:{BCM:2023} }
     * @return 维度字符串，形如 维度.成员,维度.成员
     */
    private String getTotalDimStr(Map<String, String> targetDimMap, Long modelId, Map<String, Pair<Long, String>> scopeItems) {
        StringBuilder sb = new StringBuilder();
        // Every dimension of the model is written out, even when it appears in neither map. In
        // that case the member is taken from targetDimMap and may be appended as "null".
        Set<String> dims = MemberReader.getDimNumberMapNameById(modelId).keySet();
        int i = 0;
        for(String dim : dims) {
            // dimMemberStr = BCM.BDefault
            String memberNum;
            // The scope context takes precedence over the target map. The process members EIRpt
            // and ERAdj are rewritten to IRpt and RAdj, and all other members are kept as given.
            if(scopeItems.get(dim) != null) {
                memberNum = scopeItems.get(dim).p2;
                if(DimTypesEnum.PROCESS.getNumber().equals(dim) && "EIRpt".equals(memberNum)) {
                    memberNum = "IRpt";
                } else if(DimTypesEnum.PROCESS.getNumber().equals(dim) && "ERAdj".equals(memberNum)) {
                    memberNum = "RAdj";
                }
            } else {
                memberNum = targetDimMap.get(dim);
            }

            sb.append(dim).append(".").append(memberNum);
            // A comma goes between entries but not after the last one. Three dimensions give
            // "A.x,B.y,C.z".
            if(i != dims.size() - 1) {
                sb.append(",");
            }
            i++;
        }
        return sb.toString();
    }

    @Override
    public String[] xSyn(IOutline outline, Map<String, Object> args, Object[] params) {
        // xSyn takes pairs: an even count is required, with each dimension string followed by an
        // ExtendResultSet. Zero or an odd count is rejected here before any pair is read.
        if (params.length == 0 || params.length % 2 != 0) {
            throw new BizRuleException(ResManager.loadKDString("参数必须成对出现，每个目标维度组合后面需跟随一个拓展数据getColSumSet返回的对象。",
                    "ScriptBuiltinExtHelper_42", "fi-bcm-business", new Object[0]));
        } else {
            List<String> dimStrList = new LinkedList<>();
            List<ExtendResultSet> resultSetList = new LinkedList<>();
            for (Object param : params) {
                // The running total of both lists gives the parameter position. Even positions
                // must be String and odd positions must be ExtendResultSet, so ("A", rs, "B", rs2)
                // passes but (rs, "A") fails on its first item.
                if ((dimStrList.size() + resultSetList.size()) % 2 == 0 && !(param instanceof String)
                        || (dimStrList.size() + resultSetList.size()) % 2 != 0 && !(param instanceof ExtendResultSet)) {
                    throw new BizRuleException(ResManager.loadKDString("参数必须成对出现，每个目标维度组合后面需跟随一个拓展数据getColSumSet返回的对象。",
                            "ScriptBuiltinExtHelper_42", "fi-bcm-business", new Object[0]));
                }
                if ((dimStrList.size() + resultSetList.size()) % 2 == 0) {
                    dimStrList.add((String) param);
                } else {
                    resultSetList.add((ExtendResultSet) param);
                }
            }

            Collection<String> dimNumbers = MemberReader.getDimensionShortNumber2NumberMap(outline.getModelNum()).values();
            Long modelId = MemberReader.findModelIdByNum(outline.getModelNum());


            Map<String, List<String>> extendModelDimNumMap = getExtendModelDimNums(resultSetList, dimNumbers);
            // A dimension string written as v("...") is unwrapped by dropping three leading and
            // two trailing characters. For v("X.a"), that leaves X.a. Strings without "v(" pass
            // through unchanged.
            dimStrList = dimStrList.stream().map(dimStr -> dimStr.contains("v(") ? dimStr.substring(3, dimStr.length() - 2) : dimStr).collect(Collectors.toList());
            List<Map<String, String>> dimNumMap = new ArrayList<>(10);
            for (String dimStr : dimStrList) {
                dimNumMap.add(BizRuleUtil.parseDimStr(outline.getModelNum(), dimStr));
            }

            List<String> expressions = new ArrayList<>();
            List<String> deleteDimStrList = new LinkedList<>();
            List<DynamicObject> logs = addExpressions(resultSetList, dimNumbers, extendModelDimNumMap, dimNumMap, expressions, outline, args, deleteDimStrList);
            // Log rows for the same model and dimension strings are deleted before the new rows
            // are saved, so each dimension string keeps only its latest log. Nothing is touched
            // when no logs were produced.
            if (!logs.isEmpty()) {
                QFBuilder qf = new QFBuilder("model", "=", modelId);
                qf.and("dimstr", "in", deleteDimStrList);
                DeleteServiceHelper.delete("bcm_extendsynlog", qf.toArray());
                SaveServiceHelper.save(logs.toArray(new DynamicObject[0]));
            }

            return expressions.toArray(new String[0]);
        }
    }


    //region 构建或校验xdmScopeInfo


    /**
     * 根据拓展数据模型编码和xdmScopeInfo查询拓展数据
     * @param xDataModelNum 拓展数据模型编码
     * @param outline 上下文
     * @param defaultAudit 审计调整默认值
     */
    private ExtendResultSet getExtendModel(String xDataModelNum, IOutline outline, XDMScopeInfo xdmScopeInfo, String defaultAudit) {
        Map<String, String[]> dimNumMap = new HashMap<>(16);
        Map<String, String> dimQcpMap = new HashMap<>(16); //< 维度比较符
        // 校验拓展数据模型
        ExtendsModel extendsModel = ExtendService.existExtendModel(xDataModelNum, outline.getModelNum());
        if (extendsModel == null) {
            throw new BizRuleException(String.format(ResManager.loadKDString("不存在编码为%s拓展数据模型。","AbstractBizRuleExtFuncService_1", "fi-bcm-business", new Object[0]), xDataModelNum));
        } else {
            // The scope check is done before any filter is built. A background with multiple
            // dimensions is rejected before the model's scope is validated or queried.
            if (BizRuleUtil.isXDMScopeMultiDim(xdmScopeInfo)) {
                throw new BizRuleException(ResManager.loadKDString("拓展维规则背景维度不能有多个。",
                        "ScriptBuiltinExtHelper_54", "fi-bcm-business", new Object[0]));
            } else {
                checkValidXDMScopeInfo(extendsModel, xdmScopeInfo);
                QFilter qf = this.addXdmScopeFilter(extendsModel, xdmScopeInfo, outline, dimNumMap, dimQcpMap);
                return getExtendDataModel(extendsModel, outline, qf, dimNumMap, dimQcpMap, defaultAudit);
            }
        }
    }

    private ExtendResultSet getExtendDataModel(ExtendsModel extendsModel, IOutline outline, QFilter xRunsQfilter, Map<String, String[]> dimNumMap, Map<String, String> dimQcpMap, String defaultAudit) {
        // 补齐环境中，没配置条件的部分
        this.getQueryParams(outline, dimNumMap, dimQcpMap, defaultAudit);
        // 查询
        return ExtendService.queryData(extendsModel, dimNumMap, dimQcpMap, outline, xRunsQfilter);
    }
    private DataSet getExtendDataSet(ExtendsModel extendsModel, IOutline outline, QFilter xRunsQfilter, Map<String, String[]> dimNumMap, Map<String, String> dimQcpMap) {
        // 补齐环境中，没配置条件的部分
        this.getQueryParams(outline, dimNumMap, dimQcpMap, "ATTotal");
        return ExtendService.queryDataSet(extendsModel, dimNumMap, dimQcpMap, outline, xRunsQfilter);
    }
    /**
     * This fills in only what the rule left unspecified. A dimension that is missing, or that has
     * an empty member array, takes the context member with "in". A comparison operator the rule
     * already set is kept even when the member is filled from context.
     */
    private void getQueryParams(IOutline outline, Map<String, String[]> dimNumMap, Map<String, String> dimQcpMap, String defaultAudit) {
        // 用上下文中的维度成员补齐未指定的筛选
        outline.getComputingContext().getScopeItems().forEach((key, value) -> {
            if (!dimNumMap.containsKey(key) || dimNumMap.get(key).length == 0) {
                dimNumMap.put(key, new String[]{value.p2});
            }

            if (!dimQcpMap.containsKey(key)) {
                dimQcpMap.put(key, "in");
            }
        });

        // 审计调整默认值, 如果用户没有指定，再设置
        if (!dimNumMap.containsKey(DimTypesEnum.AUDITTRIAL.getNumber())) {
            dimNumMap.putIfAbsent(DimTypesEnum.AUDITTRIAL.getNumber(), new String[]{defaultAudit});
            dimQcpMap.putIfAbsent(DimTypesEnum.AUDITTRIAL.getNumber(), "in");
        }
    }

    //endregion

    /**
     * 获取拓展模型下的拓展节点
     * @param extmodel 拓展模型
     * @return 拓展字段列表
     */
    public static List<DynamicObject> getExtNodeListById(DynamicObject extmodel) {
        Map<Object, DynamicObject> extMap = BusinessDataServiceHelper.loadFromCache("bcm_extmodelfield",
                "id,extfield",
                new QFilter("extmodelid", "=", extmodel.getLong("id")).toArray(), "sequence,extfield.number");

        List<DynamicObject> extField = new ArrayList<>(extMap.values());
        return extField;
    }


    /**
     * 有拓展维的维度成员（背景维度），需要在拓展数据模型中插入一个新的筛选条件，必须要满足
     * @param extendsModel 拓展数据模型
     * @param xdmScopeInfo 拓展维查询条件
     * @param outline 上下文
     * @param dimNumMap 筛选值映射
     * @param dimQcpMap 筛选值比较模式映射
     * @return 筛选
     */
    private QFilter addXdmScopeFilter(ExtendsModel extendsModel, XDMScopeInfo xdmScopeInfo, IOutline outline, Map<String, String[]> dimNumMap, Map<String, String> dimQcpMap) {
        Map<String, QFilter> filterMap = new HashMap<>(16); //< 单个字段(不包含比较)的筛选器, 可进行or操作
        // The filter starts as the always-true condition 1=1, so every later clause can be
        // attached with and(), even when no clause is added.
        QFilter qf = new QFilter("1", "=", 1); //< 最终筛选器
        Map<String, String> memberToFieldMap = DimensionServiceHelper.getDimensionNumMapped(extendsModel.getModelId());

        // 同一字段的多个比较条件用and连接
        Map<String, QFilter> compareFilterMap = new HashMap<>(16); //< 包含比较符的拓展字段筛选

        Set<String> contextDims = outline.getComputingContext().getScopeItems().keySet();
        for (XDMDimensionFilterItem item : xdmScopeInfo.getXdmFilters()) {
            List<Object> values = item.getValues();
            // 属性/维度key
            String number = item.getName();

            // Values are converted only for items that name an extension field. Dimension items
            // keep their raw values.
            Optional<ExtFieldEntry> optional = extendsModel.getExtFieldEntry().stream().filter(ext -> ext.getExtField().getNumber().equals(number)).findFirst();

            // 根据不同的拓展字段，格式化值的类型，和拓展数据中保持一致，否则会报错
            if(optional.isPresent()) {
                // changeValues returns null for an operator that does not fit the field type or
                // for a failed conversion. A null result makes the item skip the value branch
                // below, so it adds no filter.
                values = changeValues(values, optional.get(), item.getCondition());
            }

            //区分空和非空情况进行筛选
            if ("is null".equals(item.getCondition()) || "is not null".equals(item.getCondition())) {
                Object value = null;
                FieldEntry fieldEntry = extendsModel.getFieldEntryByNumber(item.getName());
                if (fieldEntry != null) {
                    String mapKey;
                    if (FieldTypeEnum.EXT_FIELD.getType() == fieldEntry.getFieldType()) {
                        mapKey = fieldEntry.getExtField().getMapped();
                        String dataType = fieldEntry.getExtField().getDataType();
                        if (dataType.equals(DataTypeEnum.TXT.getOIndex())) {
                            value = " ";
                        } else if (dataType.equals(DataTypeEnum.ENUMTP.getOIndex())) {
                            long enumItemId = fieldEntry.getExtField().getEnumItemId();
                            DynamicObject object = BusinessDataServiceHelper.loadSingleFromCache(enumItemId, "bcm_enumitem");
                            String enumDataType = object.getString("datatype");
                            if (enumDataType.equals(DataTypeEnum.CURRENCY.getOIndex()) || enumDataType.equals(DataTypeEnum.PROPORTION.getOIndex())) {
                                value = 0;
                            } else if (enumDataType.equals(DataTypeEnum.UNCURRENCY.getOIndex()) || enumDataType.equals(DataTypeEnum.TXT.getOIndex())) {
                                value = " "; //引用表 字符串
                            }
                        } else if (dataType.equals(DataTypeEnum.DATETP.getOIndex())){
                            value = null;
                        } else {
                            value = 0;
                        }
                    } else {
                        mapKey = fieldEntry.getDimension().getNumber().toLowerCase();
                        value = " ";
                    }
                    if (value == null) {
                        qf.and(mapKey, item.getCondition(), null);
                    } else {
                        qf.and(mapKey, item.getCondition().equals("is null") ? "=" : "!=", value);
                    }

                }


            } else if(values != null) {
                // 如果上下文环境中存在当前维度（包括方案维）筛选，则不再在拓展模型中添加筛选条件
                if (!contextDims.contains(number) && !DimTypesEnum.AUDITTRIAL.getNumber().equals(number)) {
                    // 如果是其它维度(包括是否拓展字段的维度)，将其转成拓展模型中的筛选放入
                    QFilter tempQf = getQfilterByXdmFilterAndValues(extendsModel, item, values, memberToFieldMap);

                    // Comparison operators are collected only for extension fields and are joined
                    // with and, which makes a range such as >= 1 and < 5. Other operators on the
                    // same field are joined with or.
                    if (compareConditions.contains(item.getCondition())) {
                        if (optional.isPresent()) {
                            if(compareFilterMap.containsKey(number)) {
                                compareFilterMap.put(number, compareFilterMap.get(number).and(tempQf));
                            } else {
                                compareFilterMap.put(number, tempQf);
                            }
                        }
                    } else {
                        if(filterMap.containsKey(number)) {
                            filterMap.put(number, filterMap.get(number).or(tempQf));
                        } else {
                            filterMap.put(number, tempQf);
                        }
                    }




                } else {
                    dimNumMap.put(item.getName(), values.toArray(new String[0]));
                    dimQcpMap.put(number, item.getCondition());
                }
            }


        }

        // 两类合并
        for(Map.Entry<String, QFilter> entry : filterMap.entrySet()) {
            // 同一字段同时有两类筛选时用or合并
            if(compareFilterMap.containsKey(entry.getKey())) {
                qf.and(entry.getValue().or(compareFilterMap.get(entry.getKey())));
                compareFilterMap.remove(entry.getKey());
            } else {
                qf.and(entry.getValue());
            }
        }

        for(Map.Entry<String, QFilter> entry : compareFilterMap.entrySet()) {
            qf.and(entry.getValue());
        }
        return qf;
    }

    private Map<String, Set<String>> getBigMembersInData(XDMScopeInfo xdmScopeInfo) {
        Map<String, Set<String>> res = new HashMap<>();
        for (XDMDimensionFilterItem item : xdmScopeInfo.getXdmFilters()) {
            List<Object> values = item.getValues();
            String name = item.getName();
            // Only "in" filters with at least 500000 values are collected, converted to a set of
            // strings per dimension name.
            if("in".equals(item.getCondition()) && values != null && values.size() >= 500000) {
                res.put(name, values.stream().map(Object::toString).collect(Collectors.toSet()));
            }
        }
        return res;
    }

    private QFilter getQfilterByXdmFilterAndValues(ExtendsModel extendsModel, XDMDimensionFilterItem item, List<Object> values, Map<String, String> memberToFieldMap) {
        // An unknown field name, or a dimension with no mapped column, fails the whole rule
        // instead of being skipped.
        FieldEntry fieldEntry = extendsModel.getFieldEntryByNumber(item.getName());
        if (fieldEntry == null) {
            throw new BizRuleException(String.format(ResManager.loadKDString("模型中不存在该维度或字段%s。", "ScriptBuiltinExtHelper_35", "fi-bcm-business", new Object[0]), item.getName()));
        } else {
            // 属性key
            String field;
            if(FieldTypeEnum.EXT_FIELD.getType() == fieldEntry.getFieldType()) {
                field = fieldEntry.getExtField().getMapped();
            } else {
                // 如果是维度
                if(memberToFieldMap.containsKey(item.getName())) {
                    field = memberToFieldMap.get(item.getName());
                } else {
                    throw new BizRuleException(String.format(ResManager.loadKDString("模型中不存在该维度或字段%s。", "ScriptBuiltinExtHelper_35", "fi-bcm-business", new Object[0]), item.getName()));
                }
            }

            // "in" and "not in" take the whole list as one filter. Any other operator gets one
            // filter per value, all joined with or. An empty list returns null.
            if("in".equals(item.getCondition()) || "not in".equals(item.getCondition())) {
                return new QFilter(field, item.getCondition(), values);
            } else {
                QFilter likeQf = null;
                for(Object obj : values) {
                    if(likeQf == null) {
                        likeQf = new QFilter(field, item.getCondition(), obj);
                    } else {
                        likeQf.or(new QFilter(field, item.getCondition(), obj));
                    }
                }
                return likeQf;
            }
        }
    }

    private static List<Object> changeValues(List<Object> values, ExtFieldEntry extend, String condition) {
        String fieldmapped = extend.getExtField().getMapped();
        // like只适用于文本类型的拓展字段
        if(("not like".equals(condition) || "like".equals(condition)) && !fieldmapped.contains("textext")) {
            return null;
        }

        if(("<=".equals(condition) || ">".equals(condition)) && !( fieldmapped.contains("numext") || fieldmapped.contains("dateext"))) {
            return null;
        }



        if(values ==  null) {
            return null;
        } else {
            if (fieldmapped.contains("dateext")) {
                return values.stream().map(DateTimeUtils::trans2DateFilter4BizRule).collect(Collectors.toList());
            } else if (fieldmapped.contains("textext")) {
                return values.stream().map(Object::toString).collect(Collectors.toList());
            } else if (fieldmapped.contains("numext")) {
                try {
                    // Numbers are set to scale 15 with half-up rounding, so "1.5" becomes
                    // 1.500000000000000. A single unparsable value makes the whole list null.
                    return values.stream().map(obj -> new BigDecimal(obj.toString()).setScale(15, BigDecimal.ROUND_HALF_UP)).collect(Collectors.toList());
                } catch (Exception e) {
                    return null;
                }
            } else {
                return null;
            }
        }
    }

    /**
     * 根据模型编码获取模型显示编码
     * @param modelNum 模型编码
     * @return 模型显示编码
     */
    public String getShowNumberByModelNum(String modelNum) {
        DynamicObject doj = BusinessDataServiceHelper.loadSingleFromCache("bcm_model", "shownumber",
                new QFilter("number", "=", modelNum).toArray());
        if (doj == null) {
            throw new KDBizException(ResManager.loadKDString("体系不存在。", "ScriptBuiltinExtHelper_14", "fi-bcm-business", new Object[0]));
        }
        return doj.getString("shownumber");
    }

    /**
     * 校验计算表达式，返回错误信息，无错误时返回空串
     *
     * @param elements 计算表达式，形如 A=B
     * @param numToFieldMap 字段编码到映射字段的映射
     */
    private String checkExpression(String[] elements, Map<String, String> numToFieldMap) {
        String message = "";
        // 检查表达式是否符合规范
        for (String element : elements) {
            if (!element.contains("=")) {
                return ResManager.loadKDString("xRuns函数中计算表达式定义错误。", "ScriptBuiltinExtHelper_13", "fi-bcm-computing", new Object[0]);
            }

            String targetNum = element.substring(0, element.indexOf("=")).trim();
            // The target to the left of "=" must be one operand. A target such as "a+b" splits
            // into two parts and is rejected.
            if (StringUtils.isEmpty(targetNum) || targetNum.split("[+\\-*/=]").length >= 2) {
                message = ResManager.loadKDString("xRuns函数中计算表达式定义错误。", "ScriptBuiltin_44", "fi-bcm-computing", new Object[0]);
                break;
            }

            String field = numToFieldMap.get(targetNum);
            if (StringUtils.isEmpty(field)) {
                message = String.format(ResManager.loadKDString("xRuns函数%s字段不存在，请检查。", "ScriptBuiltinExtHelper_15", "fi-bcm-computing", new Object[0]), targetNum);
                break;
            }

            // 判断计算表达式中涉及的目标字段是否符合要求
            if (!field.contains("numext")) {
                message = String.format(ResManager.loadKDString("xRuns函数%s字段数据类型无法执行相关计算", "ScriptBuiltinExtHelper_16", "fi-bcm-computing", new Object[0]), targetNum);
                break;
            }
        }
        return message;
    }

    private void getNumToValueMap(FelEngine felEngine, List<EDColumn> edColumns, List<Object> values) {
        for (EDColumn edColumn : edColumns) {
            // Each column's value is bound in the engine by its model name, taking the value from
            // its column index. A row shorter than any index throws.
            felEngine.getContext().set(edColumn.getMdName(), values.get(edColumn.getColIndex()));
        }
    }
}
