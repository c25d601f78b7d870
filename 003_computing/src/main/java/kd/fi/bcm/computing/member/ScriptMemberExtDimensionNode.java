/*
 * Script-facing member of an extended dimension that builds XDM scope filters and reads data from
 * extended data models. The in, like, getCompareCondition and getEmptyOrNotEmptyCondition methods
 * each wrap one XDMDimensionFilterItem in a new XDMScopeInfo. Callers then pass that scope to
 * getColValue, getColSum or getColSumSet. These fetch methods hold no logic of their own: they
 * call static methods of ScriptBuiltinExtHelper by reflection, passing the outline and this
 * member's number. Named properties such as grouptype are read from the member's tree node on each
 * access.
 */
package kd.fi.bcm.computing.member;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.script.ScriptObject;
import kd.bos.script.annotations.KSMethod;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.exception.BizRuleException;
import kd.fi.bcm.common.util.InvokeUtils;
import kd.fi.bcm.computing.ScriptDimension;
import kd.fi.bcm.computing.ScriptMember;
import kd.fi.bcm.computing.XDMDimensionFilterItem;
import kd.fi.bcm.computing.XDMScopeInfo;
import kd.fi.bcm.fel.common.StringUtils;
import kd.fi.bcm.spread.common.util.DateTimeUtils;

/**
 * @description: 维度成员：拓展维度成员
 */
public class ScriptMemberExtDimensionNode extends ScriptMember {

    /**
     * Condition codes that in and like pass to queryCondition; they must match the literals
     * queryCondition compares against.
     */
    private static final String IN = "in";
    private static final String LIKE = "like";
    /**
     * Extended data model code; only the four-argument constructor sets it, and only
     * getCompareCondition's error message reads it.
     */
    private String dataModelNum;

    public ScriptMemberExtDimensionNode(String number, ScriptDimension dimension,Long id,String dataModelNum) {
        super(number, dimension,id);
        this.dataModelNum = dataModelNum;
    }

    public ScriptMemberExtDimensionNode(String number, ScriptDimension dimension,Long id) {
        super(number, dimension,id);

    }


    /**
     * Resolves script properties that are not methods, matching names without regard to case.
     * isCon and isElim parse node text with Boolean.valueOf, so any text other than "true" in any
     * case gives false. Null, empty or unknown names go to the parent class.
     */
    @Override
    public Object __getUndefinedProperty(String name) {
        if (name == null || name.isEmpty()) {
            return super.__getUndefinedProperty(name);
        }

		if ("grouptype".equalsIgnoreCase(name)) {
			return this.getIDNumberTreeNode().getProperty("grouptype").toString();
		} else if ("isCon".equalsIgnoreCase(name)) {
			return Boolean.valueOf(this.getIDNumberTreeNode().getProperty("isparticipmerge").toString());
		} else if ("isElim".equalsIgnoreCase(name)) {
			return Boolean.valueOf(this.getIDNumberTreeNode().getProperty("isaccountoffset").toString());
		} else if ("exchangeRate".equalsIgnoreCase(name)) {
			// An empty exchange value comes back as the string "0"; otherwise the raw text is
			// returned, so this branch always yields a String.
			return StringUtils.isEmpty(this.getIDNumberTreeNode().getProperty("exchange").toString()) ? "0"
					: this.getIDNumberTreeNode().getProperty("exchange").toString();
		}
        return super.__getUndefinedProperty(name);
    }

    /**
     * Maps each defined-property number to its propertyn for the outline's model and the given
     * dimension id; Collectors.toMap throws IllegalStateException if two rows share a number.
     */
    private Map<String,String> getDBPropertyMapByDimId(long dimNumId){
        Long model = MemberReader.findModelIdByNum(this.getOutline().getModelNum());
        DynamicObjectCollection defineProps = QueryServiceHelper.query("bcm_definedproperty",
                "number,propertyn",
                new QFilter[] { new QFilter("model", "=", model),
                        new QFilter("dimension", "=", dimNumId) });
        return  defineProps.stream().collect(Collectors.toMap(k->k.getString("number"),v->v.getString("propertyn")));
    }

    /**
     * 根据条件构造XDM模型扫描条件
     * @param condition "in" or "like"
     * @param memberName 需要查询的维度模型编码集合/名称
     */
    public XDMScopeInfo queryCondition(String condition, String... memberName) {
        XDMDimensionFilterItem dimensionFilterItem = new XDMDimensionFilterItem();
        List<XDMDimensionFilterItem> itemsList = new ArrayList<XDMDimensionFilterItem>();

        // The filter is keyed by this member's number and every given name becomes a value; with
        // no names the values list stays empty.
        dimensionFilterItem.setName(this.getNumber());
        dimensionFilterItem.getValues().addAll(Arrays.asList(memberName));
        // Only the exact string "in" selects in, and any other value, null included, falls back to
        // like. For example, like("A%") yields one item named by this member with values [A%] and
        // condition like.
        if ("in".equals(condition)) {
            dimensionFilterItem.setCondition("in");
        } else {
            dimensionFilterItem.setCondition("like");
        }
        itemsList.add(dimensionFilterItem);

        return new XDMScopeInfo(itemsList);
    }

    @KSMethod
    public XDMScopeInfo in(String... memberName) {
        return queryCondition(IN, memberName);
    }

