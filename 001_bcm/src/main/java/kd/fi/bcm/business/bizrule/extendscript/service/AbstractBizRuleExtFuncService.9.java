package kd.fi.bcm.business.bizrule.extendscript.service;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.bizrule.extendscript.QueryCommand;
import kd.fi.bcm.business.extdata.model.ExtendsModel;
import kd.fi.bcm.business.extdata.model.FieldEntry;
import kd.fi.bcm.business.invest.extdim.model.InvEDSaveComInfo;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.dimension.FieldTypeEnum;
import kd.fi.bcm.common.enums.dimension.SysDimensionEnum;
import kd.fi.bcm.common.exception.BizRuleException;
import kd.fi.bcm.computing.ComputingContext;
import kd.fi.bcm.computing.XDMDimensionFilterItem;
import kd.fi.bcm.computing.XDMScopeInfo;
import kd.fi.bcm.computing.datasource.IOutline;
import kd.fi.bcm.computing.member.ScriptMemberExtDimensionNode;
import kd.fi.bcm.computing.model.NormalFilterItem;
import kd.fi.bcm.computing.model.SpecialFilterItem;
import kd.fi.bcm.computing.model.WhenFilterItem;
import kd.fi.bcm.spread.common.util.DateTimeUtils;

public class AbstractBizRuleExtFuncService implements IBizRuleExtFuncService {

    /**
     * Base implementations do nothing or return null; subclasses override the operations they
     * support.
     */
    @Override
    public void setColValue(IOutline outline, Map<String, ScriptMemberExtDimensionNode> extDimensionNodeMap,
        String dataModelNum, Object value, String colNumber, String investOrg, String investedOrg, String ownType, boolean isCustomed) {
    }

    @Override
    public void insertRow(IOutline outline, String dataModelNum, List<InvEDSaveComInfo> saveCommands,
        String investOrg, String investedOrg, String ownType, String columns, Object[] values, boolean isCustomed){
    }

    @Override
    public void delRows(IOutline outline, String dataModelNum,String investOrg, String investedOrg, String ownType, boolean isCustomed) {
    }

    @Override
    public Object getColValue(IOutline outline, long id, String number, String dataModelNum, String investOrg,
        String investedOrg, String ownType, boolean isCustomed, Map<String, String> dimMap) {
        return null;
    }


