/*
 * Exposes one dimension, identified by its number, to rule scripts. Script property reads, index
 * reads and one-argument calls resolve member names into ScriptMember objects through
 * MemberReader, the outline or extension-model data, and cache them in a per-instance map. Scope
 * builders (In, in, like, greaterThan, lessThan, isEmpty, isNotEmpty) turn member lists or
 * conditions into filter objects. For dimensions listed in the computing context's extend numbers,
 * these builders delegate to an extension member node. Hierarchy tests (isBase, isChild,
 * isDescendant, isHierarchy) first check the member tree and then, for the internal-company
 * dimension with scene, year and period in scope, re-check the result reflectively against
 * versioned data.
 */
package kd.fi.bcm.computing;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.olap.dataSources.AggPair;
import kd.bos.olap.dataSources.DimensionFilterItem;
import kd.bos.olap.dataSources.OlapConnection;
import kd.bos.orm.query.QFilter;
import kd.bos.script.annotations.KSMethod;
import kd.bos.script.annotations.KSObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.cache.prop.DimPropList;
import kd.fi.bcm.common.exception.BizRuleException;
import kd.fi.bcm.common.exception.ScriptAnalyzeException;
import kd.fi.bcm.common.util.InvokeUtils;
import kd.fi.bcm.computing.bizrule.log.AuditLogHelper;
import kd.fi.bcm.computing.datasource.ExtOutlineNode;
import kd.fi.bcm.computing.datasource.IOutline;
import kd.fi.bcm.computing.datasource.OutlineNode;
import kd.fi.bcm.computing.datasource.ScriptAgg;
import kd.fi.bcm.computing.member.ScriptAllMemberExtDimensionNode;
import kd.fi.bcm.computing.member.ScriptMemberEntityNode;
import kd.fi.bcm.computing.member.ScriptMemberExtDimensionNode;
import kd.fi.bcm.computing.util.ScriptBuiltinHelper;
import kd.fi.bcm.fel.common.StringUtils;

import org.mozilla.javascript.Callable;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.WrappedException;

/**
 * Script-visible dimension object; it also implements Rhino's Callable so a script can invoke the
 * dimension like a function to look up a member.
 */
@KSObject
public class ScriptDimension extends ScriptNode implements Callable {

    /**
     * Not final: setOlapConnection can replace it, and agg builds its ScriptAgg from whatever
     * connection is current at call time.
     */
    private OlapConnection olapConnection;

    /**
     * Supplies the model number, the computing context (scope items, extend numbers) and the
     * aggregate-node lookups that every resolution path here relies on.
     */
    private final IOutline outline;
    /**
     * Null when the three-argument constructor is used; it is only read through
     * Boolean.TRUE.equals, so null behaves like false.
     */
    private Boolean isExtDimension;
    /**
     * Only consulted when isExtDimension is true; it switches property lookup to return a whole
     * extension model instead of a single member.
     */
    private Boolean isXdmFunction;


    public ScriptDimension(String number, OlapConnection olapConnection, IOutline outline) {
        super(number);
        this.olapConnection = olapConnection;
        this.outline = outline;
    }
    public ScriptDimension(String number, OlapConnection olapConnection, IOutline outline,Boolean isExtDimension,Boolean isXdmFunction) {
        super(number);
        this.olapConnection = olapConnection;
        this.outline = outline;
        this.isExtDimension = isExtDimension;
        this.isXdmFunction = isXdmFunction;
    }

    /**
     * Returns the instance passed through AuditLogHelper.proxyWithAuditEvent, cast back to
     * ScriptDimension; the Class array and argument array mirror the three-argument constructor
     * and must change with it.
     */
    public static ScriptDimension create(String number, OlapConnection olapConnection, IOutline outline) {
        ScriptDimension dimension =  new ScriptDimension(number, olapConnection, outline);
        return (ScriptDimension) AuditLogHelper
                .proxyWithAuditEvent(dimension, new Class[]{String.class, OlapConnection.class, IOutline.class}, new Object[]{number, olapConnection, outline});
    }

