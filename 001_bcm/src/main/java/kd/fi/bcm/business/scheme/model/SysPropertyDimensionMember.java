/*
 * System-property member whose stored number may carry a prefix before a colon. getNumber returns
 * only the second colon-separated part, which is used to look up names, while the label still
 * shows the full stored value. Both resolve methods pass the entity, id, stored number and scope
 * to QueryMemberDetailsHelper, with a null final argument. The page entry adds the member id as
 * the parent id.
 */
package kd.fi.bcm.business.scheme.model;

import java.io.Serializable;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.fi.bcm.business.permission.cache.VersionParam;
import kd.fi.bcm.business.scheme.Dimension;
import kd.fi.bcm.business.serviceHelper.QueryMemberDetailsHelper;
import kd.fi.bcm.common.enums.RangeEnum;

/**
 * @Description 系统属性维度成员 系统属性因子
 **/
public class SysPropertyDimensionMember extends AbstractDimensionMember implements Serializable {
    public SysPropertyDimensionMember(Dimension dimension, DynamicObject dy) {
        super(dimension, dy);
    }

    public SysPropertyDimensionMember(Dimension dimension, String number, Long id , int scope) {
        super(dimension, number, id , scope);
    }

    public SysPropertyDimensionMember(Dimension dimension, String number, Long id , int scope, int applyType) {
        super(dimension, number, id , scope, applyType);
    }

    public Set<String> resolveItems(String modelId, VersionParam param) {
        return QueryMemberDetailsHelper.getMemberIdsByDefinedRange4Number(this.dimension.getEntity(), this.id, this.number, this.scope, modelId, (Long) null);
    }

    @Override
    public Set<Long> resolveItemIds(String modelId, VersionParam param) {
        return QueryMemberDetailsHelper.getMemberIdsByDefinedRange(this.dimension.getEntity(), this.id, this.number, this.scope, modelId, (Long)null);
    }

    @Override
    public String getNumber() {
        // Example: "a:b" gives "b", and "a:b:c" also gives "b"; a value without a colon is
        // returned unchanged.
        return super.getNumber().contains(":")? super.getNumber().split(":")[1] : super.getNumber();
    }

    @Override
    public String toString(Map<String, String> dimensionMemberMap) {
        StringBuilder sb = new StringBuilder();
        // Example: stored "a:b" with the map {"b":"Name"} and scope 0 gives "Name(a:b);".
        sb.append(dimensionMemberMap.get(this.getNumber())).append("(").append(super.getNumber()).append(")");
        if (this.scope != 0 && this.scope != 10) {
            sb.append(ResManager.loadKDString("的", "SysPropertyDimensionMember_0", "fi-bcm-business", new Object[0])).append(RangeEnum.getRangeByVal(scope).getName());
        }
        sb.append(';');
        return sb.toString();
    }

    @Override
    public Map<String, String> getDimMember() {
        Map<String, String> dimMember = super.getDimMember();
        // Adds the member's own id as pid, so the id must be non-null, as the base method also
        // requires.
        dimMember.put("pid", getId().toString());
        return dimMember;
    }
}