    private Map<String, Set<String>> checkDimFilter(
                                                         IOutline outline,
                                                         List<WhenFilterItem> filterItems,
                                                         ExtendsModel srcExtendModel,
                                                         ExtendsModel tarExtendModel) {
        Map<String, Set<String>> result = new HashMap<>();
        // Copy the scope keys so that adding the audit-trail dimension does not change the
        // context's own map. Audit trail counts as a context dimension for filtering even when it
        // is not in scope.
        Set<String> ctxDims = new HashSet<>(outline.getComputingContext().getScopeItems().keySet());
        ctxDims.add(DimTypesEnum.AUDITTRIAL.getNumber());
        for (WhenFilterItem filterItem : filterItems){
            List<NormalFilterItem> normals = filterItem.getNormals();
            for (NormalFilterItem normal : normals){
                if(ctxDims.contains(normal.getCol())){
                    result.putIfAbsent(normal.getCol(), new HashSet<>());
                    // The put overwrites the empty set from putIfAbsent, so when a dimension
                    // appears in several normal items the last one wins. "=" yields a single
                    // value; any other condition uses the full value list.
                    result.put(normal.getCol(), "=".equals(normal.getCondition())
                        ? Collections.singleton(normal.getValue()) : new HashSet<>(normal.getValues()));
                }
            }
            for (SpecialFilterItem special : filterItem.getSpecials()){
                // A special item compares a source column with a target column. Neither side may
                // be a context or audit-trail dimension, and this check runs before field
                // validation.
                if((ctxDims.contains(special.getSrcCol()) || ctxDims.contains(special.getTarCol()))){
                    throw new BizRuleException(String.format(ResManager.loadKDString("函数xCopy(目标审计线索编码,目标拓展数据模型编码,目标拓展数据模型的字段,来源拓展数据模型编码,来源拓展数据模型的字段,[从源模型取数条件表达式])， %s", "ScriptBuiltinExtHelper_47",
                            "fi-bcm-computing", new Object[0]), ResManager.loadKDString("暂不支持上下文及审计线索维度作为源和目标同时筛选的条件", "ScriptBuiltinExtHelper_55", "fi-bcm-computing", new Object[0])));
                }
                // Only non-context source columns are checked against the models. Both the source
                // field and the target field must exist, or the filter is rejected.
                if (!ctxDims.contains(special.getSrcCol())){
                    if (srcExtendModel.getFieldEntryByNumber(special.getSrcCol()) == null
                            || null == tarExtendModel.getFieldEntryByNumber(special.getTarCol())){
                        throw new BizRuleException(String.format(ResManager.loadKDString("函数xCopy(目标审计线索编码,目标拓展数据模型编码,目标拓展数据模型的字段,来源拓展数据模型编码,来源拓展数据模型的字段,[从源模型取数条件表达式])， %s", "ScriptBuiltinExtHelper_47",
                                "fi-bcm-computing", new Object[0]), ResManager.loadKDString("指定了无效的条件参数，请检查格式或字段编码", "ScriptBuiltinExtHelper_53",
                                "fi-bcm-computing", new Object[0])));
                    }

                }
            }
        }
        // Scope dimensions that were not filtered default to the context value (p2). A filtered
        // scope dimension must name at most one value. Audit trail is not in scopeItems, so it may
        // keep several values.
        for (Map.Entry<String, Pair<Long, String>> scopeItem : outline.getComputingContext().getScopeItems().entrySet()){
            if (!result.containsKey(scopeItem.getKey())){
                result.put(scopeItem.getKey(), Collections.singleton(scopeItem.getValue().p2));
            }else {
                // A single value that differs from the context value is accepted here; only sets
                // with more than one value are rejected.
                if(result.get(scopeItem.getKey()).size() > 1){
                    throw new BizRuleException(String.format(ResManager.loadKDString("函数xCopy(目标审计线索编码,目标拓展数据模型编码,目标拓展数据模型的字段,来源拓展数据模型编码,来源拓展数据模型的字段,[从源模型取数条件表达式])， %s", "ScriptBuiltinExtHelper_47",
                            "fi-bcm-computing", new Object[0]), ResManager.loadKDString("暂不支持指定多个上下文维度值", "ScriptBuiltinExtHelper_54",
                            "fi-bcm-computing", new Object[0])));
                }
            }
        }
        return result;
    }

    /**
     * All normal items are ANDed into one filter. The result is null when no item maps to a model
     * field, so callers must handle a null filter. Special items are not used here.
     */
    private QFilter getQFilterByWhenFilterItem(WhenFilterItem whenFilterItem, ExtendsModel extendsModel) {
        QFilter finalFilter = null;
        for (NormalFilterItem normal : whenFilterItem.getNormals()) {
            FieldEntry fieldEntry = extendsModel.getFieldEntryByNumber(normal.getCol());
            if (fieldEntry != null) {
                String col;
                // Extension fields query by their mapped storage column. Dimension fields query by
                // the lower-cased dimension number.
                if (FieldTypeEnum.EXT_FIELD.getType() == fieldEntry.getFieldType()){
                    col = fieldEntry.getExtField().getMapped();
                }else {
                    col = fieldEntry.getDimension().getNumber().toLowerCase();
                }
                Object value;
                if ("=".equals(normal.getCondition())){
                    value = transferValue(fieldEntry, normal.getValue());
                }else {
                    value = transferValues(normal.getValues(), fieldEntry);
                }
                if(finalFilter == null){
                    finalFilter = new QFilter(col, normal.getCondition(), value);
                }else {
                    finalFilter.and(col, normal.getCondition(), value);
                }
            } else if (!MODEL_DEFAULT_DIMS.contains(normal.getCol())){
                throw new BizRuleException(String.format(ResManager.loadKDString("函数xCopy(目标审计线索编码,目标拓展数据模型编码,目标拓展数据模型的字段,来源拓展数据模型编码,来源拓展数据模型的字段,[从源模型取数条件表达式])， %s", "ScriptBuiltinExtHelper_47",
                        "fi-bcm-computing", new Object[0]), ResManager.loadKDString("指定了无效的条件参数，请检查格式或字段编码", "ScriptBuiltinExtHelper_53", "fi-bcm-computing", new Object[0])));
            }
        }
        return finalFilter;
    }