    /**
     * The primitive flags are autoboxed into the Object array, and the Class array names
     * Boolean.class to match the five-argument constructor's boxed parameters.
     */
    public static ScriptDimension create(String number, OlapConnection olapConnection, IOutline outline,boolean isExtDimension,boolean isXdmFunction) {
        ScriptDimension dimension  =  new ScriptDimension(number, olapConnection, outline,isExtDimension,isXdmFunction);
        return (ScriptDimension) AuditLogHelper
                .proxyWithAuditEvent(dimension, new Class[]{String.class, OlapConnection.class, IOutline.class,Boolean.class,Boolean.class}, new Object[]{number, olapConnection, outline,isExtDimension,isXdmFunction});
    }


    public OlapConnection getOlapConnection() {
        return olapConnection;
    }

    public void setOlapConnection(OlapConnection olapConnection) {
        this.olapConnection = olapConnection;
    }

    @Override
    public IOutline getOutline() {
        return outline;
    }

    public Map<String, ScriptMember> getMap() {
        return map;
    }

    /**
     * Cache of resolved members keyed by the exact text the script used (element string or
     * property name), not by the member's own number. Entries are never removed, so repeated
     * lookups return the same ScriptMember instance for this dimension object.
     */
    private final Map<String, ScriptMember> map = new HashMap<>();

    /**
     * Resolves a script index read. The cache is checked first; names containing '!' are treated
     * as long numbers and looked up in the member tree; anything else is handed to
     * __getUndefinedProperty. A null element falls through to UnsupportedOperationException.
     */
    public Object __getUndefinedElement(Object element) {
        if (element != null) {
            String eleStr = element.toString();
            ScriptMember member = map.get(eleStr);
            if (member == null) {
                int firstExclamationMark = eleStr.indexOf('!');
                if (firstExclamationMark >= 0) {
                    String _longNumber;
                    // A leading '!' means the text is relative to this dimension: for dimension
                    // number "D" and element "!G!M" the long number becomes "D!G!M".
                    if (firstExclamationMark == 0) {
                        //分类字典分类number和分类内number拼起来不需要加！
                        _longNumber = number + eleStr;
                    } else {
                        _longNumber = eleStr;
                    }

                    String modelNum = outline.getModelNum();
                    IDNumberTreeNode node = MemberReader.findMemberByLongNumber(modelNum, number, _longNumber);
                    // NotFoundTreeNode is a sentinel compared by identity, so a missing long
                    // number becomes a script analysis error instead of a null member.
                    if (node == IDNumberTreeNode.NotFoundTreeNode) {
                        throw new ScriptAnalyzeException(String.format(ResManager.loadKDString("维度%1$s中找不到成员: %2$s，请确认该维度成员是否存在。", "ScriptDimension_0", "fi-bcm-computing", new Object[0]), number, _longNumber));
                    }
                    member = ScriptMember.create(node.getNumber(), this, node.getId());
                    // Cached under the original text, so "!G!M" and "D!G!M" each get their own
                    // entry even though they resolve to the same node.
                    map.put(eleStr, member);
                    return member;
                } else {
                    return __getUndefinedProperty(eleStr);
                }
            }
            return member;
        }
        throw new UnsupportedOperationException(String.format("%s not supported property [%s] operate", number, element));
    }

