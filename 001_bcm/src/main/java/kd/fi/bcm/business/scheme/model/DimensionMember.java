/*
 * Ordinary dimension member. Its label takes the display name from a number-to-name map, adds the
 * number in parentheses, and appends the range name for non-default scopes. Both resolve methods
 * branch the same way: the InternalCompany dimension with a version parameter goes to
 * AdjustOperationHelper, and every other case goes to QueryMemberDetailsHelper with the
 * member-permission detail type.
 */
package kd.fi.bcm.business.scheme.model;

import java.io.Serializable;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.fi.bcm.business.adjust.util.AdjustOperationHelper;
import kd.fi.bcm.business.permission.cache.VersionParam;
import kd.fi.bcm.business.scheme.Dimension;
import kd.fi.bcm.business.serviceHelper.QueryMemberDetailsHelper;
import kd.fi.bcm.common.enums.DetailTypeEnum;
import kd.fi.bcm.common.enums.RangeEnum;

/**
 * @Description 普通维度成员
 **/
public class DimensionMember extends AbstractDimensionMember implements Serializable {

    public DimensionMember(Dimension dimension, DynamicObject dy) {
        super(dimension, dy);
    }

    public DimensionMember(Dimension dimension, String number, Long id , int scope) {
        super(dimension, number, id , scope);
    }

    public DimensionMember(Dimension dimension, String number, Long id , int scope, int applyType) {
        super(dimension, number, id , scope, applyType);
    }

    public String toString(final Map<String, String> dimensionMemberMap) {
        StringBuilder sb = new StringBuilder();
        // Example: with the map {"A01":"Cash"}, number A01 and scope 0, the result is
        // "Cash(A01);". A number missing from the map is shown as "null(A01)".
        sb.append(dimensionMemberMap.get(this.getNumber())).append("(").append(this.getNumber()).append(")");
        if (this.scope != 0 && this.scope != 10) {
            // For any scope other than 0 or 10, this appends a localized connector and the
            // RangeEnum name for the scope.
            sb.append(ResManager.loadKDString("的", "DimensionMember_0", "fi-bcm-business", new Object[0])).append(RangeEnum.getRangeByVal(scope).getName());
        }
        sb.append(';');
        return sb.toString();
    }

    public Set<String> resolveItems(String modelId, VersionParam param){
        Dimension dim = this.getDimension();
        // 控制关联公司特殊处理
        if(param!=null && "InternalCompany".equals(dim.getNumber()))
            return AdjustOperationHelper.queryIcMemberNumbersByRange(param, this.number,RangeEnum.getRangeByVal(this.scope));

        // The generic path expands by entity, member id, number, scope and model id, so the
        // version parameter is ignored here.
        return QueryMemberDetailsHelper.queryMemberNumbersByRange( this.dimension.getEntity(), this.id, this.number, this.scope, modelId, DetailTypeEnum.MEMBERPERM);
    }

    public Set<Long> resolveItemIds(String modelId,VersionParam param){
        // 控制关联公司特殊处理
        if(param!=null && "InternalCompany".equals(dimension.getNumber()))
            return AdjustOperationHelper.queryIcMemberIdsByRange(param, this.id,RangeEnum.getRangeByVal(this.scope));

        // Same lookup as resolveItems, but it returns ids and passes no number.
        return QueryMemberDetailsHelper.queryMemberIdsByRange( this.dimension.getEntity(), this.id,  this.scope,  modelId, DetailTypeEnum.MEMBERPERM);

    }
}
