package kd.fi.bcm.computing;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.olap.dataSources.DimensionFilterItem;
import kd.bos.script.annotations.KSObject;
import kd.fi.bcm.common.enums.dimension.SysDimensionEnum;
import kd.fi.bcm.common.exception.BizRuleException;

/**
 * The rows of an extension data model a rule works on: conditions on its fields and on the
 * dimensions of the rows.
 */
@KSObject
public class XDMScopeInfo extends ScopeInfo {

    private final List<XDMDimensionFilterItem> xdmFilters;
    private String extendsmodelNumber;

    public XDMScopeInfo() {
        this(new ArrayList<>(4));
    }

    public XDMScopeInfo(Collection<XDMDimensionFilterItem> xdmFilters) {
        super(null);
        // Copied so that adding conditions never changes the caller's collection.
        this.xdmFilters = new ArrayList<>(xdmFilters);
    }

    /**
     * A live list; XDMScope and except add to it.
     */
    public Collection<XDMDimensionFilterItem> getXdmFilters() {
        return xdmFilters;
    }

    public String getExtendsmodelNumber() {
        return extendsmodelNumber;
    }

    public void setExtendsmodelNumber(String extendsmodelNumber) {
        this.extendsmodelNumber = extendsmodelNumber;
    }

    /**
     * Adds the conditions of the scopes to this one, checked as create() checks them.
     */
    public XDMScopeInfo XDMScope(String datamodelNum, Set<String> fieldNumbers, Object[] scopes) {
        // create() checks every field name against fieldNumbers before anything is added here.
        XDMScopeInfo more = create(null, datamodelNum, fieldNumbers, scopes);
        // The last call decides the model number.
        extendsmodelNumber = datamodelNum;
        // This scope changes in place and is returned, so calls can be chained.
        xdmFilters.addAll(more.xdmFilters);
        return this;
    }

    /**
     * A new scope with this one's conditions and, for each condition of the given scopes, its
     * opposite, so their rows are left out.
     */
    public Object except(Object[] scopes) {
        // Starts from a copy, so this scope keeps its own conditions.
        XDMScopeInfo result = new XDMScopeInfo(xdmFilters);
        result.extendsmodelNumber = extendsmodelNumber;
        for (Object scope : scopes) {
            for (XDMDimensionFilterItem item : ((XDMScopeInfo) scope).getXdmFilters()) {
                // A condition with no entry in OPPOSITES keeps its own comparison. Each new item
                // copies the values.
                result.xdmFilters.add(new XDMDimensionFilterItem(item.getName(), OPPOSITES.getOrDefault(item.getCondition(), item.getCondition()), item.getValues()));
            }
        }
        return result;
    }

    /**
     * Declared before the static block so the map exists when the pairs are put in.
     */
    private static final java.util.Map<String, String> OPPOSITES = new java.util.HashMap<>();

    static {
        // Each pair goes both ways, so negating twice gives back the original: "in" to "not in" to
        // "in".
        String[][] pairs = {{"in", "not in"}, {"like", "not like"}, {">", "<="}, {"<", ">="}, {"=", "!="}, {"is null", "is not null"}};
        for (String[] pair : pairs) {
            OPPOSITES.put(pair[0], pair[1]);
            OPPOSITES.put(pair[1], pair[0]);
        }
    }

    /**
     * One scope of the model out of the scopes a script passes: conditions must name fields of
     * the model or preset dimensions the rows carry (AuditTrail, ...), dimension scopes become "in"
     * conditions. No scopes give the whole model.
     */
    public static XDMScopeInfo create(Long datamodelId, String datamodelNum, Set<String> fieldNumbers, Object[] scopes) {
        XDMScopeInfo result = new XDMScopeInfo();
        result.extendsmodelNumber = datamodelNum;
        // Null scopes give the whole model with no conditions; an empty array gives the same.
        if (scopes == null) {
            return result;
        }
        for (Object scope : scopes) {
            if (scope instanceof XDMScopeInfo) {
                for (XDMDimensionFilterItem item : ((XDMScopeInfo) scope).getXdmFilters()) {
                    // Names must match a field number or a preset dimension number exactly. A
                    // failure discards the whole result, including conditions already added.
                    if (!fieldNumbers.contains(item.getName()) && !isSysDimension(item.getName())) {
                        throw new BizRuleException(String.format(ResManager.loadKDString("%1$s字段不属于%2$s拓展数据模型",
                                "ScriptMemberExtDimensionNode_1", "fi-bcm-computing"), item.getName(), datamodelNum));
                    }
                    // The item itself is shared, not copied.
                    result.xdmFilters.add(item);
                }
            } else if (scope instanceof ScopeInfo) {
                // Dimension names are not checked against fieldNumbers.
                for (DimensionFilterItem filter : ((ScopeInfo) scope).getFilters()) {
                    XDMDimensionFilterItem item = new XDMDimensionFilterItem();
                    item.setName(filter.getName());
                    item.setCondition("in");
                    item.getValues().addAll(filter.getValues());
                    result.xdmFilters.add(item);
                }
            } else {
                // Any other value, including a null element, is rejected, and the message shows
                // it.
                throw new BizRuleException(String.format(ResManager.loadKDString("XDMScope的参数%s不是有效的范围。",
                        "XDMScopeInfo_0", "fi-bcm-computing"), scope));
            }
        }
        return result;
    }

    private static boolean isSysDimension(String name) {
        // An exact, case-sensitive match on the number.
        return Arrays.stream(SysDimensionEnum.values()).anyMatch(dim -> dim.getNumber().equals(name));
    }
}