    @Override
    public Object __getUndefinedProperty(String propertyName) {
        if (propertyName != null && !propertyName.trim().isEmpty()) {
            if ("number".equals(propertyName)) {
                return number;
            } else if ("members".equals(propertyName)) {
                // Builds a new array of every member in the dimension on each access; the result
                // is not cached.
                String modelNum = outline.getModelNum();
                Collection<IDNumberTreeNode> nodes = MemberReader.getAllNodeByDimNum(number, modelNum);
                ArrayList<ScriptMember> members = new ArrayList<>();
                for (IDNumberTreeNode node : nodes) {
                    members.add(ScriptMember.create(node.getNumber(), this, node.getId().longValue()));
                }
                return members.toArray();
            }

            ScriptMember member = map.get(propertyName);
            if (member != null) {
                return member;
            }

            OutlineNode memberNode = null;
            if (Boolean.TRUE.equals(isExtDimension)) {
                // In XDM mode the property name is an extension model number within the current
                // model, and the whole model is returned as one node holding all its extension
                // fields. That node is not stored in the cache.
                if(Boolean.TRUE.equals(isXdmFunction)){
                    ArrayList<ScriptMember> members = new ArrayList<>(10);
                    QFilter qf = new QFilter("model.id", "=",
                            MemberReader.findModelIdByNum(outline.getModelNum()));
                    qf.and(new QFilter("number", "=",
                            propertyName));
                    DynamicObject extmodel = BusinessDataServiceHelper.loadSingleFromCache("bcm_extendsmodel",
                            "id,number,extendsgroup.number,extendsgroup.id,extendsgroup.grouptype", qf.toArray());
                    if(extmodel == null){
                        // A model-id plus number filter that matches nothing means the name is not
                        // an extension model of this model, and the script fails here.
                        throw new WrappedException( new ScriptAnalyzeException( String.format(ResManager.loadKDString("%s不是有效的拓展数据模型编码。", "ExtendDimisionUtil_0", "fi-bcm-computing", new Object[0]), propertyName) ));
                    }
                    // Loaded reflectively by class and method name; each returned element is cast
                    // to DynamicObject and must carry extfield.number and extfield.id.
                    List extObjectList =  (List)InvokeUtils.invokeStaticMethod("kd.fi.bcm.business.bizrule.extendscript.util.ScriptBuiltinExtHelper", "getExtNodeListById", new Object[]{extmodel});
                    for (Object o : extObjectList) {
                        DynamicObject dyo = (DynamicObject)o;
                        members.add(ScriptMember.extCreate(dyo.getString("extfield.number"), this,
                                dyo.getLong("extfield.id"), extmodel.getString("number")));
                    }

                    ScriptAllMemberExtDimensionNode allExtNodes = new ScriptAllMemberExtDimensionNode(
                            members, propertyName,extmodel.getLong("id"),outline,extmodel.getLong("extendsgroup.id"), extmodel.getString("extendsgroup.grouptype"));

                    return allExtNodes;
                }
                // Non-XDM extension dimensions resolve the name as an extension aggregate node. If
                // none is found, memberNode is still null, so control reaches the exception at the
                // end.
                ExtOutlineNode extOutlineNode = outline.getExtAggNode(propertyName, outline.getModelNum());
                if(extOutlineNode != null){
                    member = ScriptMember.extCreate(extOutlineNode.getNumber(), this,
                            extOutlineNode.getId());
                    map.put(propertyName, member);
                    return member;
                }

            } else {
                // Ordinary dimensions look the name up as an aggregate node of this dimension
                // within the outline.
                memberNode = outline.getAggNode(number, propertyName);
            }

            if (memberNode != null) {
                member = ScriptMember.create(memberNode.getNumber(), this, memberNode.getId());
                map.put(propertyName, member);
                return member;
            }
        }
        throw new UnsupportedOperationException(String.format("%s not supported property [%s] operate", number, propertyName));
    }