    private List<Object> transferValues(List<String> values, FieldEntry fieldEntry) {
        return values.stream().map(val -> transferValue(fieldEntry, val)).collect(Collectors.toList());
    }

    /**
     * Non-extension fields and extension text fields pass the raw string through. Date and number
     * columns are recognised by their mapped column name.
     */
    private Object transferValue(FieldEntry fieldEntry, String val) {
        if (FieldTypeEnum.EXT_FIELD.getType() == fieldEntry.getFieldType()){
            final String mapped = fieldEntry.getExtField().getMapped();
            if(mapped.contains("dateext")){
                try {
                    return DateTimeUtils.parseStrDate(val);
                } catch (ParseException e) {
                    try{
                        SimpleDateFormat sp = new SimpleDateFormat("yyyy/MM/dd");
                        return sp.parse(val);
                    }catch (ParseException ex){
                        return null;
                    }
                }
            }
            if (mapped.contains("numext")){
                try {
                    // Numbers are normalised to 15 decimal places with half-up rounding, e.g.
                    // "1.5" becomes 1.500000000000000. Unparseable input yields null.
                    return new BigDecimal(val).setScale(15, BigDecimal.ROUND_HALF_UP);
                }catch (Exception e){
                    return null;
                }
            }
            return val;
        }
        return val;
    }

    /**
     * True only for the entity dimension and when the subclass reports intr-only execution; in
     * this base class it is always false.
     */
    public boolean isEntityDimAndIntrOnly(String dimNum) {
        return DimTypesEnum.ENTITY.getNumber().equals(dimNum) && this.isIntrOnlyExectype();
    }

    protected boolean isIntrOnlyExectype() {
        return false;
    }


    /**
     * 判断查询命令的维度过滤是否与当前计算上下文一致。
     *
     * @return true：一致，false：不一致。
     */
    public boolean checkIsSameContext(QueryCommand queryCommand) {
        ComputingContext context = queryCommand.getOutline().getComputingContext();
        Map<String, Pair<Long, String>> scopeItems = context.getScopeItems();
        Map<String, String[]> fixDims = queryCommand.getDimFilter();
        if (fixDims != null) {
            // 要求outline维度范围相同
            for (Map.Entry<String, Pair<Long, String>> entry : scopeItems.entrySet()) {
                String dim = entry.getKey();
                String val = entry.getValue().p2;
                // Entity scope values may carry a prefix joined by "_"; only the second segment is
                // compared, e.g. "A_B" compares as "B". A value with more segments keeps just the
                // second.
                if (SysDimensionEnum.Entity.getNumber().equals(dim) && val.contains("_")) {
                    val = val.split("_")[1];
                }
                String[] curs = fixDims.get(dim);
                // Only a dimension fixed to exactly one value can contradict the context.
                // Multi-value filters are treated as consistent, and a scope dimension absent from
                // fixDims makes curs null here.
                if (curs.length == 1 && !val.equals(curs[0])) {
                    return false;
                }
            }
        }
        return true;
    }

    public static void checkValidXDMScopeInfo(ExtendsModel extendsModel, XDMScopeInfo xdmScopeInfo) {
        // Validation runs only when a scope is given and it names no extends model. Every filter
        // name except audit trail must then be a field of the given model; the first unknown name
        // is reported.
        if (xdmScopeInfo != null && StringUtils.isEmpty(xdmScopeInfo.getExtendsmodelNumber())) {
            Optional<XDMDimensionFilterItem> first = xdmScopeInfo.getXdmFilters().stream().filter(item -> extendsModel.getFieldEntryByNumber(item.getName()) == null
                    && !SysDimensionEnum.AuditTrail.getNumber().equals(item.getName())).findFirst();
            if (first.isPresent()) {
                throw new BizRuleException(String.format(ResManager.loadKDString("拓展模型不存在编码为%s的字段成员。",
                        "ScriptBuiltinExtHelper_19", "fi-bcm-business", new Object[0]), first.get().getName()));
            }
        }
    }

}