    @KSMethod
    public XDMScopeInfo like(String... memberName) {
        return queryCondition(LIKE, memberName);
    }

    /**
     * 取拓展成员维度所在拓展数据模型的数据
     * @param datamodelNum 拓展数据模型编码
     * @param xdmScopeInfo 查询条件
     */
    public Object[] getColValue(String datamodelNum, XDMScopeInfo xdmScopeInfo) {
        // The argument array must follow the helper's parameter order: outline, id, number, model
        // code, scope.
        return (Object[]) InvokeUtils.invokeStaticMethod("kd.fi.bcm.business.bizrule.extendscript.util.ScriptBuiltinExtHelper",
                "getColValue", new Object[]{this.getOutline(),this.getId(),this.number,datamodelNum,xdmScopeInfo});
    }

    /**
     * Investment variant: it passes the investor and investee orgs, investment type, leaf-only
     * flag and map after the same leading arguments, and returns the result untyped.
     */
    public Object getColValue(String dataModelNum, String investOrg, String investedOrg, String invType,
                              boolean onlyLeafNumber, Map<String, String> map) {
        Object[] params = { this.getOutline(),this.getId(),this.number,dataModelNum, investOrg, investedOrg,
                invType, onlyLeafNumber, map };
        return InvokeUtils.invokeStaticMethod("kd.fi.bcm.business.bizrule.extendscript.util.ScriptBuiltinExtHelper",
                "getColValue", params);
    }

    /**
     * 取拓展成员维度所在拓展数据模型对应过滤条件的数据之和
     * @param datamodelNum 拓展数据模型编码
     * @param xdmScopeInfo 查询条件
     */
    public BigDecimal getColSum(String datamodelNum, XDMScopeInfo xdmScopeInfo) {
        // Unlike getColValue, no member id is passed, only outline, number, model code and scope.
        return (BigDecimal) InvokeUtils.invokeStaticMethod("kd.fi.bcm.business.bizrule.extendscript.util.ScriptBuiltinExtHelper",
                "getColSum", new Object[]{this.getOutline(),this.number,datamodelNum,xdmScopeInfo});
    }

    /**
     * Same arguments as getColSum; the helper's result is cast to ScriptObject instead of a single
     * total.
     */
    public ScriptObject getColSumSet(String datamodelNum, XDMScopeInfo xdmScopeInfo) {
        return(ScriptObject) InvokeUtils.invokeStaticMethod("kd.fi.bcm.business.bizrule.extendscript.util.ScriptBuiltinExtHelper",
                "getColSumSet", new Object[]{this.getOutline(),this.number,datamodelNum,xdmScopeInfo});
    }

    /**
     * Builds one comparison filter from a rule value. It loads the structure record from cache by
     * this member's id. A missing record, or a field mapped to a text column, throws
     * BizRuleException.
     */
    public XDMScopeInfo getCompareCondition(String ruleCode , String condition ) {
        XDMDimensionFilterItem dimensionFilterItem = new XDMDimensionFilterItem();
        DynamicObject dyo = (DynamicObject)BusinessDataServiceHelper.loadSingleFromCache(this.getId(), "bcm_structofextend");
        List<XDMDimensionFilterItem> itemsList = new ArrayList<XDMDimensionFilterItem>();
        if (dyo == null) {
            throw new BizRuleException(String.format(ResManager.loadKDString("%1$s字段不属于%2$s拓展数据模型","ScriptMemberExtDimensionNode_1","fi-bcm-computing",new Object[0]), this.number, this.dataModelNum));
        }
        String fieldmapped = dyo.getString("fieldmapped");
        if (fieldmapped.contains("textext")){
            throw new BizRuleException(String.format(ResManager.loadKDString("%s字段不可用来比较","ScriptMemberExtDimensionNode_3","fi-bcm-computing",new Object[0]), this.number));
        }
        // The filter name comes from the structure record's number, not from this member's number.
        dimensionFilterItem.setName(dyo.getString("number"));
        if (fieldmapped.contains("dateext")) {
            // Date fields convert ruleCode first. If conversion gives null, the method returns a
            // scope with no items, so no filter applies.
            Object o = DateTimeUtils.trans2DateFilter4BizRule(ruleCode);
            if (o == null) {
                return new XDMScopeInfo(itemsList);
            } else {
                dimensionFilterItem.getValues().add(o);
            }
        } else {
            dimensionFilterItem.getValues().add(ruleCode);
        }
        // The condition is passed through as given, unlike queryCondition, which only produces in
        // or like.
        dimensionFilterItem.setCondition(condition);
        itemsList.add(dimensionFilterItem);
        return new XDMScopeInfo(itemsList);
    }


    /**
     * Builds a filter item with a condition but no values, for emptiness tests on this member's
     * field.
     */
    public XDMScopeInfo getEmptyOrNotEmptyCondition(String condition) {
        XDMDimensionFilterItem dimensionFilterItem = new XDMDimensionFilterItem();
        List<XDMDimensionFilterItem> itemsList = new ArrayList<XDMDimensionFilterItem>();

        dimensionFilterItem.setName(this.getNumber());
        dimensionFilterItem.setCondition(condition);
        itemsList.add(dimensionFilterItem);

        return new XDMScopeInfo(itemsList);
    }
}