    @KSMethod
    public ScopeInfo In(String... memberNames) {
        if(outline.getComputingContext().getExtendNumbers().contains(number)){
            ScriptMember scriptMember = getScriptExtMember();
            if(scriptMember != null){
                return ((ScriptMemberExtDimensionNode)scriptMember).in(memberNames);
            }else {
                throw new WrappedException(new ScriptAnalyzeException(
                        ResManager.loadKDString("当前拓展维度字段为空，请检查。", "ScriptDimension_7", "fi-bcm-computing")));
            }

        }
        DimensionFilterItem filterItem = new DimensionFilterItem();
        filterItem.setName(number);
        // This null check is reached only on the ordinary path, after the extension branch has
        // already returned or thrown.
        if (memberNames == null) {
            throw new WrappedException(new ScriptAnalyzeException(String.format(ResManager.loadKDString("当前维度字段%s为空，请检查。", "ScriptDimension_9", "fi-bcm-computing", new Object[0]), number)));
        }
        filterItem.getValues().addAll(Arrays.asList(memberNames));
        List<DimensionFilterItem> list = new ArrayList<DimensionFilterItem>();
        list.add(filterItem);
        return new ScopeInfo(list);
    }

    /**
     * Caches under the dimension's own number, so it shares the map with property lookups of that
     * same name. It returns null when nothing is cached and the outline has no extension aggregate
     * node; every caller turns that null into an error.
     */
    private ScriptMember getScriptExtMember(){
        ScriptMember member = map.get(number);
        if(member == null){
            ExtOutlineNode extOutlineNode = outline.getExtAggNode(number, outline.getModelNum());
            if(extOutlineNode != null){
                member = ScriptMember.extCreate(extOutlineNode.getNumber(), this,
                        extOutlineNode.getId());
                map.put(number, member);
                return member;
            }
        }
        return member;
    }
    @KSMethod
    public ScopeInfo in(String... memberNames) {
        List<String> list = Arrays.stream(memberNames).filter(StringUtils::isNotEmpty).map(String::trim).collect(Collectors.toList());
        return this.In(list.toArray(new String[0]));
    }
    @KSMethod
    public XDMScopeInfo greaterThan(String number) {
        if(outline.getComputingContext().getExtendNumbers().contains(this.number)){
            ScriptMember scriptMember = getScriptExtMember();
            if(scriptMember != null){
                return ((ScriptMemberExtDimensionNode)scriptMember).getCompareCondition(number,">");
            }else {
                throw new WrappedException(new ScriptAnalyzeException(ResManager.loadKDString( "当前拓展维度字段为空，请检查。", "ScriptDimension_7", "fi-bcm-computing")));
            }
        }
        throw new WrappedException(new ScriptAnalyzeException(ResManager.loadKDString( "非拓展维度不存在greaterThan方法。", "ScriptDimension_4", "fi-bcm-computing")));
    }
    @KSMethod
    public XDMScopeInfo lessThan(String number) {
        if(outline.getComputingContext().getExtendNumbers().contains(this.number)){
            ScriptMember scriptMember = getScriptExtMember();
            if(scriptMember != null){
                return ((ScriptMemberExtDimensionNode)scriptMember).getCompareCondition(number,"<");
            }else {
                throw new WrappedException(new ScriptAnalyzeException(ResManager.loadKDString( "当前拓展维度字段为空，请检查。", "ScriptDimension_7", "fi-bcm-computing")));
            }
        }
        throw new WrappedException(new ScriptAnalyzeException(ResManager.loadKDString( "非拓展维度不存在lessThan方法。", "ScriptDimension_5", "fi-bcm-computing")));
    }
    @KSMethod
    public XDMScopeInfo isEmpty() {
        if(outline.getComputingContext().getExtendNumbers().contains(number)){
            ScriptMember scriptMember = getScriptExtMember();
            if(scriptMember != null){
                return ((ScriptMemberExtDimensionNode)scriptMember).getEmptyOrNotEmptyCondition("is null");
            }else {
                throw new BizRuleException(ResManager.loadKDString( "当前拓展维度字段为空，请检查。", "ScriptDimension_7", "fi-bcm-computing"));
            }
        }
        throw new BizRuleException(ResManager.loadKDString( "非拓展维度不存在isEmpty方法。", "ScriptDimension_10", "fi-bcm-computing"));
    }
    @KSMethod
    public XDMScopeInfo isNotEmpty() {
        if(outline.getComputingContext().getExtendNumbers().contains(number)){
            ScriptMember scriptMember = getScriptExtMember();
            if(scriptMember != null){
                return ((ScriptMemberExtDimensionNode)scriptMember).getEmptyOrNotEmptyCondition("is not null");
            }else {
                throw new BizRuleException(ResManager.loadKDString( "当前拓展维度字段为空，请检查。", "ScriptDimension_7", "fi-bcm-computing"));
            }
        }
        throw new BizRuleException(ResManager.loadKDString( "非拓展维度不存在isNotEmpty方法。", "ScriptDimension_11", "fi-bcm-computing"));
    }

    @KSMethod
    public ScopeInfo in(Object[] memberNames) {
        String[] strs = new String[memberNames.length];
        int count = 0;
        for (Object obj : memberNames) {
            if (obj instanceof BigDecimal) {
                strs[count] = ((BigDecimal) obj).stripTrailingZeros().toPlainString();
            } else {
                // A null element in the array throws NullPointerException here.
                strs[count] = obj.toString();
            }
            count++;
        }
        return this.In(strs);
    }
    @KSMethod
    public ScopeInfo like(String... memberName){
        if(outline.getComputingContext().getExtendNumbers().contains(number)){
            ScriptMember scriptMember = getScriptExtMember();
            if(scriptMember != null){
                return ((ScriptMemberExtDimensionNode)scriptMember).like(memberName);
            }else {
                throw new WrappedException(new ScriptAnalyzeException(ResManager.loadKDString( "当前拓展维度字段为空，请检查。", "ScriptDimension_7", "fi-bcm-computing")));
            }
        }
        throw new WrappedException(
                new ScriptAnalyzeException(String.format("Cannot find function like in object %s.", number)));
    }

    public AggPair member(String memberName) {
        // Builds an AggPair from this dimension's number and null.
        return new AggPair(number, null);
    }

    @KSMethod
    public void agg(ScopeInfo scopeInfo,String... memberNames){
        ScriptAgg scriptAgg = new ScriptAgg(olapConnection);
        scriptAgg.agg(scopeInfo,memberNames);
    }


    @KSMethod
    public boolean hasMember(String number) {
        return MemberReader.isExistMember(this.outline.getModelNum(), getNumber(), number);
    }

    @KSMethod
    public boolean isBase(String child, String parent) {
        boolean isBase= MemberReader.isBase(this.outline.getModelNum(), getNumber(), child, parent);
        if(isBase && isOpenVersion()){
            Object[] params = new Object[]{getOutline().getModelNum(),getOutline().getComputingContext().getScopeItems().get(PresetConstant.SCENE_DIM).p1,
                    getOutline().getComputingContext().getScopeItems().get(PresetConstant.FY_DIM).p1,
                    getOutline().getComputingContext().getScopeItems().get(PresetConstant.PERIOD_DIM).p1,
                    child,parent};
            isBase = (boolean) InvokeUtils.invokeStaticMethod("kd.fi.bcm.business.bizrule.BizRuleUtil", "isValidBase", params);
        }
        return isBase;
    }

    @KSMethod
    public boolean isChild(String child, String parent) {
        IDNumberTreeNode node = findMemberByNumber(parent);
        boolean isChild= node.getChildren().stream().anyMatch(c -> c.getNumber().equals(child));
        if(isChild && isOpenVersion()){
            Object[] params = new Object[]{getOutline().getModelNum(),getOutline().getComputingContext().getScopeItems().get(PresetConstant.SCENE_DIM).p1,
                    getOutline().getComputingContext().getScopeItems().get(PresetConstant.FY_DIM).p1,
                    getOutline().getComputingContext().getScopeItems().get(PresetConstant.PERIOD_DIM).p1,
                    child,parent};
            isChild = (boolean) InvokeUtils.invokeStaticMethod("kd.fi.bcm.business.bizrule.BizRuleUtil", "isValidChild", params);
        }
        return isChild;
    }

    @KSMethod
    public boolean isDescendant(String child, String parent) {
        IDNumberTreeNode node = findMemberByNumber(parent);
        boolean isDescendant= node.getAllChildren(4).stream().anyMatch(c -> c.getNumber().equals(child));
        if(isDescendant && isOpenVersion()){
            Object[] params = new Object[]{getOutline().getModelNum(),getOutline().getComputingContext().getScopeItems().get(PresetConstant.SCENE_DIM).p1,
                    getOutline().getComputingContext().getScopeItems().get(PresetConstant.FY_DIM).p1,
                    getOutline().getComputingContext().getScopeItems().get(PresetConstant.PERIOD_DIM).p1,
                    child,parent};
            isDescendant = (boolean) InvokeUtils.invokeStaticMethod("kd.fi.bcm.business.bizrule.BizRuleUtil", "isValidDescendant", params);
        }
        return isDescendant;
    }

    @KSMethod
    public ScriptMember[] within(String key, String... values) {
        List<IDNumberTreeNode> numbers = ScriptBuiltinHelper.getRefPropertyMembers(outline.getModelNum(), number, key, values);
        ScriptMember[] scriptMembers = new ScriptMember[numbers.size()];
        IntStream.range(0, numbers.size()).forEach(index -> {
            IDNumberTreeNode node = numbers.get(index);
            scriptMembers[index] = ScriptMember.create(node.getNumber(), this, node.getId());
        });
        return scriptMembers;
    }

    @KSMethod
    public String[] properties(){
        Long dimensionId = MemberReader.getDimensionIdByNum(MemberReader.findModelIdByNum(getOutline().getModelNum()), number);
        DimPropList dimPropList = DimPropList.getDimPropList(dimensionId);
        Map<String, String> fieldNameMap = dimPropList.getFieldNameMap();
        if(fieldNameMap.size() == 0){
            return null;
        }
        int index = 0;
        String[] res = new String[fieldNameMap.size()];
        for (Map.Entry<String, String> entry : fieldNameMap.entrySet()) {
            res[index] = entry.getKey() + ":" + entry.getValue();
            index++;
        }
        return res;
    }

    /**
     * A member counts as within its own hierarchy. isDescendant may already apply the version
     * check, and when versioning is open the hierarchy is then checked again against the version.
     */
    public boolean isHierarchy(String child, String parent) {
        // The equality test comes first, so when child equals parent no tree lookup happens and
        // even a parent missing from the dimension returns true.
        boolean isHierarchy = child.equals(parent) || (isDescendant(child, parent));
        if(isHierarchy && isOpenVersion()){
            Object[] params = new Object[]{getOutline().getModelNum(),getOutline().getComputingContext().getScopeItems().get(PresetConstant.SCENE_DIM).p1,
                    getOutline().getComputingContext().getScopeItems().get(PresetConstant.FY_DIM).p1,
                    getOutline().getComputingContext().getScopeItems().get(PresetConstant.PERIOD_DIM).p1,
                    child,parent};
            isHierarchy = (boolean) InvokeUtils.invokeStaticMethod("kd.fi.bcm.business.bizrule.BizRuleUtil", "isValidHierarchy", params);
        }
        return isHierarchy;
    }

    public boolean isValidBase(String child, String parent) {
        // The string keys passed to checkValid must match its case labels exactly; an unmatched
        // key returns false.
        return checkValid("base", child, parent);
    }

    public boolean isValidChild(String child, String parent) {
        return checkValid("child", child, parent);
    }

    public boolean isValidDescendant(String child, String parent) {
        return checkValid("descent", child, parent);
    }

    /**
     * Linear scan comparing numbers; a null child throws NullPointerException on the first
     * element.
     */
    private boolean checkNumberInMembers(String child, ScriptMember[] scriptMembers) {
        for (ScriptMember scriptMember : scriptMembers) {
            if (child.equals(scriptMember.getNumber())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Entity dimension only. The parent is wrapped in a ScriptMemberEntityNode whose valid
     * children, base or descendant members are scanned for the child's number.
     */
    private boolean checkValid(String method, String child, String parent) {
        checkSupportDim();
        IDNumberTreeNode node = findMemberByNumber(parent);
        ScriptMemberEntityNode scriptMemberEntityNode = new ScriptMemberEntityNode(node.getNumber(), this, node.getId());
        switch (method) {
            case "child": {
                return checkNumberInMembers(child, scriptMemberEntityNode.validChildren());
            }
            case "base": {
                return checkNumberInMembers(child, scriptMemberEntityNode.validBase());
            }
            case "descent": {
                return checkNumberInMembers(child, scriptMemberEntityNode.validDescendant());
            }
            default: return false;
        }
    }

    private void checkSupportDim() {
        // Throws a plain RuntimeException, not the WrappedException used by the script lookups.
        if (!getNumber().equals(PresetConstant.ENTITY_DIM)) {
            throw new RuntimeException(String.format(ResManager.loadKDString("此函数不支持%s维度，只支持组织维度", "ScriptDimension_8", "fi-bcm-computing", new Object[0]), getNumber()));
        }
    }

    /**
     * Fails the script when the number is absent, so callers can use the node without checking for
     * the sentinel.
     */
    private IDNumberTreeNode findMemberByNumber(String number) {
        IDNumberTreeNode node = MemberReader.findMemberByNumber(outline.getModelNum(), getNumber(), number);
        if (IDNumberTreeNode.NotFoundTreeNode == node) {
            throw new WrappedException(new ScriptAnalyzeException( String.format( ResManager.loadKDString( "在%1$s维度中未找到编码为%2$s的成员", "ScriptDimension_6", "fi-bcm-computing", new Object[0]), this.getNumber(), number) ));
        }
        return node;
    }
    /**
     * Either returns true or throws; it never returns false.
     */
    private Boolean checkMemberInDemision(String number) {
        IDNumberTreeNode node = MemberReader.findMemberByNumber(outline.getModelNum(), getNumber(), number);
        if (IDNumberTreeNode.NotFoundTreeNode == node) {
            throw new WrappedException(new ScriptAnalyzeException( String.format( ResManager.loadKDString( "在%1$s维度中未找到编码为%2$s的成员", "ScriptDimension_6", "fi-bcm-computing", new Object[0]), this.getNumber(), number) ));
        }
        return true;
    }

    /**
     * Versioning is considered only for the internal-company dimension, and only when scene, year
     * and period are all present in the scope. Otherwise it returns false without the reflective
     * call.
     */
    private boolean isOpenVersion() {
        boolean openVersion = false;
        if(getNumber().equals(PresetConstant.INTERNALCOMPANY_DIM) && getOutline().getComputingContext().getScopeItems() != null
                && getOutline().getComputingContext().getScopeItems().get(PresetConstant.SCENE_DIM) != null && getOutline().getComputingContext().getScopeItems().get(PresetConstant.FY_DIM) != null
                && getOutline().getComputingContext().getScopeItems().get(PresetConstant.PERIOD_DIM) != null){
            Object[] params = new Object[]{getOutline().getModelNum(),getOutline().getComputingContext().getScopeItems().get(PresetConstant.SCENE_DIM).p1,
                    getOutline().getComputingContext().getScopeItems().get(PresetConstant.FY_DIM).p1,
                    getOutline().getComputingContext().getScopeItems().get(PresetConstant.PERIOD_DIM).p1};
            openVersion = (boolean) InvokeUtils.invokeStaticMethod("kd.fi.bcm.business.bizrule.BizRuleUtil", "isOpenVersion", params);
        }
        return openVersion;
    }

    @Override
    public Object call(Context context, Scriptable scope, Scriptable thisObj, Object[] args) {
        if(args != null && args.length == 1){
            return __getUndefinedElement(args[0]);
        }
        return null;
    }
}
